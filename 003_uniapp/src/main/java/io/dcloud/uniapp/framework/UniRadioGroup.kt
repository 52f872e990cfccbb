package io.dcloud.uniapp.framework

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.ui.component.ViewComponent
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue._nCS
import io.dcloud.uniapp.vue._nP
import io.dcloud.uniapp.vue.onMounted
import io.dcloud.uniapp.vue.renderSlot
import io.dcloud.uniapp.vue.shared.camelize
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts._uM

/**
 * <radio-group>: the radios inside it register themselves; checking one unchecks the others and
 * emits change with its value. Its value is the checked radio's value ("" when none is).
 */
open class UniRadioGroup(__ins: ComponentInternalInstance) : VueComponent(__ins) {
    private val radios = UTSArray<UniRadio>()
    private var groupElement: UniRadioGroupElement? = null

    init {
        onMounted(fun() {
            this.`$`.`$waitNativeRender`(fun() {
                val element = this.`$el` as UniRadioGroupElement
                groupElement = element
                element._initialValue = this.checkedValue()
                element._getValue = fun(): String {
                    return this.checkedValue()
                }
                element._setValue = fun(value: String) {
                    for (radio in radios) {
                        radio.radioChecked = radio.radioValue == value
                    }
                }
                element._getAttribute = fun(key: String): String? {
                    val name = camelize(key)
                    return if (this.`$props`.has(name)) (this.`$props`[name] ?: "").toString() else null
                }
            })
        }, __ins)
    }

    /** The value of the first checked radio, or "". */
    open fun checkedValue(): String {
        for (radio in radios) {
            if (radio.radioChecked) {
                return radio.radioValue
            }
        }
        return ""
    }

    open var _radioGroupUpdateHandler = ::gen__radioGroupUpdateHandler_fn
    open var _changeHandler = ::gen__changeHandler_fn

    /** A radio joins ("add") or leaves ("remove") the group. */
    open fun gen__radioGroupUpdateHandler_fn(radio: UniRadio, type: String) {
        if (type == "add") {
            radios.push(radio)
        } else {
            val index = radios.indexOf(radio)
            if (index >= 0) {
                radios.splice(index, 1)
            }
        }
    }

    /** The tapped radio was checked: the others are unchecked, then change is emitted. */
    open fun gen__changeHandler_fn(checked: UniRadio) {
        for (radio in radios) {
            if (radio !== checked) {
                radio.radioChecked = false
            }
        }
        val element = groupElement ?: return
        this.`$emit`("change", initUniCustomEvent(element, UniRadioGroupChangeEvent(checked.radioValue)))
    }

    override fun `$render`(): Any? {
        val _ctx = this
        return _cE("uni-radio-group-element", _uM("class" to "uni-radio-group"), _uA(
            renderSlot(_ctx.`$slots`, "default")
        ))
    }

    companion object {
        init {
            registerComponent()
        }
        var name = "RadioGroup"
        var inheritAttrs = true
        var inject: Map<String, Map<String, Any?>> = _uM()
        var emits: Map<String, Any?> = _uM("change" to null)
        var props = _nP(_uM("name" to _uM("type" to "String", "default" to "")))
        var propsNeedCastKeys = _uA("name")
        fun registerComponent() {
            UniSDKEngine.registerUniComponent("uni-radio-group-element", ViewComponent::class.java, UniRadioGroupElement::class.java)
        }
        val styles: Map<String, Map<String, Map<String, Any>>> by lazy {
            _nCS(_uA(styles0))
        }
        val styles0: Map<String, Map<String, Map<String, Any>>>
            get() {
                return _uM("uni-radio-group" to _uM("" to _uM("flexDirection" to "row", "flexWrap" to "wrap")))
            }
        var components: Map<String, CreateVueComponent> = _uM()
    }
}
