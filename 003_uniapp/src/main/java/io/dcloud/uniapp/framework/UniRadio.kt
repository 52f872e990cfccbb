package io.dcloud.uniapp.framework

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.ui.component.ViewComponent
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uniapp.vue._cC
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue._nCS
import io.dcloud.uniapp.vue._nP
import io.dcloud.uniapp.vue.computed
import io.dcloud.uniapp.vue.onBeforeUnmount
import io.dcloud.uniapp.vue.onCreated
import io.dcloud.uniapp.vue.onMounted
import io.dcloud.uniapp.vue.renderSlot
import io.dcloud.uniapp.vue.shared._nS
import io.dcloud.uniapp.vue.shared._tD
import io.dcloud.uniapp.vue.shared.camelize
import io.dcloud.uniapp.vue.shared.isTrue
import io.dcloud.uts.Map
import io.dcloud.uts._uA
import io.dcloud.uts._uM

/**
 * <radio>: a round box, ticked when checked. A tap checks it (a checked radio stays checked) and
 * tells the enclosing radio-group, which unchecks the others.
 */
open class UniRadio(__ins: ComponentInternalInstance) : VueComponent(__ins) {
    init {
        onCreated(fun() {
            this.radioValue = this.value.toString()
        }, __ins)
        onMounted(fun() {
            this.`$`.`$waitNativeRender`(fun() {
                (this.`$el` as UniRadioElement)._getAttribute = fun(key: String): String? {
                    val name = camelize(key)
                    return if (this.`$props`.has(name)) (this.`$props`[name] ?: "").toString() else null
                }
            })
            `$dispatch`(this, "RadioGroup", "_radioGroupUpdateHandler", this, "add")
        }, __ins)
        onBeforeUnmount(fun() {
            `$dispatch`(this, "RadioGroup", "_radioGroupUpdateHandler", this, "remove")
        }, __ins)
        this.`$watch`(fun(): Boolean {
            return this.checked
        }, fun(kVal: Boolean) {
            this.radioChecked = kVal
        })
        this.`$watch`(fun(): Any {
            return this.value
        }, fun(kVal: Any) {
            this.radioValue = kVal.toString()
        })
    }

    open var checked: Boolean
        get() = this.`$props`["checked"] as Boolean
        set(value) {
            this.`$props`["checked"] = value
        }
    open var disabled: Boolean
        get() = this.`$props`["disabled"] as Boolean
        set(value) {
            this.`$props`["disabled"] = value
        }
    open var value: Any
        get() = this.`$props`["value"] as Any
        set(value) {
            this.`$props`["value"] = value
        }
    open var radioChecked: Boolean
        get() = this.`$data`["radioChecked"] as Boolean
        set(value) {
            this.`$data`["radioChecked"] = value
        }
    open var radioValue: String
        get() = this.`$data`["radioValue"] as String
        set(value) {
            this.`$data`["radioValue"] = value
        }

    open var _onClick = ::gen__onClick_fn

    open fun gen__onClick_fn() {
        if (this.disabled || this.radioChecked) {
            return
        }
        this.radioChecked = true
        `$dispatch`(this, "RadioGroup", "_changeHandler", this)
    }

    override fun `$render`(): Any? {
        val _ctx = this
        return _cE("uni-radio-element", _uM("dataUncType" to "uni-radio", "onClick" to _ctx._onClick, "class" to "uni-radio"), _uA(
            _cE("view", _uM("class" to "uni-radio-input", "style" to _nS(_ctx.`$data`["radioStyle"]!!)), _uA(
                if (isTrue(_ctx.radioChecked)) {
                    _cE("text", _uM("key" to 0, "class" to "uni-icon", "style" to _nS(_ctx.`$data`["iconStyle"]!!)), _tD("\uea08"), 5 /* TEXT, STYLE */)
                } else {
                    _cC("v-if", true)
                }
            ), 4 /* STYLE */),
            renderSlot(_ctx.`$slots`, "default")
        ), 8, _uA("onClick"))
    }

    override fun data(): Map<String, Any?> {
        return _uM("radioChecked" to this.`$props`["checked"] as Boolean, "radioValue" to "", "radioStyle" to computed(fun(): String {
            if (this.disabled) {
                return "backgroundColor:#e1e1e1;borderColor:#d1d1d1"
            }
            return if (this.radioChecked) {
                "backgroundColor:" + this.`$props`["activeBackgroundColor"] + ";borderColor:" + this.`$props`["activeBorderColor"]
            } else {
                "backgroundColor:" + this.`$props`["backgroundColor"] + ";borderColor:" + this.`$props`["borderColor"]
            }
        }), "iconStyle" to computed(fun(): String {
            val foreColor = this.`$props`["foreColor"] as String
            return "color:" + (if (foreColor.length > 0) foreColor else this.`$props`["iconColor"] as String)
        }))
    }

    companion object {
        init {
            registerComponent()
        }
        var name = "Radio"
        var inheritAttrs = true
        var inject: Map<String, Map<String, Any?>> = _uM()
        var emits: Map<String, Any?> = _uM()
        var props = _nP(_uM("checked" to _uM("type" to "Boolean", "default" to false), "disabled" to _uM("type" to "Boolean", "default" to false), "value" to _uM("default" to ""), "backgroundColor" to _uM("type" to "String", "default" to "#ffffff"), "borderColor" to _uM("type" to "String", "default" to "#d1d1d1"), "activeBackgroundColor" to _uM("type" to "String", "default" to "#007aff"), "activeBorderColor" to _uM("type" to "String", "default" to "#007aff"), "iconColor" to _uM("type" to "String", "default" to "#ffffff"), "foreColor" to _uM("type" to "String", "default" to "")))
        var propsNeedCastKeys = _uA("checked", "disabled", "value", "backgroundColor", "borderColor", "activeBackgroundColor", "activeBorderColor", "iconColor", "foreColor")
        fun registerComponent() {
            UniSDKEngine.registerUniComponent("uni-radio-element", ViewComponent::class.java, UniRadioElement::class.java)
        }
        val styles: Map<String, Map<String, Map<String, Any>>> by lazy {
            _nCS(_uA(styles0))
        }
        val styles0: Map<String, Map<String, Map<String, Any>>>
            get() {
                return _uM("uni-radio" to _uM("" to _uM("flexDirection" to "row", "alignItems" to "center")), "uni-radio-input" to _uM("" to _uM("justifyContent" to "center", "alignItems" to "center", "borderTopWidth" to 1, "borderRightWidth" to 1, "borderBottomWidth" to 1, "borderLeftWidth" to 1, "borderTopStyle" to "solid", "borderRightStyle" to "solid", "borderBottomStyle" to "solid", "borderLeftStyle" to "solid", "borderTopLeftRadius" to 50, "borderTopRightRadius" to 50, "borderBottomRightRadius" to 50, "borderBottomLeftRadius" to 50, "width" to 22, "height" to 22, "marginRight" to 5, "boxSizing" to "content-box")), "uni-icon" to _uM("" to _uM("fontFamily" to "uni-icon", "fontSize" to 16)))
            }
        var components: Map<String, CreateVueComponent> = _uM()
    }
}
