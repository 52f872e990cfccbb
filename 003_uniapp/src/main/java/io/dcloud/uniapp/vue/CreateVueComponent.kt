/*
 * Pairs a component class with factories that build its options and its instances.
 */
package io.dcloud.uniapp.vue

open class CreateVueComponent (
    var type: Class<out VueComponent>,
    var createOptions: () -> VueComponentOptions,
    var createInstance: (ComponentInternalInstance, String) -> VueComponent
) {
    /**
     * Built by createOptions on first read only, then reused.
     */
    open val options: VueComponentOptions by lazy {
        createOptions();
    }

    override fun toString(): String {
        return type.toString()
    }

}
