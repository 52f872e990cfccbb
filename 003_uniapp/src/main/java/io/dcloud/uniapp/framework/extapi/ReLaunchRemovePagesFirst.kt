/*
 * Removes pages by calling removePages with the arguments 0 and -1.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.framework.runtime.removePages

object ReLaunchRemovePagesFirst : () -> Unit {
	override fun invoke() {
		removePages(0, -1)
	}
}
