/*
 * Adapts a pointer-event listener to a static UniPageContainerComponent helper, passing the event
 * along with three captured references.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.runtime.UniPointerEvent
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.Ref
import kotlin.reflect.KFunction

internal open class OnClickOverlayFn: Function1<UniPointerEvent, Unit> {
	private val isAnimating: Ref<Boolean?>;
	private val instance: ComponentInternalInstance?;
	private val closeContainer: KFunction<Unit>;
	
	constructor(`isAnimating`: Ref<Boolean?>, `instance`: ComponentInternalInstance?, `closeContainer`: KFunction<Unit>) {
				this.isAnimating = `isAnimating`;
		this.instance = `instance`;
		this.closeContainer = `closeContainer`;
	}
	
	/**
	 * The event goes in as the fourth argument; closeContainer is passed uncalled, so whether it
	 * runs is decided inside the helper.
	 */
	override fun invoke(`event`: UniPointerEvent): Unit {
		return UniPageContainerComponent.`setupLambda18_gen_onClickOverlay_fn`(this.isAnimating, this.instance, this.closeContainer, `event`);
	}
	
}
