package io.dcloud.uniapp.framework

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.runtime.UniPointerEvent
import io.dcloud.uniapp.ui.component.ViewComponent
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uniapp.vue.WatchOptions
import io.dcloud.uniapp.vue._cC
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue._nCS
import io.dcloud.uniapp.vue._nP
import io.dcloud.uniapp.vue.computed
import io.dcloud.uniapp.vue.onMounted
import io.dcloud.uniapp.vue.shared._nC
import io.dcloud.uniapp.vue.shared._nS
import io.dcloud.uniapp.vue.shared.camelize
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import kotlin.reflect.KFunction

open class UniSwitchComponent : VueComponent {
  open var checked: Boolean by `$props`
  open var disabled: Boolean by `$props`
  open var backgroundColor: String by `$props`
  open var activeBackgroundColor: String by `$props`
  open var color: String by `$props`
  open var foreColor: String by `$props`
  open var activeForeColor: String by `$props`
  open var type: String by `$props`
  open var checkedInternal: Boolean by `$data`
  open var `$switchElement`: UniSwitchElement? by `$data`
  open var trackStyle: String by `$data`
  open var thumbStyle: String by `$data`
  override fun `$render`(): Any? {
    val _cache = this.`$`.renderCache
    return _cE("uni-switch-element", _uM("class" to _nC(_uA(
        "uni-switch",
        
        if (disabled) {
            "uni-switch-disabled"
        } else {
            ""
        }
    ))), _uA(
        if (type == "switch") {
            _cE("view", _uM("key" to 0, "class" to "uni-switch-input", "ref" to "switchTrack", "style" to _nS(trackStyle), "onClick" to _onClick), _uA(
                _cE("view", _uM("class" to _nC(_uA(
                    "uni-switch-thumb",
                    
                    if (checkedInternal) {
                        "uni-switch-thumb-checked"
                    } else {
                        ""
                    }
                )), "style" to _nS(thumbStyle)), null, 6)
            ), 12, _uA(
                "onClick"
            ))
        } else {
            _cC("v-if", true)
        }
    ), 2)
  }
  open fun gen__onClick_fn(e: UniPointerEvent) {
    if (disabled) {
        return
    }
    `$switchElement`!!.value = !`$switchElement`!!.value
    `$emit`("change", initUniCustomEvent(`$switchElement`!!, UniSwitchChangeEvent(`$switchElement`!!.value)))
  }
  override fun `data`(): Map<String, Any?> {
    return _uM(
        "checkedInternal" to false,
        "\$switchElement" to null,
        "trackStyle" to computed(fun(): String {
            val backgroundColor: String
            backgroundColor = if (activeBackgroundColor.length > 0) {
                activeBackgroundColor
            } else {
                color
            }
            val bgColor: String
            bgColor = if (checkedInternal) {
                backgroundColor
            } else {
                this.backgroundColor
            }
            return "backgroundColor:" + bgColor + ";" + "borderColor:" + bgColor + ';'
        }),
        "thumbStyle" to computed(fun(): String {
            val color: String
            color = if (checkedInternal) {
                activeForeColor
            } else {
                foreColor
            }
            return "backgroundColor:" + color + ';'
        })
    )
  }
  open var _onClick: KFunction<Unit> = ::gen__onClick_fn
  companion object {
    init {
        registerComponent()
    }
    var name: String = "Switch"
    val styles: Map<String, Map<String, Map<String, Any>>> by lazy {
        _nCS(_uA(
            styles0
        ))
    }
    val styles0: Map<String, Map<String, Map<String, Any>>>
        get() {
            return Map(_uA(
                _uA("uni-switch", Map<String, Any?>(_uA(
                    _uA("", Map<String, Any?>(_uA(
                        _uA("flexDirection", "row"),
                        _uA("overflow", "visible")
                    )))
                ))),
                _uA("uni-switch-input", Map<String, Any?>(_uA(
                    _uA("", Map<String, Any?>(_uA(
                        _uA("boxSizing", "border-box"),
                        _uA("position", "relative"),
                        _uA("flexDirection", "row"),
                        _uA("backgroundColor", "#e9e9ea"),
                        _uA("borderTopWidth", 2),
                        _uA("borderRightWidth", 2),
                        _uA("borderBottomWidth", 2),
                        _uA("borderLeftWidth", 2),
                        _uA("borderTopStyle", "solid"),
                        _uA("borderRightStyle", "solid"),
                        _uA("borderBottomStyle", "solid"),
                        _uA("borderLeftStyle", "solid"),
                        _uA("borderTopColor", "#e9e9ea"),
                        _uA("borderRightColor", "#e9e9ea"),
                        _uA("borderBottomColor", "#e9e9ea"),
                        _uA("borderLeftColor", "#e9e9ea"),
                        _uA("borderTopLeftRadius", 16),
                        _uA("borderTopRightRadius", 16),
                        _uA("borderBottomRightRadius", 16),
                        _uA("borderBottomLeftRadius", 16),
                        _uA("width", 52),
                        _uA("height", 32),
                        _uA("transitionDuration", "0.1s"),
                        _uA("transitionProperty", "backgroundColor,borderColor"),
                        _uA("overflow", "visible")
                    )))
                ))),
                _uA("uni-switch-thumb", Map<String, Any?>(_uA(
                    _uA("", Map<String, Any?>(_uA(
                        _uA("width", 28),
                        _uA("height", 28),
                        _uA("backgroundColor", "#ffffff"),
                        _uA("borderTopLeftRadius", 15),
                        _uA("borderTopRightRadius", 15),
                        _uA("borderBottomRightRadius", 15),
                        _uA("borderBottomLeftRadius", 15),
                        _uA("transitionDuration", "0.3s"),
                        _uA("transitionProperty", "transform"),
                        _uA("transform", "translateX(0px)"),
                        _uA("overflow", "visible")
                    )))
                ))),
                _uA("uni-switch-thumb-checked", Map<String, Any?>(_uA(
                    _uA("", Map<String, Any?>(_uA(
                        _uA("transform", "translateX(20px)")
                    )))
                ))),
                _uA("uni-switch-disabled", Map<String, Any?>(_uA(
                    _uA("", Map<String, Any?>(_uA(
                        _uA("opacity", 0.7)
                    )))
                ))),
                _uA("@TRANSITION", Map<String, Any?>(_uA(
                    _uA("uni-switch-input", Map<String, Any?>(_uA(
                        _uA("duration", "0.1s"),
                        _uA("property", "backgroundColor,borderColor")
                    ))),
                    _uA("uni-switch-thumb", Map<String, Any?>(_uA(
                        _uA("duration", "0.3s"),
                        _uA("property", "transform")
                    )))
                )))
            ))
        }
    var inheritAttrs: Boolean = true
    var inject: Map<String, Map<String, Any?>> = _uM()
    var emits: Map<String, Any?> = _uM()
    var props: Map<String, Map<String, Any?>> = _nP(_uM("checked" to _uM("type" to "Boolean", "default" to false), "disabled" to _uM("type" to "Boolean", "default" to false), "backgroundColor" to _uM("type" to "String", "default" to "#e9e9ea"), "activeBackgroundColor" to _uM("type" to "String", "default" to ""), "color" to _uM("type" to "String", "default" to "#007aff"), "foreColor" to _uM("type" to "String", "default" to "#fff"), "activeForeColor" to _uM("type" to "String", "default" to "#fff"), "type" to _uM("type" to "String", "default" to "switch")))
    var propsNeedCastKeys: UTSArray<String> = _uA(
        "checked",
        "disabled",
        "backgroundColor",
        "activeBackgroundColor",
        "color",
        "foreColor",
        "activeForeColor",
        "type"
    )
    var components: Map<String, CreateVueComponent> = _uM()
    fun `registerComponent`() {
        UniSDKEngine.registerUniComponent("uni-switch-element", ViewComponent::class.java, UniSwitchElement::class.java)
    }
  }
  constructor(__ins: ComponentInternalInstance) : super(__ins) {
    onMounted(fun() {
        this.`$`.`$waitNativeRender`(fun() {
            `$switchElement` = this.`$el` as UniSwitchElement
            // Lets the native element read component props as attributes
            `$switchElement`!!._getAttribute = fun(key: String): String? {
                val keyCamelize = camelize(key)
                if (this.`$props`.has(keyCamelize)) {
                    val attr: Any? = this.`$props`.get(keyCamelize)
                    return attr?.toString() ?: ""
                }
                return null
            }
            `$switchElement`!!.onValueChanged = fun(value: Boolean): Unit {
                checkedInternal = value
            }
            `$switchElement`!!._initialValue = this.checked
            `$switchElement`!!.value = this.checked
        }
        )
    }
    , __ins)
    this.`$watch`(fun(): Any? {
        return this.checked
    }
    , fun(kVal: Boolean) {
        if (`$switchElement` != null) {
            `$switchElement`!!.value = kVal
        }
    }
    , WatchOptions())
  }
}
