/*
 * Drives CSS-style transitions for one UniElementImpl. The companion's create builds an instance
 * from the transition* style keys, and updateStyles then moves changed values of the listed
 * properties out of the caller's update map into pending layout or visual maps. scheduleTransition
 * starts a ValueAnimator at once for layout keys such as width, margins and positions, and that
 * animator writes each frame back through applyLayoutValue. It also posts runPropertyAnimation,
 * which runs an ObjectAnimator on the host view for opacity, colors and transform. Both animators
 * stash their target values in originalStyles, and when they finish without being cancelled,
 * restoreStyles commits those values into componentStyle and posts the transitionend dispatch. A
 * version counter, guarded by its own monitor, ensures that only the newest scheduled update
 * starts the visual animation.
 */
package io.dcloud.animation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.View
import android.view.animation.Interpolator
import androidx.collection.ArrayMap
import androidx.core.view.animation.PathInterpolatorCompat
import io.dcloud.transition.BorderColorProperty
import io.dcloud.transition.BorderRightColorProperty
import io.dcloud.transition.BorderTopColorProperty
import io.dcloud.uniapp.dom.flexbox.FlexEdge
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.ui.component.BasicComponent
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.SingleFunctionParser
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uniapp.util.ViewUtils
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern

internal class StyleTransition {

    /**
     * Property names this transition animates, in camelCase. When create is given "all", it fills
     * the list with the 16 layout names followed by the 8 visual names, which matches the initial
     * capacity of 24.
     */
    private val transitionProperties = ArrayList<String>(24)
    private var element: UniElementImpl? = null
    private var timingFunction: String? = null
    private var duration: Long = 0
    private var delay: Long = 0
    /**
     * Incremented on every animated updateStyles call. Posted work compares the number it captured
     * against this value, so stale runs do nothing. Its monitor also serialises updateStyles with
     * applyIfCurrent.
     */
    private val version = AtomicInteger(0)

    /**
     * Target values waiting for an animator, split by which animator handles them. Entries are
     * removed as the holders are built.
     */
    private val pendingLayoutStyles = ArrayMap<String, Any?>()
    private val pendingVisualStyles = ArrayMap<String, Any?>()

    /**
     * Despite the name, this holds the target value of each property whose animator has started.
     * restoreStyles and scheduleTransition copy these values into componentStyle. It is always
     * accessed under its own monitor.
     */
    private val originalStyles = ArrayMap<String, Any?>()
    /**
     * Every target queued by the last animated update. The map survives until restoreStyles clears
     * it, so a later update re-queues any target whose animation was interrupted.
     */
    private val pendingUpdates = ArrayMap<String, Any?>()

    private var valueAnimator: ValueAnimator? = null
    private var objectAnimator: ObjectAnimator? = null
    /**
     * pendingRunnable wraps runDelayedUpdate, startRunnable dispatches transitionend, and
     * applyRunnable starts the visual animation after a post to the host view.
     */
    private var pendingRunnable: Runnable? = null
    private var startRunnable: Runnable? = null
    private var applyRunnable: Runnable? = null
    /**
     * True from an animated updateStyles call until restoreStyles runs or a zero-time update ends
     * the animators.
     */
    private var running = false
    val isRunning: Boolean
        get() = running
    val properties: List<String>
        get() = transitionProperties

    /**
     * Splits a margin or padding shorthand the way CSS does and calls action once per edge value.
     * A Number goes to FlexEdge.ALL as its text; any other type, including null, calls nothing.
     */
    private fun expandEdgeValues(arg: Any?, action: (FlexEdge, String) -> Unit) {
        when (arg) {
            is Number -> {
                action(FlexEdge.ALL, arg.toString())
            }

            is String -> {
                // Tokens are split on single spaces after trimming and lowercasing, so "10PX 20px"
                // gives the two tokens "10px" and "20px".
                val values = arg.trim().lowercase().splitToSequence(" ")
                if (1 == values.count()) {
                    action(FlexEdge.ALL, values.elementAt(0))
                } else if (2 == values.count()) {
                    action(FlexEdge.TOP, values.elementAt(0))
                    action(FlexEdge.BOTTOM, values.elementAt(0))
                    action(FlexEdge.LEFT, values.elementAt(1))
                    action(FlexEdge.RIGHT, values.elementAt(1))
                } else if (3 == values.count()) {
                    action(FlexEdge.TOP, values.elementAt(0))
                    action(FlexEdge.LEFT, values.elementAt(1))
                    action(FlexEdge.RIGHT, values.elementAt(1))
                    action(FlexEdge.BOTTOM, values.elementAt(2))
                } else if (values.count() >= 4) {
                    action(FlexEdge.TOP, values.elementAt(0))
                    action(FlexEdge.RIGHT, values.elementAt(1))
                    action(FlexEdge.BOTTOM, values.elementAt(2))
                    action(FlexEdge.LEFT, values.elementAt(3))
                }
            }
        }
    }

