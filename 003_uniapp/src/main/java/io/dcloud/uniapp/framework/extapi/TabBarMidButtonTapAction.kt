package io.dcloud.uniapp.framework.extapi

/**
 * A single shared object, so every caller gets the same do-nothing instance.
 */
object TabBarMidButtonTapAction : () -> Unit {
	// Default handler does nothing
	override fun invoke() {
		return
	}
}
