/*
 * Registers an interceptor under an API name in the shared extApiInterceptors map, and creates
 * that name's array the first time the name is used.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.extapi.Interceptor
import io.dcloud.uniapp.framework.runtime.extApiInterceptors
import io.dcloud.uts._uA
import kotlin.Unit

internal object AddInterceptorLambda : (String, Interceptor) -> Unit {
	override fun invoke(name: String, interceptor: Interceptor) {
		var interceptors = extApiInterceptors.get(name)
		if (interceptors == null) {
			interceptors = _uA<Interceptor>()
			extApiInterceptors.set(name, interceptors)
		}
		// There is no duplicate check, so adding the same interceptor twice stores it twice.
		interceptors.push(interceptor)
	}
}