    /**
     * Runs inline from updateStyles through runDelayedUpdate. It commits the stashed targets of
     * properties that are not being re-animated and prepares the transitionend runnable. It then
     * posts the visual animation and starts the layout animation synchronously.
     */
    private fun scheduleTransition(currentVersion: Int) {
        val hostView = getHostView() ?: return
        // A property with a stashed target but no new pending value is not animated again, so its
        // target is written to componentStyle now instead of waiting for restoreStyles.
        if (originalStyles.size > 0) {
            for (key in transitionProperties) {
                if (!layoutPropertyNames.contains(key) && !visualPropertyNames.contains(key)) continue
                if (pendingLayoutStyles.containsKey(key)) continue
                if (pendingVisualStyles.containsKey(key)) continue
                synchronized(originalStyles) {
                    // The stashed value is removed as it is copied, so restoreStyles will not
                    // write it a second time.
                    if (originalStyles.containsKey(key)) element!!.componentStyle.put(key, originalStyles.remove(key)!!)
                }
            }
        }
        // Unschedules startRunnable if it was posted; the existing instance is kept and reused
        // below.
        startRunnable?.let {
            hostView.removeCallbacks(it)
        }
        // Comparing a Long duration with this tiny float bound means any duration of 1 ms or more
        // qualifies. A zero duration gets no transitionend runnable.
        if (startRunnable == null && duration > FLOAT_TOLERANCE) {
            startRunnable = Runnable { dispatchTransitionEnd(this) }
        }

        applyRunnable?.let {
            hostView.removeCallbacks(it)
        }
        // Replaces any previously posted visual start, so only one is queued. applyIfCurrent still
        // checks the version when the host view's queue finally runs it.
        applyRunnable = Runnable {
            applyIfCurrent(this, currentVersion)
        }.also {
            hostView.post(it)
        }
        // The layout animation starts here, immediately, while the visual one waits for the posted
        // runnable.
        startLayoutAnimation()
    }

