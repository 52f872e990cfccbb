package io.dcloud.uniapp.framework

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.runtime.UniFormControl
import io.dcloud.uniapp.ui.component.ViewComponent
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue._nCS
import io.dcloud.uniapp.vue._nP
import io.dcloud.uniapp.vue.onMounted
import io.dcloud.uniapp.vue.renderSlot
import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uM

/**
 * <form>: a submit button inside it emits submit with the value of every named form control
 * below it, by name; a reset button puts each control back to its first value and emits reset.
 */
open class UniForm(__ins: ComponentInternalInstance) : VueComponent(__ins) {
    init {
        onMounted(fun() {
            this.`$`.`$waitNativeRender`(fun() {
                val element = this.`$el` as UniFormElement
                element._onSubmit = fun() {
                    val value = UTSJSONObject()
                    forEachControl(element) { control ->
                        if (control.getName().isNotEmpty()) {
                            value[control.getName()] = control.getValue()
                        }
                    }
                    this.`$emit`("submit", initUniCustomEvent(element, UniFormSubmitEvent(value)))
                }
                element._onRest = fun() {
                    forEachControl(element) { control -> control.reset() }
                    this.`$emit`("reset", initUniCustomEvent(element, UniEvent("reset")))
                }
            })
        }, __ins)
    }

    /** Every form control below the element, depth first. */
    private fun forEachControl(element: UniElement, action: (UniFormControl<Any?>) -> Unit) {
        for (child in element.children) {
            if (child is UniFormControl<*>) {
                @Suppress("UNCHECKED_CAST")
                action(child as UniFormControl<Any?>)
            }
            forEachControl(child, action)
        }
    }

    override fun `$render`(): Any? {
        val _ctx = this
        return _cE("uni-form-element", _uM("class" to "uni-form"), _uA(
            renderSlot(_ctx.`$slots`, "default")
        ))
    }

    companion object {
        init {
            registerComponent()
        }
        var name = "Form"
        var inheritAttrs = true
        var inject: Map<String, Map<String, Any?>> = _uM()
        var emits: Map<String, Any?> = _uM("submit" to null, "reset" to null)
        var props = _nP(_uM())
        var propsNeedCastKeys = _uA<String>()
        fun registerComponent() {
            UniSDKEngine.registerUniComponent("uni-form-element", ViewComponent::class.java, UniFormElement::class.java)
        }
        val styles: Map<String, Map<String, Map<String, Any>>> by lazy {
            _nCS(_uA(styles0))
        }
        val styles0: Map<String, Map<String, Map<String, Any>>>
            get() {
                return _uM("uni-form" to _uM("" to _uM("flexDirection" to "column")))
            }
        var components: Map<String, CreateVueComponent> = _uM()
    }
}
