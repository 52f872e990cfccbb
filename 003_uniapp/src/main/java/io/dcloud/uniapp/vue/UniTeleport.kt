/*
 * Declares a component whose `to` and `disabled` values are delegated to `$props`, with a
 * companion holding its name and prop type declarations.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts._uA
import io.dcloud.uts._uM

open class UniTeleport: VueComponent {
    constructor(instance: ComponentInternalInstance) : super(instance) {}
    open var to: Any? by `$props`
    open var disabled: Boolean? by `$props`
    companion object {
        var name: String = "Teleport"
        /**
         * `to` accepts either String or UniElement, while `disabled` takes only Boolean.
         */
        var props = _nP(_uM(
            "to" to _uM(
                "type" to _uA(
                    "String",
                    "UniElement"
                )
            ),
            "disabled" to _uM(
                "type" to "Boolean"
            )
        ))
    }
}