    /**
     * Builds one ObjectAnimator on the host view for all pending visual keys. Each holder starts
     * from the view's current state and ends at the requested value, and the target is stashed in
     * originalStyles before its holder is added.
     */
    private fun runPropertyAnimation(currentVersion: Int) {
        objectAnimator?.cancel()
        objectAnimator = null
        // The cancel above leaves the previous targets stashed. With nothing pending, no new
        // animator is created.
        if (pendingVisualStyles.size == 0) return
        val hostView = getHostView() ?: return
        val propertyValuesHolderList = ArrayList<PropertyValuesHolder>(8)

        (pendingVisualStyles.remove("transform") as String?)?.let {
            // An empty transform animates back to the identity transform string.
            val value = it.ifEmpty { "scale(1.0) translate(0,0) rotate(0deg) rotateX(0deg) rotateY(0deg)" }
            val parser = TransformHelper
            // The transform is parsed with the component's current layout width and height, and
            // createHolders turns the result into holders that run alongside the others.
            val property = parser.parseTransform(value, element!!.component!!.layoutWidth, element!!.component!!.layoutHeight)
            val holders = parser.createHolders(property)
            for (i in holders.indices) propertyValuesHolderList.add(holders[i])

            // process the position of rotation
            if (null != element?.componentStyle && element?.componentStyle!!.containsKey("transformOrigin")) {
                // transformOrigin from componentStyle is parsed against the same size and set as
                // the host view's pivot before the animation starts, so scaling and rotation
                // happen around that point.
                val fields = parser.parseOrigin(
                    element?.componentStyle?.get("transformOrigin") as String,
                    element!!.component!!.layoutWidth, element!!.component!!.layoutHeight
                )

                // The pivot is only set when the component still has a host view and the origin
                // parsed to a pair.
                if (element?.component?.hasHostView() == true && null != fields) {
                    element!!.component!!.hostView!!.pivotX = fields.first.toFloat()
                    element!!.component!!.hostView!!.pivotY = fields.second.toFloat()
                }
            }
            // Stashes the transform target, not the previous transform, for restoreStyles to
            // commit.
            synchronized(originalStyles) { originalStyles["transform"] = value }
        }
        // Only visual keys listed in transitionProperties are animated. transform was already
        // removed above, so it is not handled twice.
        for (key in transitionProperties) {
            if (key !in visualPropertyNames) continue
            if (!pendingVisualStyles.containsKey(key)) continue
            val value = pendingVisualStyles.remove(key) as Any?
            synchronized(originalStyles) { originalStyles[key] = value!! }
            when (key) {
                "opacity" -> {
                    // Animates View.ALPHA from the view's current alpha to the target, passing 1
                    // as the fallback when reading the value as a float.
                    propertyValuesHolderList.add(
                        PropertyValuesHolder.ofFloat(
                            View.ALPHA,
                            hostView.alpha,
                            UniUtil.getFloat(value, 1f)
                        )
                    )
                }

                "backgroundColor" -> {
                    // The start color prefers the border drawable's color, then a ColorDrawable
                    // background, then the style value, and finally transparent. The end color
                    // also falls back to transparent.
                    var fromColor = ResourceUtils.getColor(
                        UniUtil.getString(element!!.component!!.style["backgroundColor"], null),
                        Color.TRANSPARENT
                    )
                    var toColor = ResourceUtils.getColor(UniUtil.getString(value, null), Color.TRANSPARENT)
                    if (ViewUtils.getBorderDrawable(hostView) != null) {
                        fromColor = ViewUtils.getBorderDrawable(hostView)!!.getColor()
                    } else if (hostView.background is ColorDrawable) {
                        val color = hostView.background as ColorDrawable
                        fromColor = color.color
                    }
                    propertyValuesHolderList.add(PropertyValuesHolder.ofObject(BackgroundColorProperty(), ArgbEvaluator(), fromColor, toColor))
                }

                "borderColor" -> {
                    // borderColor reads its fallback start from componentStyle, while the per-edge
                    // cases below read component.style. In every case, a border drawable's edge
                    // color overrides the fallback.
                    var fromColor = ResourceUtils.getColor(UniUtil.getString(element!!.componentStyle["borderColor"], null), Color.TRANSPARENT)
                    val toColor = ResourceUtils.getColor(UniUtil.getString(value, null), Color.TRANSPARENT)
                    if (ViewUtils.getBorderDrawable(hostView) != null) {
                        fromColor = ViewUtils.getBorderDrawable(hostView)!!.getBorderColor(FlexEdge.ALL)
                    }
                    propertyValuesHolderList.add(PropertyValuesHolder.ofObject(BorderColorProperty(), ArgbEvaluator(), fromColor, toColor))
                }

                "borderTopColor" -> {
                    var fromColor = ResourceUtils.getColor(
                        UniUtil.getString(element!!.component!!.style["borderTopColor"], null),
                        Color.TRANSPARENT
                    )
                    val toColor = ResourceUtils.getColor(UniUtil.getString(value, null), Color.TRANSPARENT)
                    if (ViewUtils.getBorderDrawable(hostView) != null) {
                        fromColor = ViewUtils.getBorderDrawable(hostView)!!.getBorderColor(FlexEdge.TOP)
                    }
                    propertyValuesHolderList.add(PropertyValuesHolder.ofObject(BorderTopColorProperty(), ArgbEvaluator(), fromColor, toColor))
                }

                "borderBottomColor" -> {
                    var fromColor = ResourceUtils.getColor(
                        UniUtil.getString(element!!.component!!.style["borderBottomColor"], null),
                        Color.TRANSPARENT
                    )
                    val toColor = ResourceUtils.getColor(UniUtil.getString(value, null), Color.TRANSPARENT)
                    if (ViewUtils.getBorderDrawable(hostView) != null) {
                        fromColor = ViewUtils.getBorderDrawable(hostView)!!.getBorderColor(FlexEdge.BOTTOM)
                    }
                    propertyValuesHolderList.add(PropertyValuesHolder.ofObject(BorderBottomColorProperty(), ArgbEvaluator(), fromColor, toColor))
                }

                "borderLeftColor" -> {
                    var fromColor = ResourceUtils.getColor(
                        UniUtil.getString(element!!.component!!.style["borderLeftColor"], null),
                        Color.TRANSPARENT
                    )
                    val toColor = ResourceUtils.getColor(UniUtil.getString(value, null), Color.TRANSPARENT)
                    if (ViewUtils.getBorderDrawable(hostView) != null) {
                        fromColor = ViewUtils.getBorderDrawable(hostView)!!.getBorderColor(FlexEdge.LEFT)
                    }
                    propertyValuesHolderList.add(PropertyValuesHolder.ofObject(BorderLeftColorProperty(), ArgbEvaluator(), fromColor, toColor))
                }

                "borderRightColor" -> {
                    var fromColor = ResourceUtils.getColor(
                        UniUtil.getString(element!!.component!!.style["borderRightColor"], null),
                        Color.TRANSPARENT
                    )
                    val toColor = ResourceUtils.getColor(UniUtil.getString(value, null), Color.TRANSPARENT)
                    if (ViewUtils.getBorderDrawable(hostView) != null) {
                        fromColor = ViewUtils.getBorderDrawable(hostView)!!.getBorderColor(FlexEdge.RIGHT)
                    }
                    propertyValuesHolderList.add(PropertyValuesHolder.ofObject(BorderRightColorProperty(), ArgbEvaluator(), fromColor, toColor))
                }
            }
        }
        // Drops any pending visual entries the loop did not consume, such as keys missing from
        // transitionProperties.
        if (currentVersion == version.get()) {
            pendingVisualStyles.clear()
        }
        // The holders are applied to the host view, which is the animator's target.
        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(hostView, *(propertyValuesHolderList.toTypedArray<PropertyValuesHolder?>()))
        objectAnimator?.let {
            it.duration = duration
            // The start delay is set only when it is positive, whereas the layout animator sets it
            // unconditionally.
            if (delay > 0) it.startDelay = delay
            timingFunction?.let { timing -> it.interpolator = createInterpolator(timing) }
            // Android calls onAnimationEnd after onAnimationCancel as well, so this flag makes
            // only a natural end or an end() call commit the stashed targets.
            it.addListener(object : AnimatorListenerAdapter() {
                var cancelled = false
                override fun onAnimationCancel(animation: Animator) {
                    super.onAnimationCancel(animation)
                    cancelled = true
                }

                override fun onAnimationEnd(animation: Animator) {
                    if (cancelled) return
                    super.onAnimationEnd(animation)
                    restoreStyles()
                }
            })
            it.start()
        }
    }

