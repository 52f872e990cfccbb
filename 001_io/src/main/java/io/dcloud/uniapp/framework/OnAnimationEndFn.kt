/*
 * Function object of one String argument that forwards it, as the last argument after six captured
 * references, to a static UniPageContainerComponent helper. The Ref fields are shared holders, so
 * state the helper writes through them outlives this call.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.Ref
import kotlin.reflect.KFunction

internal open class OnAnimationEndFn: Function1<String, Unit> {
	/**
	 * Typed Ref<Boolean?>, so its value may be null as well as true or false; the helper gets the
	 * holder, not a snapshot of the value.
	 */
	private val isAnimating: Ref<Boolean?>;
	private val clearTransitionTimer: KFunction<Unit>;
	private val showPageContainer: Ref<Boolean>;
	private val isEntered: Ref<Boolean>;
	/**
	 * A callback reference passed uncalled, like clearTransitionTimer; whether and when it runs is
	 * decided inside the helper.
	 */
	private val resetDragState: KFunction<Unit>;
	private val instance: ComponentInternalInstance?;
	
	constructor(`isAnimating`: Ref<Boolean?>, `clearTransitionTimer`: KFunction<Unit>, `showPageContainer`: Ref<Boolean>, `isEntered`: Ref<Boolean>, `resetDragState`: KFunction<Unit>, `instance`: ComponentInternalInstance?) {
				this.isAnimating = `isAnimating`;
		this.clearTransitionTimer = `clearTransitionTimer`;
		this.showPageContainer = `showPageContainer`;
		this.isEntered = `isEntered`;
		this.resetDragState = `resetDragState`;
		this.instance = `instance`;
	}
	
	override fun invoke(`type`: String): Unit {
		return UniPageContainerComponent.`setupLambda18_gen_onAnimationEnd_fn`(this.isAnimating, this.clearTransitionTimer, this.showPageContainer, this.isEntered, this.resetDragState, this.instance, `type`);
	}
	
}
