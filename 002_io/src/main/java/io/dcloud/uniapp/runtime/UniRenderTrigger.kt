package io.dcloud.uniapp.runtime

/**
 * Registered with UniAnimationFrameProvider: checked on every frame, flushed when it has
 * something to render.
 */
interface UniRenderTrigger {
    fun testIsFlush(): Boolean
    fun flush()
}