    /**
     * Cancels any running layout animator and starts a new one that runs from the current layout
     * values toward every pending layout target.
     */
    private fun startLayoutAnimation() {
        if (null != valueAnimator) {
            valueAnimator!!.cancel()
            valueAnimator = null
        }

        // With no pending layout keys, an earlier animator stays cancelled and nothing restarts.
        if (pendingLayoutStyles.size == 0) return
        val properties = ArrayList<PropertyValuesHolder>()

        val hasN = transitionProperties.size
        if (hasN == 0) return

        for (key in transitionProperties) {
            if (key !in layoutPropertyNames) continue
            if (!pendingLayoutStyles.containsKey(key)) continue

            // Retrieves the value and removes the item from the pending styles.
            val value = pendingLayoutStyles.remove(key)
            // Stashes the target for restoreStyles before the holder is built; the value must be
            // non-null here.
            synchronized(originalStyles) {
                originalStyles.put(key, value!!)
            }
            val propertyValuesHolder = createPropertyHolder(key, value)

            if (TextUtils.isEmpty(propertyValuesHolder.propertyName)) continue
            properties.add(propertyValuesHolder)
        }
        // Pending layout keys that are not in transitionProperties are discarded rather than kept
        // for later.
        pendingLayoutStyles.clear()
        if (properties.size > 0)
            startValueAnimator(properties.toTypedArray())
    }

    /**
     * Builds a float holder named after the key. It starts from the element's current layout
     * width, height, position, padding or margin and ends at the value converted by value2px, with
     * Float.NaN as the fallback. The names match the cases in applyLayoutValue, which writes each
     * frame back. Any other key gets a constant holder from 1 to 1.
     */
    private fun createPropertyHolder(key: String, value: Any?): PropertyValuesHolder {
        return when (key) {
            "width" -> PropertyValuesHolder.ofFloat("width", element!!.getLayoutWidth(), UniUtil.value2px(value, Float.NaN))
            "top" -> PropertyValuesHolder.ofFloat("top", element!!.getStylePosition(FlexEdge.TOP).value, UniUtil.value2px(value, Float.NaN))
            "left" -> PropertyValuesHolder.ofFloat("left", element!!.getStylePosition(FlexEdge.LEFT).value, UniUtil.value2px(value, Float.NaN))
            "right" -> PropertyValuesHolder.ofFloat("right", element!!.getStylePosition(FlexEdge.RIGHT).value, UniUtil.value2px(value, Float.NaN))
            "bottom" -> PropertyValuesHolder.ofFloat("bottom", element!!.getStylePosition(FlexEdge.BOTTOM).value, UniUtil.value2px(value, Float.NaN))
            "height" -> PropertyValuesHolder.ofFloat("height", element!!.getLayoutHeight(), UniUtil.value2px(value, Float.NaN))
            "padding" -> PropertyValuesHolder.ofFloat("padding", element!!.getPadding(FlexEdge.ALL), UniUtil.value2px(value, Float.NaN))
            "paddingLeft" -> PropertyValuesHolder.ofFloat("paddingLeft", element!!.getPadding(FlexEdge.LEFT), UniUtil.value2px(value, Float.NaN))
            "paddingRight" -> PropertyValuesHolder.ofFloat("paddingRight", element!!.getPadding(FlexEdge.RIGHT), UniUtil.value2px(value, Float.NaN))
            "paddingTop" -> PropertyValuesHolder.ofFloat("paddingTop", element!!.getPadding(FlexEdge.TOP), UniUtil.value2px(value, Float.NaN))
            "paddingBottom" -> PropertyValuesHolder.ofFloat("paddingBottom", element!!.getPadding(FlexEdge.BOTTOM), UniUtil.value2px(value, Float.NaN))
            "margin" -> PropertyValuesHolder.ofFloat("margin", element!!.getMargin(FlexEdge.ALL), UniUtil.value2px(value, Float.NaN))
            "marginLeft" -> PropertyValuesHolder.ofFloat("marginLeft", element!!.getMargin(FlexEdge.LEFT), UniUtil.value2px(value, Float.NaN))
            "marginRight" -> PropertyValuesHolder.ofFloat("marginRight", element!!.getMargin(FlexEdge.RIGHT), UniUtil.value2px(value, Float.NaN))
            "marginTop" -> PropertyValuesHolder.ofFloat("marginTop", element!!.getMargin(FlexEdge.TOP), UniUtil.value2px(value, Float.NaN))
            "marginBottom" -> PropertyValuesHolder.ofFloat("marginBottom", element!!.getMargin(FlexEdge.BOTTOM), UniUtil.value2px(value, Float.NaN))
            else -> PropertyValuesHolder.ofFloat(key, 1f, 1f)
        }
    }

