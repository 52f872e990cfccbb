/*
 * Creates a SelectorQueryImpl bound to the current page; the `!!` throws when there is no current
 * page.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.framework.runtime.getCurrentPage
import io.dcloud.uniapp.vue.VueComponent

internal object CreateSelectorQueryLambda : () -> SelectorQuery {
	override fun invoke(): SelectorQuery {
		return SelectorQueryImpl(getCurrentPage()!! as VueComponent)
	}
}
