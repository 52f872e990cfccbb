/*
 * Wraps one shared Ref<Number> in a no-argument function object whose invoke passes that same
 * holder to a static UniPageContainerComponent helper.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.Ref

internal open class ClearTransitionTimerFn: Function0<Unit> {
	private val transitionTimer: Ref<Number>;
	
	constructor(`transitionTimer`: Ref<Number>) {
				this.transitionTimer = `transitionTimer`;
	}
	
	override fun invoke(): Unit {
		return UniPageContainerComponent.`setupLambda18_gen_clearTransitionTimer_fn`(this.transitionTimer);
	}
	
}