    /**
     * The ValueAnimator has no target. Its values are pushed by hand in onValueAnimatorUpdate, and
     * a natural end commits the stashed targets through restoreStyles.
     */
    private fun startValueAnimator(holders: Array<PropertyValuesHolder>) {
        valueAnimator = ValueAnimator.ofPropertyValuesHolder(*holders).also {
            it.addUpdateListener(this::onValueAnimatorUpdate)
            it.addListener(object : AnimatorListenerAdapter() {
                var cancelled = false
                override fun onAnimationCancel(animation: Animator) {
                    super.onAnimationCancel(animation)
                    cancelled = true
                }

                override fun onAnimationEnd(animation: Animator) {
                    if (cancelled) return
                    super.onAnimationEnd(animation)
                    restoreStyles()
                }
            })
            timingFunction?.let { timing ->
                it.interpolator = createInterpolator(timing)
            }
            // The delay is applied as is, so a delay of 0 starts the animation right away.
            it.startDelay = delay
            it.duration = duration
        }
        valueAnimator!!.start()
    }

    /**
     * On each frame, writes every holder's animated float to the component by property name.
     * Frames that arrive after the element has lost its component are skipped.
     */
    private fun onValueAnimatorUpdate(animator: ValueAnimator) {
        for (value in animator.values) {
            val propertyName = value.propertyName
            if (null == element?.component) continue
            applyLayoutValue(
                element!!.component as BasicComponent<*>,
                propertyName,
                animator.getAnimatedValue(propertyName) as Float, element
            )
        }
    }

    /**
     * Synchronised on this instance, so two animators finishing together commit one after the
     * other. Whichever animator ends first commits every stashed target of the listed properties,
     * including those of an animator that is still running.
     */
    @Synchronized
    private fun restoreStyles() {
        running = false
        // Posts the transitionend dispatch once and then forgets it, so the second animator to end
        // finds startRunnable null and posts nothing.
        if (duration > 0) {
            val runnable = startRunnable
            val hostView: View? = getHostView()
            if (runnable != null && hostView != null) {
                hostView.post(runnable)
            }
            startRunnable = null
        }
        pendingUpdates.clear()
        // Copies each stashed target into componentStyle, then drops anything left over. Because
        // pendingUpdates was cleared just above, the next update no longer re-queues these
        // targets.
        synchronized(originalStyles) {
            if (originalStyles.size > 0) {
                for (key in transitionProperties) {
                    if (originalStyles.containsKey(key)) {
                        val value = originalStyles.remove(key)
                        element?.componentStyle?.set(key, value)
                    }
                }
                originalStyles.clear()
            }
        }
    }

    /**
     * Returns null when the element, its component or the component's view is missing; callers
     * then skip scheduling or posting.
     */
    private fun getHostView(): View? {
        val element = element
        val component: IComponent? = element?.component
        return component?.hostView
    }

    /**
     * Applies changed transition settings. Each transition* key found in updates is moved into
     * componentStyle, removed from updates and re-parsed, so later animations use the new
     * duration, delay, curve or property list.
     */
    fun applyTransitionStyles(updates: MutableMap<String, Any?>) {
        if (element != null) {
            if (updates.containsKey("transitionDelay")) {
                element!!.componentStyle.put("transitionDelay", updates.remove("transitionDelay"))
                delay = parseTime(element!!.componentStyle, "transitionDelay", 0)
            }
            // A null timing value is left in updates, and the current curve is kept.
            if (updates.containsKey("transitionTimingFunction") && updates["transitionTimingFunction"] != null) {
                element!!.componentStyle.put("transitionTimingFunction", updates.remove("transitionTimingFunction"))
                timingFunction = element!!.componentStyle["transitionTimingFunction"].toString()
            }
            if (updates.containsKey("transitionDuration")) {
                element!!.componentStyle.put("transitionDuration", updates.remove("transitionDuration"))
                duration = parseTime(element!!.componentStyle, "transitionDuration", 0)
            }
            if (updates.containsKey("transitionProperty")) {
                val property = updates.remove("transitionProperty") as String?
                element!!.componentStyle.put("transitionProperty", property)
                // An empty value or "all" selects every layout and visual name, and "none" empties
                // the list so that hasTransitionProperty returns false. Any other text is parsed
                // the same way create parses it.
                if (TextUtils.isEmpty(property?.trim()?.toString()) || property == "all") {
                    transitionProperties.clear()
                    transitionProperties.addAll(layoutPropertyNames)
                    transitionProperties.addAll(visualPropertyNames)
                } else if (property == "none") transitionProperties.clear()
                else parseProperties(this, element!!.componentStyle["transitionProperty"] as String?)
            }
        }
    }

