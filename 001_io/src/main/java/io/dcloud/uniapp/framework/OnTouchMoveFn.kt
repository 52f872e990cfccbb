/*
 * Turns a touch-event listener into a call to a static UniPageContainerComponent helper, passing
 * the component, two ObjectRef<Number?> boxes, a BooleanRef and a Vue Ref ahead of the event.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.runtime.UniTouchEvent
import io.dcloud.uniapp.vue.Ref

internal open class OnTouchMoveFn: Function1<UniTouchEvent, Unit> {
	private val props: UniPageContainerComponent;
	/**
	 * Nullable boxes, as is touchStartY; this class only passes them on, so any null check on
	 * their contents happens in the helper.
	 */
	private val touchStartX: kotlin.jvm.internal.Ref.ObjectRef<Number?>;
	private val touchStartY: kotlin.jvm.internal.Ref.ObjectRef<Number?>;
	private val isDragging: kotlin.jvm.internal.Ref.BooleanRef;
	/**
	 * A Vue Ref, unlike the Kotlin boxes above, so the helper may write a Number into it that
	 * others holding the same Ref can read.
	 */
	private val translateValue: Ref<Number>;
	
	constructor(`props`: UniPageContainerComponent, `touchStartX`: kotlin.jvm.internal.Ref.ObjectRef<Number?>, `touchStartY`: kotlin.jvm.internal.Ref.ObjectRef<Number?>, `isDragging`: kotlin.jvm.internal.Ref.BooleanRef, `translateValue`: Ref<Number>) {
				this.props = `props`;
		this.touchStartX = `touchStartX`;
		this.touchStartY = `touchStartY`;
		this.isDragging = `isDragging`;
		this.translateValue = `translateValue`;
	}
	
	override fun invoke(`event`: UniTouchEvent): Unit {
		return UniPageContainerComponent.`setupLambda18_gen_onTouchMove_fn`(this.props, this.touchStartX, this.touchStartY, this.isDragging, this.translateValue, `event`);
	}
	
}
