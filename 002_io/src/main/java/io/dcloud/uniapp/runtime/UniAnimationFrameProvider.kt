/*
 * Batches animation-frame callbacks onto the next Choreographer vsync, posting one frame callback
 * at a time under hasPostFrameCallback. Each frame runs the pending callbacks with a millisecond
 * timestamp, then flushes render triggers whose testIsFlush is true; one shared instance serves
 * all callers.
 */
package io.dcloud.uniapp.runtime

import android.view.Choreographer

class UniAnimationFrameProvider {

    private val mChoreographer: Choreographer?
    private val callbacks: MutableMap<Number, (Number) -> Unit> = mutableMapOf()
    private var counter: Int = 0
    private var hasPostFrameCallback: Boolean = false;

    private val renderCallbacks: MutableList<UniRenderTrigger> = mutableListOf()

    /**
     * Copying and clearing before invoking, with the flag reset first, lets a callback request the
     * next frame without its new entry running now or being wiped.
     */
    private val mVSyncFrameCallback = Choreographer.FrameCallback { l ->
        val callbacks = this.callbacks.toMap()
        this.hasPostFrameCallback = false
        this.callbacks.clear()
        callbacks.values.forEach {
            // Nanoseconds to milliseconds: 16_000_000 becomes 16.0.
            it.invoke(l * 1e-6)
        }
        this.renderCallbacks.forEach {
            if (it.testIsFlush()) {
                it.flush()
            }
        }
    }

    private fun postFrameCallback() {
        if (!this.hasPostFrameCallback) {
            this.hasPostFrameCallback = true
            this.mChoreographer?.postFrameCallback(mVSyncFrameCallback)
        }
    }


    init {
        mChoreographer = Choreographer.getInstance()
    }

    companion object {
        private val sharedInstance = UniAnimationFrameProvider()
        val instance: UniAnimationFrameProvider
            get() = sharedInstance
    }


    /**
     * Ids count up from 0, one per request.
     */
    fun requestAnimationFrame(callback: (Number) -> Unit): Number {
        this.postFrameCallback()
        val reqId = this.counter
        this.callbacks[reqId] = callback
        this.counter = this.counter + 1
        return reqId
    }

    /**
     * An unknown id is ignored, and a frame already posted still fires.
     */
    fun cancelAnimationFrame(reqId: Number) {
        this.callbacks.remove(reqId)
    }

    fun addRenderTrigger(trigger: UniRenderTrigger) {
        if (!this.renderCallbacks.contains(trigger)) {
            this.renderCallbacks.add(trigger)
        }
    }

    fun triggerRender() {
        this.postFrameCallback()
    }

    fun removeRenderTrigger(trigger: UniRenderTrigger) {
        this.renderCallbacks.remove(trigger)
    }
}
