/*
 * Reports a successful dialog open by calling success, then complete, each with a fresh success
 * result.
 */
package io.dcloud.uniapp.framework.extapi

class OpenDialogPageCallback(val options: OpenDialogPageOptions) : () -> Unit {
	override fun invoke() {
		if (options.success != null) {
			options.success?.invoke(OpenDialogPageSuccessImpl())
		}
		if (options.complete != null) {
			options.complete?.invoke(OpenDialogPageSuccessImpl())
		}
	}
}
