/*
 * No-argument function object that forwards the component, a shared BooleanRef and a callback
 * reference to a static UniPageContainerComponent helper; since kotlin.jvm.internal.Ref is
 * imported, Ref here is the plain Kotlin box, not the Vue one.
 */
package io.dcloud.uniapp.framework

import kotlin.jvm.internal.Ref
import kotlin.reflect.KFunction

internal open class OnTouchCancelFn: Function0<Unit> {
	private val props: UniPageContainerComponent;
	private val isDragging: Ref.BooleanRef;
	private val resetDragState: KFunction<Unit>;
	
	constructor(`props`: UniPageContainerComponent, `isDragging`: Ref.BooleanRef, `resetDragState`: KFunction<Unit>) {
				this.props = `props`;
		this.isDragging = `isDragging`;
		this.resetDragState = `resetDragState`;
	}
	
	override fun invoke(): Unit {
		return UniPageContainerComponent.`setupLambda18_gen_onTouchCancel_fn`(this.props, this.isDragging, this.resetDragState);
	}
	
}
