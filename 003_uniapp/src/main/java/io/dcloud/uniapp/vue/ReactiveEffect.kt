/*
 * Runs a wrapped function while recording what it reads, by saving, setting and restoring the
 * global tracking state (activeEffect, shouldTrack, effectTrackDepth, trackOpBit) around each
 * call. Nested runs link through parent. Up to maxMarkerBits levels deep, dependencies are handled
 * with initDepMarkers and finalizeDepMarkers; deeper runs call cleanupEffect instead. Once
 * stopped, run only calls fn, with no tracking.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo

open class ReactiveEffect<T>(var fn: () -> T, scheduler: (() -> Unit)? = null, scope: EffectScope? = null) : ReactiveEffectOptions {
    override var scheduler: (() -> Unit)? = scheduler
    var active = true
    var deps: UTSArray<TrackedMarkers<ReactiveEffect<T>>> = _uA()
    var parent: ReactiveEffect<T>? = null
    var computed: ComputedRef<T>? = null
    override var allowRecurse: Boolean? = null
    private var deferStop: Boolean? = null
    override var onStop: (() -> Unit)? = null
    override var onTrack: ((event: DebuggerEvent) -> Unit)? = null
    override var onTrigger: ((event: DebuggerEvent) -> Unit)? = null
    override var lazy: Boolean? = null
    override var scope: EffectScope? = null

    // ReactiveEffect.prototype.run 只会运行原始的 effect fn
    // 而不会进入调度器逻辑，这样更底层，更容易扩展
    var run: () -> T? = fun(): T? {
        // active 为false，代表 当前 ReactiveEffect（包含内部的fn，以及调度器逻辑等）已经被外界停止不需要追踪响应
        // 但是依然可以调用最原始的fn 也就是 由用户编写的，给 ReactiveEffect.fn 传参的 原始fn
        if (!this.active) {
            return this.invokeFn()
        }
        var parent: ReactiveEffect<T>? = activeEffect as ReactiveEffect<T>?
        val lastShouldTrack = shouldTrack
        // Walks the chain of running effects; if this effect is already in it, run returns null
        // instead of re-entering.
        while (parent != null) {
            if (parent === this) {
                return null
            }
            parent = parent.parent
        }
        try {
            this.parent = activeEffect as ReactiveEffect<T>?
            activeEffect = this
            shouldTrack = true
            // Depth is raised before the bit is computed, so depth 3 gives trackOpBit 1 shl 3 = 8,
            // one bit per nesting level.
            effectTrackDepth++
            trackOpBit = 1 shl effectTrackDepth
            if (effectTrackDepth <= maxMarkerBits) {
                initDepMarkers(this)
            }
            else {
                cleanupEffect(this)
            }
            return this.invokeFn()
        } finally {
            if (effectTrackDepth <= maxMarkerBits) {
                finalizeDepMarkers(this)
            }
            effectTrackDepth--
            trackOpBit = 1 shl effectTrackDepth
            activeEffect = this.parent
            shouldTrack = lastShouldTrack
            this.parent = null
            if (this.deferStop == true) {
                this.stop()
            }
        }
    }

    init {
        recordEffectScope(this, scope)
    }

    private fun invokeFn(): T {
        return this.fn()
    }

    /**
     * Called from inside its own run, stop is deferred; otherwise cleanupEffect and onStop run
     * once, while still active.
     */
    fun stop() {
        if (activeEffect === this) {
            this.deferStop = true
        }
        else {
            if (this.active) {
                cleanupEffect(this)
                this.onStop?.invoke()
                this.active = false
            }
        }
    }
}
