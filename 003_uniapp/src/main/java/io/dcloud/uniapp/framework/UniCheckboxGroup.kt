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
 * <checkbox-group>: the checkboxes inside it register themselves; its value is the values of the
 * checked ones, and a tap on any of them emits change with that value.
 */
open class UniCheckboxGroup(__ins: ComponentInternalInstance) : VueComponent(__ins) {
    private val checkboxes = UTSArray<UniCheckbox>()
    private var groupElement: UniCheckboxGroupElement? = null

    init {
        onMounted(fun() {
            this.`$`.`$waitNativeRender`(fun() {
                val element = this.`$el` as UniCheckboxGroupElement
                groupElement = element
                element._initialValue = this.checkedValues()
                element._getValue = fun(): UTSArray<String> {
                    return this.checkedValues()
                }
                element._setValue = fun(value: UTSArray<String>) {
                    for (checkbox in checkboxes) {
                        checkbox.checkboxChecked = value.contains(checkbox.checkboxValue)
                    }
                }
                element._getAttribute = fun(key: String): String? {
                    val name = camelize(key)
                    return if (this.`$props`.has(name)) (this.`$props`[name] ?: "").toString() else null
                }
            })
        }, __ins)
    }

    /** The values of the checked checkboxes, in the order they registered. */
    open fun checkedValues(): UTSArray<String> {
        val values = UTSArray<String>()
        for (checkbox in checkboxes) {
            if (checkbox.checkboxChecked) {
                values.push(checkbox.checkboxValue)
            }
        }
        return values
    }

    open var _checkboxGroupUpdateHandler = ::gen__checkboxGroupUpdateHandler_fn
    open var _changeHandler = ::gen__changeHandler_fn

    /** A checkbox joins ("add") or leaves ("remove") the group. */
    open fun gen__checkboxGroupUpdateHandler_fn(checkbox: UniCheckbox, type: String) {
        if (type == "add") {
            checkboxes.push(checkbox)
        } else {
            val index = checkboxes.indexOf(checkbox)
            if (index >= 0) {
                checkboxes.splice(index, 1)
            }
        }
    }

    open fun gen__changeHandler_fn() {
        val element = groupElement ?: return
        this.`$emit`("change", initUniCustomEvent(element, UniCheckboxGroupChangeEvent(this.checkedValues())))
    }

    override fun `$render`(): Any? {
        val _ctx = this
        return _cE("uni-checkbox-group-element", _uM("class" to "uni-checkbox-group"), _uA(
            renderSlot(_ctx.`$slots`, "default")
        ))
    }

    companion object {
        init {
            registerComponent()
        }
        var name = "CheckboxGroup"
        var inheritAttrs = true
        var inject: Map<String, Map<String, Any?>> = _uM()
        var emits: Map<String, Any?> = _uM("change" to null)
        var props = _nP(_uM("name" to _uM("type" to "String", "default" to "")))
        var propsNeedCastKeys = _uA("name")
        fun registerComponent() {
            UniSDKEngine.registerUniComponent("uni-checkbox-group-element", ViewComponent::class.java, UniCheckboxGroupElement::class.java)
        }
        val styles: Map<String, Map<String, Map<String, Any>>> by lazy {
            _nCS(_uA(styles0))
        }
        val styles0: Map<String, Map<String, Map<String, Any>>>
            get() {
                return _uM("uni-checkbox-group" to _uM("" to _uM("flexDirection" to "row", "flexWrap" to "wrap")))
            }
        var components: Map<String, CreateVueComponent> = _uM()
    }
}