    /**
     * Rewrites the caller's map in place, then returns true if any listed property is present in
     * it.
     */
    fun hasTransitionProperty(style: MutableMap<String, Any?>): Boolean {
        // expand the margin and padding shorthands
        for (key in shorthandPropertyNames) {
            if (style.containsKey(key)) {
                // Each shorthand is removed and replaced by per-edge keys; padding "4 8" becomes
                // paddingTop and paddingBottom 4, paddingLeft and paddingRight 8.
                expandEdgeValues(style.remove(key)) { edgeType, value ->
                    putEdgeStyle(style, key, edgeType, value)
                }
            }
        }
        // Because the shorthands were removed above, a listed margin or padding matches only
        // through its per-edge names, which parseProperties also adds to the list.
        for (property in transitionProperties) {
            if (style.containsKey(property)) return true
        }
        return false
    }

    /**
     * Entry point for style changes. With no duration and no delay, it cancels the queued visual
     * start, ends both animators (which commits their targets) and leaves updates untouched.
     * Otherwise, under the version lock, it moves animatable changes out of updates into the
     * pending maps and schedules them.
     */
    fun updateStyles(updates: MutableMap<String, Any?>) {
        if (duration <= 0 && delay <= 0) {
            running = false
            applyRunnable?.let { runnable ->
                getHostView()?.let {
                    it.removeCallbacks(runnable)
                }
                applyRunnable = null
            }

            // end() jumps to the final value and fires onAnimationEnd without onAnimationCancel,
            // so restoreStyles runs for each ended animator.
            objectAnimator?.let {
                it.end()
                objectAnimator = null
            }
            valueAnimator?.let {
                it.end()
                valueAnimator = null
            }
            return
        }

        synchronized(version) {
            // Without a host view, nothing is taken from updates, so every value stays with the
            // caller.
            if (getHostView() != null) {
                running = true
                // Takes a new version number. Any earlier posted visual start that has not run yet
                // will see a mismatch and do nothing.
                val currentVersion = version.incrementAndGet()
                for (i in transitionProperties.indices) {
                    val property = transitionProperties[i]
                    // Targets from an earlier update that are still in pendingUpdates are queued
                    // again. An interrupted property therefore animates from its current value
                    // toward its old target, unless updates replaces that target below.
                    if (pendingUpdates.size > 0 && pendingUpdates.containsKey(property)) {
                        try {
                            // update incremental content
                            val changer = pendingUpdates.remove(property)
                            if (layoutPropertyNames.contains(property)) pendingLayoutStyles[property] = changer
                            else if (visualPropertyNames.contains(property)) pendingVisualStyles[property] = changer
                        } catch (e: Exception) {
                        }
                    }
                    // A value equal to the committed componentStyle value, or one ending in %,
                    // stays in updates and is not animated; width "50%", for example, is left for
                    // the caller.
                    if (updates.containsKey(property)) {
                        try {
                            // update the content passed by the setter
                            val changer = updates[property]
                            // Judging whether updates are equal to originals, when attributes are the same, they are not processed.
                            if (changer == element?.componentStyle?.get(property)) continue
                            if (updates[property].toString().endsWith("%")) continue
                            // Removing the key keeps the caller from applying it directly; the
                            // animators apply it instead.
                            val removedValue = updates.remove(property)
                            if (layoutPropertyNames.contains(property)) {
                                pendingLayoutStyles[property] = removedValue
                            } else if (visualPropertyNames.contains(property)) {
                                pendingVisualStyles[property] = removedValue
                            }
                        } catch (e: Exception) {
                        }
                    }
                }

                // Merge the two animation update lists
                val pendingUpdates = pendingUpdates
                // The local pendingUpdates is the same map as the field. After this merge it
                // mirrors every pending target until restoreStyles clears it.
                for ((key, value) in pendingLayoutStyles) {
                    pendingUpdates[key] = value
                }
                for ((key, value) in pendingVisualStyles) {
                    pendingUpdates[key] = value
                }

                // The runnable is run inline while the version lock is still held, so
                // runDelayedUpdate always sees the version just taken and calls
                // scheduleTransition.
                pendingRunnable = Runnable { runDelayedUpdate(currentVersion, this) }.apply {
                    run()
                }
            }
        }
    }

    /**
     * Cancels only the visual animator. Through the cancelled flag, restoreStyles is skipped, so
     * its stashed targets stay until a later scheduleTransition or restoreStyles commits them.
     */
    fun cancelAnimation() {
        objectAnimator?.cancel()
    }

