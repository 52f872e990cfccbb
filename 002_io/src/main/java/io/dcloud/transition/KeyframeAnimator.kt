/*
 * Builds the list of property holders once, in one of two constructors, and plays them on the host
 * view each time start is called. The JSON constructor reads duration, delay and easing and turns
 * transform, opacity and backgroundColor into holders. The AnimationItem constructor copies the
 * holders, pivot, duration and start delay already parsed there, and it has no onFinish. Each
 * start cancels the animator it made before, so at most one runs per instance. The end callback
 * set later fires on every end, cancelled or not.
 */
package io.dcloud.transition

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View
import io.dcloud.animation.AnimationItem
import io.dcloud.uniapp.ui.component.BasicComponent
import io.dcloud.uniapp.util.ResourceUtils
import org.json.JSONObject

/**
 * Animates a component's host view to one keyframe. Built either from JSON
 * {"styles":{transform, transformOrigin, opacity, backgroundColor},"duration":ms,
 * "timingFunction":css easing,"delay":ms} (element.animate) or from parsed transform params.
 * [onFinish] runs when the animation ends without being cancelled.
 */
class KeyframeAnimator private constructor(
    val id: String,
    private val component: BasicComponent<*>,
    private val onFinish: (() -> Unit)?
) {
    /**
     * An empty list makes start return at once, with neither callback ever firing.
     */
    private var holders: List<PropertyValuesHolder> = emptyList()
    /**
     * When null, the view keeps whatever pivot it already has.
     */
    private var pivot: android.util.Pair<Float, Float>? = null
    private var duration = 0L
    private var delay = 0L
    private var timingFunction: String? = null
    private var animator: ObjectAnimator? = null
    /**
     * Runs after onFinish on every end, cancels included; its Boolean result is ignored.
     */
    private var onEndCallback: (() -> Boolean)? = null

    constructor(id: String, params: String, component: BasicComponent<*>, onFinish: () -> Unit) : this(id, component, onFinish) {
        val json = JSONObject(params)
        duration = json.optLong("duration", 0)
        delay = json.optLong("delay", 0)
        // Only the JSON path sets an easing; the AnimationItem path leaves it null, so that
        // animator keeps its default interpolator.
        timingFunction = json.optString("timingFunction", "linear")
        val styles = json.optJSONObject("styles") ?: JSONObject()
        // The size is read at construction, not at start, so transform values are resolved against
        // the layout at that moment.
        val width = component.getLayoutWidth()
        val height = component.getLayoutHeight()
        val list = ArrayList<PropertyValuesHolder>()
        if (styles.has("transform")) {
            val builder = AnimationItem.PropertyAnimationBuilder()
            // A missing transformOrigin is passed as null rather than an empty string.
            builder.applyStyle(styles.optString("transformOrigin", null), styles.optString("transform"), width, height)
            pivot = builder.transformOrigin
            list.addAll(builder.holders)
        }
        if (styles.has("opacity")) {
            list.add(PropertyValuesHolder.ofFloat(View.ALPHA, styles.optDouble("opacity", 1.0).toFloat()))
        }
        if (styles.has("backgroundColor")) {
            // A colour that can't be parsed becomes 0, which animates toward fully transparent.
            val color = ResourceUtils.getColor(styles.optString("backgroundColor"), 0)
            // Only the target value is given, so the animator takes the start colour from the
            // property when it starts.
            list.add(PropertyValuesHolder.ofObject(BackgroundColorProperty(), ArgbEvaluator(), color))
        }
        holders = list
    }

    constructor(id: String, params: AnimationItem, component: BasicComponent<*>) : this(id, component, null) {
        val builder = params.style
        holders = builder?.holders?.toList() ?: emptyList()
        pivot = builder?.transformOrigin
        duration = params.duration
        delay = params.startDelay
    }

    fun start() {
        val view: View = component.hostView ?: return
        if (holders.isEmpty()) return
        // Cancelling the previous animator runs its listener as cancelled, so its onFinish is
        // skipped but its end callback still fires.
        cancel()
        pivot?.let {
            view.pivotX = it.first
            view.pivotY = it.second
        }
        val a = ObjectAnimator.ofPropertyValuesHolder(view, *holders.toTypedArray())
        a.duration = duration
        a.startDelay = delay
        timingFunction?.let { a.interpolator = StyleTransition.parseTimingFunction(it) }
        a.addListener(object : AnimatorListenerAdapter() {
            // Kept per listener, so a cancel of one start never hides the end of a later one.
            private var cancelled = false
            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }

            override fun onAnimationEnd(animation: Animator) {
                if (!cancelled) onFinish?.invoke()
                onEndCallback?.invoke()
            }
        })
        animator = a
        a.start()
    }

    fun cancel() {
        // Animator.cancel calls onAnimationCancel and then onAnimationEnd, so cancelling skips
        // onFinish.
        animator?.cancel()
        animator = null
    }

    /**
     * Animator.isRunning stays false during the start delay, so a freshly started animator with a
     * delay reports false.
     */
    fun isRunning(): Boolean = animator?.isRunning == true

    fun setOnEndCallback(callback: () -> Boolean) {
        onEndCallback = callback
    }
}
