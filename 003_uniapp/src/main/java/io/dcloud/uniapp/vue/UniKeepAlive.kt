/*
 * Declares the KeepAlive component's props: include and exclude accept String, RegExp or Array,
 * and max accepts String or Number. The three properties read and write through `$props`. The
 * companion's props map is built by _nP from these type lists.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.Map
import io.dcloud.uts._uA
import io.dcloud.uts._uM

@Suppress("MEMBER_PROTECTED_CALLED_FROM_OUTSIDE_INHERITANCE", "RESERVED_MEMBER_INSIDE_CLASS")
open class UniKeepAlive(instance: ComponentInternalInstance) : VueComponent(instance) {
	// 包含的组件
	open var include: Any? by `$props`
	// 排除的组件
	open var exclude: Any? by `$props`
	// 缓存最多组件数
	open var max: Any? by `$props`
	companion object {
		var name: String = "KeepAlive"
		var props: Map<String, Map<String, Any?>> = _nP(_uM("include" to _uM("type" to _uA(
			"String",
			"RegExp",
			"Array"
		)), "exclude" to _uM("type" to _uA(
			"String",
			"RegExp",
			"Array"
		)), "max" to _uM("type" to _uA(
			"String",
			"Number"
		))))
	}
}