    companion object TransitionFactory {
        /**
         * Equals Float.MIN_NORMAL. When compared with Long durations, it means a duration of at
         * least 1 ms.
         */
        private const val FLOAT_TOLERANCE = 1.1754944e-38f
        /**
         * Separator for transitionProperty lists: either a pipe or a comma.
         */
        private val separatorPattern = Pattern.compile("\\||,")
        /**
         * Properties animated by the ObjectAnimator on the host view.
         */
        private val visualPropertyNames = setOf(
            "opacity",
            "backgroundColor",
            "borderColor", "borderTopColor", "borderBottomColor", "borderLeftColor", "borderRightColor",
            "transform"
        )
        /**
         * Properties animated through the ValueAnimator and written back through applyLayoutValue.
         */
        private val layoutPropertyNames = setOf(
            "width", "height",
            "margin", "marginTop", "marginBottom", "marginLeft", "marginRight",
            "left", "right", "top", "bottom",
            "padding", "paddingLeft", "paddingRight", "paddingTop", "paddingBottom"
        )
        private val shorthandPropertyNames = setOf("margin", "padding")
        private val edgeSuffixes = setOf("Top", "Bottom", "Left", "Right")

        /**
         * Returns null when transitionProperty is "none" or names no known property. Duration and
         * delay default to 0 when they are missing or cannot be parsed; transitionDuration "0.3s",
         * for example, gives 300 ms.
         */
        fun create(style: Map<String, Any?>, mNode: UniElementImpl): StyleTransition? {

            // Didn't get transitionProperty
            var property = style["transitionProperty"] as String?
            if (TextUtils.isEmpty(property?.trim()?.toString())) {
                // A missing or blank transitionProperty is treated as "all".
                property = "all"
            }

            // transitionProperty none cancels the transition
            if ("none" == property)
                return null

            val transition = StyleTransition()
            if ("all" == property) {
                transition.transitionProperties.addAll(layoutPropertyNames)
                transition.transitionProperties.addAll(visualPropertyNames)
            } else parseProperties(transition, property)
            // For example, transitionProperty "color" keeps no known name, so no transition is
            // made.
            if (transition.transitionProperties.size == 0) return null

            // "transitionDelay", "transitionDuration", "transitionProperty", "transitionTimingFunction"
            transition.duration = parseTime(style, "transitionDuration", 0)
            transition.delay = parseTime(style, "transitionDelay", 0)
            transition.timingFunction = style["transitionTimingFunction"] as String?
            transition.element = mNode
            return transition
        }

        /**
         * Writes one animated pixel value to the element. Width and height go to the component
         * data, and other names go to the element's position, padding or margin, using
         * FlexEdge.ALL for the margin and padding shorthands. Unknown names are ignored.
         */
        fun applyLayoutValue(
            component: BasicComponent<*>?, propertyName: String?, value: Float,
            impl: UniElementImpl?
        ) {
            if (component?.proxy != null) {
                val componentId = component.id
                val pageId = component.proxy?.pageId

                // Nothing is written without a proxy, a component id, a page id, a property name
                // and an element.
                if (TextUtils.isEmpty(componentId) || TextUtils.isEmpty(pageId) || propertyName == null || impl == null) return
                when (propertyName) {
                    "width" -> {
                        component.componentData.setStyleWidth(value)
                    }

                    "height" -> {
                        component.componentData.setStyleHeight(value)
                    }

                    "top" -> impl.setPosition(FlexEdge.TOP, value)
                    "left" -> impl.setPosition(FlexEdge.LEFT, value)
                    "right" -> impl.setPosition(FlexEdge.RIGHT, value)
                    "bottom" -> impl.setPosition(FlexEdge.BOTTOM, value)
                    "padding" -> impl.setPadding(FlexEdge.ALL, value)
                    "paddingLeft" -> impl.setPadding(FlexEdge.LEFT, value)
                    "paddingRight" -> impl.setPadding(FlexEdge.RIGHT, value)
                    "paddingTop" -> impl.setPadding(FlexEdge.TOP, value)
                    "paddingBottom" -> impl.setPadding(FlexEdge.BOTTOM, value)
                    "margin" -> impl.setMargin(FlexEdge.ALL, value)
                    "marginLeft" -> impl.setMargin(FlexEdge.LEFT, value)
                    "marginRight" -> impl.setMargin(FlexEdge.RIGHT, value)
                    "marginTop" -> impl.setMargin(FlexEdge.TOP, value)
                    "marginBottom" -> impl.setMargin(FlexEdge.BOTTOM, value)
                }
            }
        }

        /**
         * Maps a CSS timing function to a cubic Bézier PathInterpolator. The five keywords use
         * fixed control points, and any other text is parsed as a cubic-bezier function. Null
         * input, no match, a field count other than four or a RuntimeException all fall back to
         * the ease curve.
         */
        fun createInterpolator(value: String?): Interpolator {
            if (null != value) {
                when (value) {
                    "linear" -> return PathInterpolatorCompat.create(0.0f, 0.0f, 1.0f, 1.0f)
                    "ease-in" -> return PathInterpolatorCompat.create(0.42f, 0.0f, 1.0f, 1.0f)
                    "ease-in-out" -> return PathInterpolatorCompat.create(0.42f, 0.0f, 0.58f, 1.0f)
                    "ease-out" -> return PathInterpolatorCompat.create(0.0f, 0.0f, 0.58f, 1.0f)
                    "ease" -> return PathInterpolatorCompat.create(0.25f, 0.1f, 0.25f, 1.0f)
                }

                // cubic-bezier Resolution
                try {
                    // The fields are cast to Number, so a field of another type throws a
                    // RuntimeException that is caught below, and the default curve is used.
                    val fields = SingleFunctionParser(value, BezierArgumentParser()).parse("cubic-bezier")
                    if (fields != null && fields.size == 4) {
                        return PathInterpolatorCompat.create((fields[0] as Number?)!!.toFloat(), (fields[1] as Number?)!!.toFloat(), (fields[2] as Number?)!!.toFloat(), (fields[3] as Number?)!!.toFloat())
                    }
                } catch (e: RuntimeException) {
                    // default failure
                }
            }
            // Uses the same control points as "ease" and serves as the default.
            return PathInterpolatorCompat.create(0.25f, 0.1f, 0.25f, 1.0f)
        }

        /**
         * Reads a CSS time as milliseconds: "250ms" gives 250 and "0.3s" gives 300. A missing key,
         * an empty string, a value with no unit or a number that cannot be parsed gives
         * defaultTime.
         */
        private fun parseTime(style: Map<String, Any?>, propertyName: String, defaultTime: Long): Long {
            if (!style.containsKey(propertyName))
                return defaultTime
            var value = style[propertyName].toString()
            if (TextUtils.isEmpty(value))
                return defaultTime

            var time = defaultTime
            when {
                value.endsWith("ms") -> {
                    value = value.replace("ms".toRegex(), "")
                    try {
                        time = value.toLong()
                    } catch (e: Exception) { // default failure
                    }
                }

                value.endsWith("s") -> {
                    value = value.replace("s".toRegex(), "")
                    try {
                        // Seconds are scaled to milliseconds and truncated, so "0.0005s" gives 0.
                        time = (value.toFloat() * 1000).toLong()
                    } catch (e: Exception) { // default failure
                    }
                }
            }

            // Negative times are clamped, so "-200ms" becomes 0.
            if (time < 0) time = 0
            return time
        }

        /**
         * Replaces the list with the known names found in the text; a null input leaves the list
         * as it is. "opacity|margin" gives opacity, marginTop, marginBottom, marginLeft,
         * marginRight and margin. Unknown names are dropped, and duplicates are kept.
         */
        private fun parseProperties(animation: StyleTransition, properties: String?) {
            if (null == properties) return
            animation.transitionProperties.clear()
            val props = StyleTransition.separatorPattern.split(properties)
            for (ps in props) {
                // Trims spaces and control characters, then passes the name through toCamelCase
                // before the lookup.
                val property = ps.trim { it <= ' ' }.toCamelCase()
                if (TextUtils.isEmpty(property)) continue
                if (layoutPropertyNames.contains(property) || visualPropertyNames.contains(property)) {
                    if (shorthandPropertyNames.contains(property)) {
                        for (child in edgeSuffixes) {
                            animation.transitionProperties.add(property + child)
                        }
                    }
                    animation.transitionProperties.add(property)
                }
            }
        }

        // only the latest scheduled version starts the property animation
        private fun applyIfCurrent(transition: StyleTransition, currentVersion: Int) {
            // The version check runs under the same lock that updateStyles holds while
            // incrementing, so if a newer update got in first, this run skips.
            synchronized(transition.version) {
                if (currentVersion == transition.version.get()) {
                    transition.runPropertyAnimation(currentVersion)
                }
            }
        }

        /**
         * Starts scheduling only if no newer update has taken a version, and then clears the
         * runnable reference.
         */
        private fun runDelayedUpdate(currentVersion: Int, animation: StyleTransition) {
            if (currentVersion == animation.version.get()) animation.scheduleTransition(currentVersion)
            animation.pendingRunnable = null
        }

        /**
         * Writes one shorthand edge value under its per-edge key. FlexEdge.ALL fills all four
         * keys; any other edge does nothing.
         */
        private fun putEdgeStyle(style: MutableMap<String, Any?>, property: String, edge: FlexEdge, value: String) {
            when (edge) {
                FlexEdge.TOP -> style[property + "Top"] = value
                FlexEdge.BOTTOM -> style[property + "Bottom"] = value
                FlexEdge.LEFT -> style[property + "Left"] = value
                FlexEdge.RIGHT -> style[property + "Right"] = value
                FlexEdge.ALL -> {
                    for (suffix in edgeSuffixes) style[property + suffix] = value
                }

                else -> {}
            }
        }

        /**
         * Body of startRunnable. It clears its own reference and does nothing for durations under
         * 1 ms. Otherwise it sends a transitionend event, with the element as target and current
         * target, but only when the component has that event registered.
         */
        private fun dispatchTransitionEnd(animation: StyleTransition) {
            animation.startRunnable = null
            // check if it dispatches
            if (animation.duration < FLOAT_TOLERANCE) return
            if (animation.element!!.component != null && animation.element!!.component!!.containsEvent("transitionend")) {
                val event = UniEvent("transitionend")
                event.target = animation.element
                event.currentTarget = animation.element
                animation.element!!.component!!.sendEvent("transitionend", event)
            }
        }
    }
}
