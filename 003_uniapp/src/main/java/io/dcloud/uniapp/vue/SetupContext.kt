/*
 * Gives setup code access to a component instance. Slots and attrs are read live, with each attrs
 * read tracked as a GET on "$attrs"; emit forwards to instance.emit, and expose replaces
 * instance.exposed.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.Map

open class SetupContext(instance: ComponentInternalInstance) {
    private val instance: ComponentInternalInstance
    var expose: (Map<String, Any>) -> Unit
    val slots: Slots get() {
        return this.instance.slots
    }
    val attrs: Data get() {
        track(this.instance, TRACK_OP_TYPES_GET, "\$attrs")
        return this.instance.attrs
    }
    init {
        this.instance = instance
        this.expose = fun(exposed) {
            instance.exposed = exposed as Map<String, Any?>
        }
    }
    fun emit(event: String, vararg do_not_transform_spread: Any) {
        this.instance.emit(event, *do_not_transform_spread)
    }
}
