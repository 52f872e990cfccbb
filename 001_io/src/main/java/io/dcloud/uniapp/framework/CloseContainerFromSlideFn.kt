/*
 * Packs seven captured values into a no-argument function object and forwards them, in constructor
 * order, to a static UniPageContainerComponent helper when invoked. The object keeps no state of
 * its own beyond these references.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.Ref
import kotlin.reflect.KFunction

internal open class CloseContainerFromSlideFn: Function0<Unit> {
	private val isAnimating: Ref<Boolean?>;
	private val instanceId: Ref<Number>;
	/**
	 * A plain Kotlin BooleanRef box rather than a Vue Ref: it is a mutable holder whose writes are
	 * not tracked reactively, and other function objects in this package take the same type for
	 * isDragging, so one box can be shared among them.
	 */
	private val isDragging: kotlin.jvm.internal.Ref.BooleanRef;
	private val isSlideClosing: Ref<Boolean>;
	private val isSlideLeaving: Ref<Boolean>;
	private val instance: ComponentInternalInstance?;
	private val listenTransitionEnd: KFunction<Unit>;
	
	constructor(`isAnimating`: Ref<Boolean?>, `instanceId`: Ref<Number>, `isDragging`: kotlin.jvm.internal.Ref.BooleanRef, `isSlideClosing`: Ref<Boolean>, `isSlideLeaving`: Ref<Boolean>, `instance`: ComponentInternalInstance?, `listenTransitionEnd`: KFunction<Unit>) {
				this.isAnimating = `isAnimating`;
		this.instanceId = `instanceId`;
		this.isDragging = `isDragging`;
		this.isSlideClosing = `isSlideClosing`;
		this.isSlideLeaving = `isSlideLeaving`;
		this.instance = `instance`;
		this.listenTransitionEnd = `listenTransitionEnd`;
	}
	
	override fun invoke(): Unit {
		return UniPageContainerComponent.`setupLambda18_gen_closeContainerFromSlide_fn`(this.isAnimating, this.instanceId, this.isDragging, this.isSlideClosing, this.isSlideLeaving, this.instance, this.listenTransitionEnd);
	}
	
}
