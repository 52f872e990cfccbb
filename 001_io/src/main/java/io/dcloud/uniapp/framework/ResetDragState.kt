/*
 * Wraps one plain boolean holder and three reactive refs in a no-argument callback that hands all
 * four to a static helper on UniPageContainerComponent.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.Ref
import kotlin.jvm.internal.Ref.BooleanRef

internal class ResetDragState(
    private val isDragging: BooleanRef,
    private val isSlideClosing: Ref<Boolean>,
    private val isSlideLeaving: Ref<Boolean>,
    private val translateValue: Ref<Number>,
) : Function0<Unit> {

    /**
     * Keeps no state of its own, so each call passes the holders' current contents.
     */
    override fun invoke() {
        UniPageContainerComponent.`setup$lambda$18$gen_resetDragState_fn`(
            isDragging,
            isSlideClosing,
            isSlideLeaving,
            translateValue,
        )
    }
}
