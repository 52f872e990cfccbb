/*
 * Function object with no arguments that forwards eight captured values to a static
 * UniPageContainerComponent helper. The two plain Number fields keep the values given at
 * construction, so reassigning the creator's variables later is not seen here; the other fields
 * are shared holders or callback references.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.Ref
import kotlin.reflect.KFunction

internal open class OnTouchEndFn: Function0<Unit> {
	private val props: UniPageContainerComponent;
	private val isDragging: kotlin.jvm.internal.Ref.BooleanRef;
	/**
	 * ObjectRef<Number?> box whose element may be null; the helper reads whatever the box holds at
	 * invoke time, not what it held when this object was built.
	 */
	private val touchStartTime: kotlin.jvm.internal.Ref.ObjectRef<Number?>;
	private val translateValue: Ref<Number>;
	private val maxSliderDistance: Number;
	private val minSliderVelocity: Number;
	private val closeContainerFromSlide: KFunction<Unit>;
	private val resetDragState: KFunction<Unit>;
	
	constructor(`props`: UniPageContainerComponent, `isDragging`: kotlin.jvm.internal.Ref.BooleanRef, `touchStartTime`: kotlin.jvm.internal.Ref.ObjectRef<Number?>, `translateValue`: Ref<Number>, `maxSliderDistance`: Number, `minSliderVelocity`: Number, `closeContainerFromSlide`: KFunction<Unit>, `resetDragState`: KFunction<Unit>) {
				this.props = `props`;
		this.isDragging = `isDragging`;
		this.touchStartTime = `touchStartTime`;
		this.translateValue = `translateValue`;
		this.maxSliderDistance = `maxSliderDistance`;
		this.minSliderVelocity = `minSliderVelocity`;
		this.closeContainerFromSlide = `closeContainerFromSlide`;
		this.resetDragState = `resetDragState`;
	}
	
	override fun invoke(): Unit {
		return UniPageContainerComponent.`setupLambda18_gen_onTouchEnd_fn`(this.props, this.isDragging, this.touchStartTime, this.translateValue, this.maxSliderDistance, this.minSliderVelocity, this.closeContainerFromSlide, this.resetDragState);
	}
	
}
