/*
 * Returns the shared enterOptions value held outside this object.
 */
package io.dcloud.uniapp.framework.extapi

internal object GetEnterOptionsSyncLambda : () -> OnShowOptions {
	override fun invoke(): OnShowOptions {
		return enterOptions
	}
}
