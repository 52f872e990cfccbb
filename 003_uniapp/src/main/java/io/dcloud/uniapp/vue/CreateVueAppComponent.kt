/*
 * Pairs an app component class with an options factory and an instance factory. Options are built
 * once, eagerly, in init.
 */
package io.dcloud.uniapp.vue

public open class CreateVueAppComponent(
    type: Class<out VueAppComponent>,
    createOptions: () -> VueComponentOptions,
    create: (instance: ComponentInternalInstance) -> VueAppComponent

) {
    open lateinit var type: Class<out VueAppComponent>;
    open lateinit var createOptions: () -> VueComponentOptions;
    open lateinit var create: (instance: ComponentInternalInstance) -> VueAppComponent;
    open lateinit var options: VueComponentOptions;
    init {
        this.type = type;
        this.createOptions = createOptions;
        this.create = create;
        // `createOptions` runs here only once. Reassigning it later does not refresh `options`.
        this.options = this.createOptions();
    }
    override fun toString(): String
    {
        return this.type.toString()
    }
};
