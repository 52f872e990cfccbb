/*
 * Bundles the values a no-argument callback needs and, on each invoke, hands them unchanged to a
 * static UniPageContainerComponent helper. The Ref fields are held by reference, so any value the
 * helper writes through them is seen by every other holder of the same Ref.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.Ref
import kotlin.reflect.KFunction

internal open class CloseContainerFn: Function0<Unit> {
	private val isAnimating: Ref<Boolean?>;
	private val instanceId: Ref<Number>;
	/**
	 * Nullable; it is passed on as is, so any handling of null rests with the helper.
	 */
	private val instance: ComponentInternalInstance?;
	private val isEntered: Ref<Boolean>;
	private val listenTransitionEnd: KFunction<Unit>;
	
	constructor(`isAnimating`: Ref<Boolean?>, `instanceId`: Ref<Number>, `instance`: ComponentInternalInstance?, `isEntered`: Ref<Boolean>, `listenTransitionEnd`: KFunction<Unit>) {
				this.isAnimating = `isAnimating`;
		this.instanceId = `instanceId`;
		this.instance = `instance`;
		this.isEntered = `isEntered`;
		this.listenTransitionEnd = `listenTransitionEnd`;
	}
	
	override fun invoke(): Unit {
		return UniPageContainerComponent.`setupLambda18_gen_closeContainer_fn`(this.isAnimating, this.instanceId, this.instance, this.isEntered, this.listenTransitionEnd);
	}
	
}
