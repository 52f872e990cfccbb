/*
 * Builds a JSON spec from the first keyframe and the timing options and hands it to the native
 * transition animator for the element's component. Through the callback given to that animator, it
 * sends a "finish" event to the element. Only keyframes[0] is read, and later frames do not enter
 * the spec. When the list is empty or the first frame is empty, no native animation is created and
 * animation stays null.
 */
package io.dcloud.animation

import io.dcloud.transition.KeyframeAnimator as NativeAnimation
import io.dcloud.transition.MarkerInterface
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.ui.component.BasicComponent
import org.json.JSONObject

class KeyframeAnimator constructor(keyframes: List<*>, options: Any, val node: UniElementImpl) : MarkerInterface {
    companion object {
        /**
         * Both target and currentTarget are set to the node. The send is skipped when the node has
         * no component.
         */
        fun dispatchFinish(animator: KeyframeAnimator) {
            val event = UniEvent("finish")
            event.target = animator.node
            event.currentTarget = animator.node
            (animator.node.component as BasicComponent<*>?)?.sendEvent(
                "finish",
                event
            )
        }
    }

    /**
     * When the list is non-empty, keyframes[0] must be a Map, or the cast throws here.
     */
    val hasKeyframes: Boolean = keyframes.isNotEmpty() && (keyframes[0] as Map<*, *>).isNotEmpty()
    var options: Any
    var duration: Number = 0
    var animation: NativeAnimation? = null

    init {
        this.options = options
        var easing: String = "linear"
        var delay: Int = 0
        // A bare Number is the duration. A Map must hold duration as a Number, or the cast throws;
        // a missing easing or delay keeps its default.
        duration = when (options) {
            is Number -> options as Number
            is Map<*, *> -> {
                easing = options["easing"] as? String ?: easing
                delay = (options["delay"] as? Number)?.toInt() ?: delay
                options["duration"] as Number
            }

            else ->
                0
        }

        // Only negative values are reset to 0, for example -300 becomes 0. The test uses toInt, so
        // -0.5 truncates to 0, passes the test and stays -0.5.
        duration.toInt().takeIf { it < 0 }?.let {
            duration = 0
        }
        if (hasKeyframes) {
            val frame0 = keyframes[0] as Map<*, *>
            // JSONObject(Map) turns the frame's entries into the styles object, which sits beside
            // duration, timingFunction and delay in the root object.
            val stylesMap = JSONObject(frame0)
            val rootMap = JSONObject()
            rootMap.put("styles", stylesMap)
            rootMap.put("duration", duration)
            rootMap.put("timingFunction", easing)
            rootMap.put("delay", delay)
            animation = NativeAnimation(
                node.__id,
                rootMap.toString(),
                node.component as BasicComponent<*>
            ) {
                dispatchFinish(this)
            }
        }
    }
}
