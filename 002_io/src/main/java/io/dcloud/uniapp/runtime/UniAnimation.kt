package io.dcloud.uniapp.runtime

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

/**
 * The handle element.animate() returns: playback control, state ("idle", "running", "paused",
 * "finished") and the finish/cancel listeners.
 */
interface UniAnimation {
    var id: String
    var playState: String
    var onfinish: ((event: UniAnimationPlaybackEvent) -> Unit)?
    var oncancel: ((event: UniAnimationPlaybackEvent) -> Unit)?
    fun play()
    fun pause()
    fun finish()
    fun cancel()
}

/**
 * One keyframe given as an object; toJson() keeps only the properties that were set.
 */
open class UniAnimationKeyframe(
    var offset: Number? = null,
    var easing: String? = null,
    var opacity: Number? = null,
    var transform: String? = null,
    var backgroundColor: String? = null,
    var width: Any? = null,
    var height: Any? = null
) : UTSObject() {
    open fun toJson(): UTSJSONObject {
        return UTSJSONObject(mapOf("offset" to offset, "easing" to easing, "opacity" to opacity, "transform" to transform,
            "backgroundColor" to backgroundColor, "width" to width, "height" to height).filterValues { it != null })
    }
}

/**
 * Timing options of element.animate(): duration and delay in ms, easing, iterations and
 * direction ("normal", "reverse", "alternate"...); toJson() keeps only what was set.
 */
open class UniAnimationOption(
    var duration: Number? = null,
    var delay: Number? = null,
    var easing: String? = null,
    var iterations: Number? = null,
    var direction: String? = null
) : UTSObject() {
    open fun toJson(): UTSJSONObject {
        return UTSJSONObject(mapOf("duration" to duration, "delay" to delay, "easing" to easing, "iterations" to iterations,
            "direction" to direction).filterValues { it != null })
    }
}
