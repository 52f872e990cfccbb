/*
 * Finds an element by id under the parent node of the current page's root element. It returns null
 * when there is no page or no parent node, and logs a warning only in the second case.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.framework.runtime.getCurrentPage
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uts.console

internal object GetElementByIdLambda : (String) -> UniElement? {
	override fun invoke(id: String) : UniElement? {
		val page = getCurrentPage();
		if (page == null) return null
		val bodyNode = page.`$el`?.parentNode;
		if (bodyNode == null) {
			console.warn("bodyNode is null");
			return null;
		}
		return bodyNode!!.querySelector("#" + id)
	}
}
