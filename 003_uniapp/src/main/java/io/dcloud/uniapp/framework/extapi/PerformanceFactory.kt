/*
 * Supplies a new PerformanceImpl instance each time it is invoked.
 */
package io.dcloud.uniapp.framework.extapi

object PerformanceFactory : () -> Performance {
	override fun invoke(): Performance {
		return PerformanceImpl()
	}
}
