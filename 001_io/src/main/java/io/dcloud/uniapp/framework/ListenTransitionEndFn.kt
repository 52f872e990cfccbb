/*
 * Function object taking a String; each invoke forwards that String, placed after four captured
 * values, to a static UniPageContainerComponent helper.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.Ref
import kotlin.reflect.KFunction

internal open class ListenTransitionEndFn: Function1<String, Unit> {
	/**
	 * Held as a KFunction reference, so the helper receives a callback to call rather than a
	 * result; the same holds for onAnimationEnd.
	 */
	private val clearTransitionTimer: KFunction<Unit>;
	private val transitionTimer: Ref<Number>;
	private val props: UniPageContainerComponent;
	private val onAnimationEnd: KFunction<Unit>;
	
	constructor(`clearTransitionTimer`: KFunction<Unit>, `transitionTimer`: Ref<Number>, `props`: UniPageContainerComponent, `onAnimationEnd`: KFunction<Unit>) {
				this.clearTransitionTimer = `clearTransitionTimer`;
		this.transitionTimer = `transitionTimer`;
		this.props = `props`;
		this.onAnimationEnd = `onAnimationEnd`;
	}
	
	override fun invoke(`type`: String): Unit {
		return UniPageContainerComponent.`setupLambda18_gen_listenTransitionEnd_fn`(this.clearTransitionTimer, this.transitionTimer, this.props, this.onAnimationEnd, `type`);
	}
	
}
