/*
 * Performs the same removePages(0, -1) call as ReLaunchRemovePagesFirst.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.framework.runtime.removePages

object ReLaunchRemovePagesSecond : () -> Unit {
	override fun invoke() {
		removePages(0, -1)
	}
}
