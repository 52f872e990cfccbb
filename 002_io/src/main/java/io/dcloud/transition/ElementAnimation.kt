/*
 * Turns the first keyframe and the timing options into a JSON style string and gives it to a
 * KeyframeAnimator for the element's component. When the animator reports completion, a "finish"
 * UniEvent is sent with the node as both target and currentTarget.
 */
package io.dcloud.transition

import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.ui.component.BasicComponent
import org.json.JSONObject

class ElementAnimation (keyframes: List<Any>, private val options: Any, val node: UniElementImpl) : MarkerInterface {
    private var duration: Number
    val hasKeyframes: Boolean
    private var animation: KeyframeAnimator? = null

    init {
        // False for an empty list or an empty first map, and then no animator is built;
        // keyframes[0] must be a Map or the cast throws.
        hasKeyframes = !(keyframes.isEmpty() || ((keyframes[0] as Map<*, *>).isEmpty()))
        var easing = "linear"
        var delay = 0
        var dur: Number = 0;
        // A bare Number is taken as the duration. A Map may omit easing and delay, which default
        // to "linear" and 0, but it must hold a numeric "duration" or the cast throws.
        if (options is Number) {
            dur = options
        } else if (options is Map<*, *>) {
            easing = options.get("easing") as? String ?: easing;
            delay = (options.get("delay") as? Number)?.toInt() ?: delay;
            dur = options.get("duration") as Number
        }
        this.duration = dur
        // Negative durations clamp to 0, e.g. -200 becomes 0, before being written into the style.
        if (dur.toInt() < 0) {
            this.duration = 0
        }
        if (this.hasKeyframes) {
            val styles = keyframes[0] as Map<*, *>
            val style = JSONObject()
            style.put("styles", JSONObject(styles))
            style.put("duration", this.duration)
            style.put("timingFunction", easing)
            style.put("delay", delay)
            // The node's component must be a BasicComponent for this cast to succeed.
            this.animation = KeyframeAnimator(
                node.__id,
                style.toString(), node.component as BasicComponent<*>
            ) {
                val evt = UniEvent("finish")
                evt.target = node;
                evt.currentTarget = node;

                (node.component as BasicComponent<*>?)?.sendEvent("finish", evt)
            }
        }

    }
}
