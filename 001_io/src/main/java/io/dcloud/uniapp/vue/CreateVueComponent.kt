/*
 * Bundles a component class with factories for its options and instances; printing it shows only
 * the class.
 */
package io.dcloud.uniapp.vue

/**
 * VueComponent 的创建对象
 * 持有组件类型、选项创建函数和实例创建函数，选项在首次访问时创建
 */
open class CreateVueComponent (
	var type: Class<out VueComponent>,
	var createOptions: () -> VueComponentOptions,
	var createInstance: (ComponentInternalInstance, String) -> VueComponent
) {
	open val options by lazy { createOptions() }
	override fun toString(): String {
		return type.toString()
	}
}
