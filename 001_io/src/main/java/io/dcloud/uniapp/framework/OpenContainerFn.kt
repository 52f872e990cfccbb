/*
 * No-argument function object that keeps seven captured values and, on invoke, forwards them to a
 * static UniPageContainerComponent helper. Argument order must match the helper's parameter list;
 * swapping two Ref<Boolean> values such as showPageContainer and isEntered would still compile but
 * hand the helper the wrong holder.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.Ref
import kotlin.reflect.KFunction

internal open class OpenContainerFn: Function0<Unit> {
	private val showPageContainer: Ref<Boolean>;
	private val isEntered: Ref<Boolean>;
	private val instanceId: Ref<Number>;
	private val resetDragState: KFunction<Unit>;
	private val instance: ComponentInternalInstance?;
	/**
	 * Typed Ref<Boolean?>, unlike the non-null Ref<Boolean> fields above; a null value is passed
	 * through unchanged.
	 */
	private val isAnimating: Ref<Boolean?>;
	private val listenTransitionEnd: KFunction<Unit>;
	
	constructor(`showPageContainer`: Ref<Boolean>, `isEntered`: Ref<Boolean>, `instanceId`: Ref<Number>, `resetDragState`: KFunction<Unit>, `instance`: ComponentInternalInstance?, `isAnimating`: Ref<Boolean?>, `listenTransitionEnd`: KFunction<Unit>) {
				this.showPageContainer = `showPageContainer`;
		this.isEntered = `isEntered`;
		this.instanceId = `instanceId`;
		this.resetDragState = `resetDragState`;
		this.instance = `instance`;
		this.isAnimating = `isAnimating`;
		this.listenTransitionEnd = `listenTransitionEnd`;
	}
	
	override fun invoke(): Unit {
		return UniPageContainerComponent.`setupLambda18_gen_openContainer_fn`(this.showPageContainer, this.isEntered, this.instanceId, this.resetDragState, this.instance, this.isAnimating, this.listenTransitionEnd);
	}
	
}
