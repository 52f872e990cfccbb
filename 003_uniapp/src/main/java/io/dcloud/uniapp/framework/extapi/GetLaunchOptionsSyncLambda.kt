/*
 * Returns the shared launchOptions value held outside this object.
 */
package io.dcloud.uniapp.framework.extapi

internal object GetLaunchOptionsSyncLambda : () -> OnLaunchOptions {
	override fun invoke(): OnLaunchOptions {
		return launchOptions
	}
}
