/*
 * Function object for a touch event that hands the event, placed after the component and four
 * Kotlin Ref boxes, to a static UniPageContainerComponent helper. Because the boxes are passed by
 * reference, values the helper stores in them stay visible to any other object holding the same
 * boxes.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.runtime.UniTouchEvent
import kotlin.jvm.internal.Ref

internal open class OnTouchStartFn: Function1<UniTouchEvent, Unit> {
	private val props: UniPageContainerComponent;
	private val touchStartX: Ref.ObjectRef<Number?>;
	private val touchStartY: Ref.ObjectRef<Number?>;
	private val touchStartTime: Ref.ObjectRef<Number?>;
	private val isDragging: Ref.BooleanRef;
	
	constructor(`props`: UniPageContainerComponent, `touchStartX`: Ref.ObjectRef<Number?>, `touchStartY`: Ref.ObjectRef<Number?>, `touchStartTime`: Ref.ObjectRef<Number?>, `isDragging`: Ref.BooleanRef) {
				this.props = `props`;
		this.touchStartX = `touchStartX`;
		this.touchStartY = `touchStartY`;
		this.touchStartTime = `touchStartTime`;
		this.isDragging = `isDragging`;
	}
	
	override fun invoke(`event`: UniTouchEvent): Unit {
		return UniPageContainerComponent.`setupLambda18_gen_onTouchStart_fn`(this.props, this.touchStartX, this.touchStartY, this.touchStartTime, this.isDragging, `event`);
	}
	
}
