/*
 * Batches requestAnimationFrame callbacks and render triggers onto one Choreographer frame
 * callback, which is posted at most once until it fires. When it fires, it runs every pending
 * callback with the frame time in milliseconds, then flushes each trigger whose testIsFlush is
 * true.
 */
package io.dcloud.uniapp.runtime

import android.view.Choreographer

class UniAnimationFrameProvider {

    companion object {
        val instance = UniAnimationFrameProvider()
    }

    private var counter = 0
    private var mChoreographer: Choreographer? = null
    private var hasPostFrameCallback = false

    private val callbacks: MutableMap<Number, (Number) -> Unit> = mutableMapOf()
    private val renderCallbacks: MutableList<UniRenderTrigger> = mutableListOf()
    /**
     * The flag is reset and the map copied and cleared before any callback runs. A callback that
     * requests a new frame is therefore posted for the next vsync instead of running in this loop.
     */
    private val mVSyncFrameCallback: Choreographer.FrameCallback = Choreographer.FrameCallback { frameTimeNanos ->
        // 1.拷贝回调
        val callbacksCopy = callbacks.toMap()
        hasPostFrameCallback = false
        // 清空映射表
        callbacks.clear()
        // Converts nanoseconds to milliseconds; for example, 16_000_000 ns becomes 16.0.
        val now = frameTimeNanos * 0.000001

        callbacksCopy.forEach { (_, callback) ->
            callback.invoke(now)
        }

        renderCallbacks.forEach { uniRender ->
            if (uniRender.testIsFlush()) {
                uniRender.flush()
            }
        }
    }

    init {
        mChoreographer = Choreographer.getInstance()
    }

    private fun postFrameCallback() {
        if (!this.hasPostFrameCallback) {
            this.hasPostFrameCallback = true
            mChoreographer?.postFrameCallback(mVSyncFrameCallback)
        }
    }

    fun requestAnimationFrame(callback: (Number) -> Unit): Number {
        this.postFrameCallback()
        // Ids start at 0 and grow by one per request; cancelling only removes an entry that has
        // not run yet.
        val frameId = counter++
        callbacks[frameId] = callback
        return frameId
    }

    fun cancelAnimationFrame(reqId: Number) {
        callbacks.remove(reqId)
    }

    fun addRenderTrigger(trigger: UniRenderTrigger) {
        if (!renderCallbacks.contains(trigger)) {
            renderCallbacks.add(trigger)
        }
    }

    fun triggerRender() {
        postFrameCallback()
    }

    fun removeRenderTrigger(trigger: UniRenderTrigger) {
        renderCallbacks.remove(trigger)
    }
}
