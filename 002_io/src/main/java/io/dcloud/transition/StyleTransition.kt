/*
 * Runs CSS-like transitions for one element by splitting incoming style changes into two kinds.
 * Layout properties are animated by a ValueAnimator that writes each frame into the flex node or
 * the component data; paint properties are animated by an ObjectAnimator on the host view. The
 * companion's create builds an instance from the element's transitionProperty, duration, delay and
 * timing styles, and applyStyleConfig updates those settings later. startTransition pulls the
 * transitioned keys out of the style map, bumps a generation counter, starts the layout animation
 * at once and posts the paint start, where a stale generation is dropped. Targets wait in
 * savedStyles until finishTransition writes them into the component style and posts transitionend.
 */
package io.dcloud.transition

import android.animation.Animator
import io.dcloud.animation.BorderLeftColorProperty
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.View
import android.view.animation.Interpolator
import androidx.collection.ArrayMap
import androidx.core.view.animation.PathInterpolatorCompat
import io.dcloud.animation.BorderBottomColorProperty
import io.dcloud.animation.TransformHelper
import io.dcloud.animation.toCamelCase
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.ui.component.BasicComponent
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.SingleFunctionParser
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uniapp.util.ViewUtils
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern

/**
 * Holds one element's transition settings together with the state of the current run; the style
 * maps and animators are declared further down, after onAnimationUpdate. Instances come from
 * create, which also sets element, and the methods that dereference element with !! rely on that.
 */
class StyleTransition {

    /**
     * Easing used by both animators; null leaves the platform default interpolator in place.
     * create and applyStyleConfig fill it from parseTimingFunction, which never returns null.
     */
    private var interpolator: Interpolator? = null
    /**
     * Duration and delay are in milliseconds as produced by readTimeValue, so they are never
     * negative. When both are zero startTransition does not animate at all, and a zero duration
     * also suppresses the transitionend event.
     */
    private var duration: Long = 0
    private var delay: Long = 0

    /**
     * True from the moment startTransition schedules a run until finishTransition, or the
     * zero-duration path in startTransition, clears it; it is read through isRunning.
     */
    private var running = false

    /**
     * Incremented once per startTransition call and also used as the lock around scheduling.
     * Posted tasks capture the value they were made with and do nothing if a newer call has
     * incremented it since. For example, two calls in one frame give gen 1 and then gen 2, and
     * only the task carrying 2 starts the paint animator.
     */
    private val generation = AtomicInteger(0)
    /**
     * Built and run synchronously inside startTransition and then reset to null, so it only holds
     * that one step.
     */
    private var startTask: Runnable? = null
    /**
     * Posted by finishTransition when a run ends. scheduleTransition creates it once and reuses it
     * across restarts until finishTransition posts it and clears the field.
     */
    private var endEventTask: Runnable? = null
    /**
     * The currently posted paint-animation start. scheduleTransition removes the previous one from
     * the view before posting a new one, and the zero-duration path removes it without replacing
     * it.
     */
    private var applyTask: Runnable? = null

    /**
     * The element being animated, set only by create; its component supplies the host view, the
     * current style map and the layout metrics.
     */
    private var element: UniElementImpl? = null
    /**
     * Camel-case names this transition covers, in the order they are iterated when values are
     * moved and animated. create, applyStyleConfig and collectProperties replace its contents, and
     * getTransitionProperties returns this same list rather than a copy.
     */
    val propertyNames: ArrayList<String> = ArrayList<String>(4)

    /**
     * Mutates the caller's map: margin and padding shorthands are rewritten in place into per-edge
     * keys. For example, margin "10 20" becomes marginTop and marginBottom "10" and marginLeft and
     * marginRight "20", and the margin key itself is removed. The shorthand is removed even when
     * its value is neither a number nor a string, in which case no edge key is written. The method
     * then reports whether any covered property is present.
     */
    fun containsTransitionProperty(styles: MutableMap<String, Any?>): Boolean {
        // expand shorthand values (margin, padding) into per-edge entries
        for (name in shorthandProperties) {
            if (styles.containsKey(name)) {
                parseEdgeValues(styles.remove(name), EdgeValueWriter(styles, name))
            }
        }
        // Returns at the first covered key it finds; the other keys in styles play no part in the
        // answer.
        var it: Iterator<String> = propertyNames.iterator()
        while (it.hasNext()) {
            if (styles.containsKey(it.next())) {
                return true
            }
        }
        return false
    }

    /**
     * Moves every covered key out of styles into layoutStyles or paintStyles and animates towards
     * those values; whatever stays in styles, percentage values included, is left for the caller.
     * With zero duration and zero delay it instead ends the animators, so a running one jumps to
     * its end values and its listener runs finishTransition. It then returns without touching
     * styles.
     */
    fun startTransition(styles: MutableMap<String, Any?>) {
        if (duration <= 0 && delay <= 0) {
            running = false

            applyTask?.let {
                getHostView()?.removeCallbacks(it)
                applyTask = null
            }

            styleAnimator?.let {
                it.end()
                styleAnimator = null
            }

            valueAnimator?.let {
                it.end()
                valueAnimator = null
            }
            return
        }
        // The lock serializes this block with startIfCurrent, so a posted start cannot interleave
        // with a new run incrementing the generation. Without a host view the block returns before
        // anything is moved, and styles keeps all its keys.
        synchronized(generation) {
            val view = getHostView() ?: return

            running = true

            // Each call claims a new generation, so any applyTask posted by an earlier call now
            // sees a stale value and does nothing.
            val gen = generation.incrementAndGet()

            for (name in propertyNames) {
                val hasLayout = layoutProperties.contains(name)
                val hasPaint = paintProperties.contains(name)

                // Targets left in pendingStyles by an earlier, unfinished run are carried into
                // this run first, so a property that is still mid-transition keeps its target even
                // when this call does not mention it. If styles also holds that key, the new value
                // overwrites the carried one below.
                if (pendingStyles.size > 0 && pendingStyles.containsKey(name)) {
                    try {
                        val value = pendingStyles.remove(name)
                        if (hasLayout) {
                            layoutStyles[name] = value
                        } else if (hasPaint) {
                            paintStyles[name] = value
                        }
                    } catch (e: Exception) {
                    }
                }

                // A failure while reading or moving one key is swallowed, so the remaining keys
                // are still moved.
                if (styles.containsKey(name)) {
                    try {
                        // percentage values are not transitioned
                        if ((styles[name].toString()).endsWith("%")) {
                            // The continue applies to the for loop, so the percentage value stays
                            // in styles and is not animated.
                            continue
                        }
                        var value = styles.remove(name)
                        if (hasLayout) {
                            layoutStyles[name] = value
                        } else if (hasPaint) {
                            paintStyles[name] = value
                        }
                    } catch (e: Exception) {
                    }
                }
            }

            // map is pendingStyles itself, not a copy. It now records every target of this run,
            // carried-over ones included, so a later call made before finishTransition can reclaim
            // them.
            val map = pendingStyles
            map.putAll(layoutStyles as Map<String, Any?>)
            map.putAll(paintStyles as Map<String, Any?>)

            // The task runs immediately on this thread while the generation lock is still held.
            // Only startTransition increments the counter, and only under this lock, so the
            // comparison always passes here.
            startTask  = Runnable {
                // only the latest generation may schedule the transition
                if (gen == generation.get()) {
                    scheduleTransition(gen)
                }
                startTask = null
            }
            startTask!!.run()
        }
    }

    /**
     * Prepares a run for generation gen. It commits leftover saved values, resets the end-event
     * and start tasks, posts the paint start and starts the layout animator directly, so layout
     * begins inside this call while paint waits for the host view's message queue.
     */
    private fun scheduleTransition(gen: Int) {
        val view = getHostView() ?: return
        //clear if exist
        if (savedStyles.size > 0) {
            for (name in propertyNames) {
                val isLayout = layoutProperties.contains(name)
                val isPaint = paintProperties.contains(name)
                if ((isLayout || isPaint) && !layoutStyles.containsKey(name) && !paintStyles.containsKey(name)) {
                    synchronized(savedStyles) {
                        if (savedStyles.containsKey(name)) {
                            val value = savedStyles.remove(name)
                            element!!.component!!.style.put(name, value!!)

                        }
                    }
                }
            }
        }

        endEventTask?.let {
            view.removeCallbacks(it)
        }
        // An existing end task is reused instead of replaced, and a new one is made only when none
        // exists and duration is positive. finishTransition posts it and clears the field, so each
        // finish posts at most one.
        if (endEventTask == null && duration > 0) {
            endEventTask = Runnable {
                endEventTask = null
                fireTransitionEnd()
            }
        }

        applyTask?.let {
            view.removeCallbacks(it)
        }

        // Captures gen so the posted start can tell whether a newer startTransition has run before
        // it executes.
        applyTask = Runnable {
            startIfCurrent(gen)
        }

        view.post(applyTask)
        animateLayout()
    }

    /**
     * Runs from the posted applyTask. It takes the generation lock so a concurrent startTransition
     * cannot bump the counter between the check and startAnimation.
     */
    private fun startIfCurrent(gen: Int) {
        synchronized(generation) {
            if (gen != generation.get()) {
                return
            }
            startAnimation(gen)
        }
    }

    /**
     * Cancels the previous paint animator, whose listener then skips finishTransition, and builds
     * one ObjectAnimator on the host view with a holder for each paint target. Each target is
     * moved from paintStyles into savedStyles before its holder is built, so finishTransition can
     * write it into the component style later.
     */
    private fun startAnimation(gen: Int) {
        //end old animator
        styleAnimator?.cancel()
        styleAnimator = null

        if (paintStyles.size == 0) {
            return
        }

        // Without a host view the paint targets, transform included, stay in paintStyles.
        val view = getHostView() ?: return
        val holderList = ArrayList<PropertyValuesHolder>(8)
        var name: String
        var value: Any?
        var transform = paintStyles.remove("transform") as String?

        if (transform != null) {
            // An empty transform target becomes an explicit identity list of scale, translate and
            // rotations, so clearing transform animates back to the untransformed state.
            if (transform.isEmpty()) {
                transform = "scale(1.0) translate(0,0) rotate(0deg) rotateX(0deg) rotateY(0deg)"
            }
            // parseTransform receives the component's current layout width and height as its
            // reference size, and createHolders turns the parsed list into holders for the same
            // animator.
            val localTransformList = TransformHelper.parseTransform(
                transform,
                element!!.component!!.layoutWidth,
                element!!.component!!.layoutHeight
            )
            holderList.addAll(TransformHelper.createHolders(localTransformList))
            // When the element has a transformOrigin style, the parsed origin is set as the host
            // view's pivot before the animator starts. Without that style the view keeps whatever
            // pivot it already has.
            if (element?.style?.getStyleMap()?.containsKey("transformOrigin") == true) {
                val transformOrigin = element?.style?.getStyleMap()?.get("transformOrigin") as String
                val origin = TransformHelper.parseOrigin(
                    transformOrigin,
                    element!!.component!!.layoutWidth,
                    element!!.component!!.layoutHeight,
                )
                if (element?.component != null && element!!.component!!.hasHostView()) {
                    if (origin != null) {
                        val hostView = element!!.component!!.hostView
                        hostView!!.pivotX = origin.first as Float
                        hostView.pivotY = origin.second as Float
                    }
                }
            }
            // The transform string, or the identity string when the target was empty, is saved
            // like the other targets so finishTransition writes it into the component style.
            synchronized(savedStyles) {
                this.savedStyles.put("transform", transform)

            }
        }
        // transform has already been removed from paintStyles, so the loop below passes over it;
        // the other paint targets are taken in propertyNames order.
        var iterator: Iterator<String> = propertyNames.iterator()
        while (iterator.hasNext()) {
            name = iterator.next()
            if (!paintProperties.contains(name)) {
                continue
            }
            if (!paintStyles.containsKey(name)) {
                continue
            }
            value = paintStyles.remove(name)!!
            synchronized(savedStyles) {
                savedStyles[name] = value
            }
            // Each color case starts from the component style's current color, falling back to 0
            // when it can't be read, but prefers the color the view is actually drawing. That is
            // the border drawable's value when one exists or, for backgroundColor only, a plain
            // ColorDrawable background. ArgbEvaluator then blends the two ints.
            when (name) {
                "backgroundColor" -> {
                    var backgroundColor: Int =
                        ResourceUtils.getColor(UniUtil.getString(element!!.component!!.style.get(
                            "backgroundColor"
                        ), null), 0)
                    val targetColor = ResourceUtils.getColor(UniUtil.getString(value, null), 0)
                    if (ViewUtils.getBorderDrawable(view) != null) {
                        backgroundColor =
                            ViewUtils.getBorderDrawable(view)!!.getColor()
                    } else if (view.background is ColorDrawable) {
                        backgroundColor = (view.background as ColorDrawable).getColor()
                    }
                    holderList.add(
                        PropertyValuesHolder.ofObject(
                            BackgroundColorProperty(), ArgbEvaluator(), backgroundColor,
                            targetColor
                        )
                    )
                }

                "opacity" -> {
                    // Opacity animates View.ALPHA from the view's current alpha; a target that
                    // can't be read as a float falls back to 1.
                    val alphaHolder = PropertyValuesHolder.ofFloat(
                        View.ALPHA, view.alpha,
                        UniUtil.getFloat(value, 1f)
                    )
                    holderList.add(alphaHolder)
                }

                "borderTopColor" -> {
                    var topColor: Int =
                            ResourceUtils.getColor(UniUtil.getString(element!!.component!!.style.get(
                                "borderTopColor"
                            ), null), 0)
                    val toTopColor = ResourceUtils.getColor(UniUtil.getString(value, null), 0)
                    // When a border drawable exists, the start color is that drawable's color for
                    // this edge rather than the styled value.
                    if (ViewUtils.getBorderDrawable(view) != null) {
                        topColor =
                            ViewUtils.getBorderDrawable(view)!!.getBorderColor(FlexNodeStyle.Edge.EDGE_TOP)
                    }
                    holderList.add(
                        PropertyValuesHolder.ofObject(
                            BorderTopColorProperty(),
                            ArgbEvaluator(),
                            topColor,
                            toTopColor
                        )
                    )
                }

                "borderBottomColor" -> {
                    var bottomColor: Int =
                        ResourceUtils.getColor(UniUtil.getString(element!!.component!!.style.get(
                            "borderBottomColor"
                        ), null), 0)
                    val toBottomColor = ResourceUtils.getColor(UniUtil.getString(value, null), 0)
                    if (ViewUtils.getBorderDrawable(view) != null) {
                        bottomColor =
                            ViewUtils.getBorderDrawable(view)!!.getBorderColor(FlexNodeStyle.Edge.EDGE_BOTTOM)
                    }
                    holderList.add(
                        PropertyValuesHolder.ofObject(
                            BorderBottomColorProperty(),
                            ArgbEvaluator(),
                            bottomColor,
                            toBottomColor
                        )
                    )
                }

                "borderLeftColor" -> {
                    var leftColor: Int =
                            ResourceUtils.getColor(UniUtil.getString(element!!.component!!.style.get(
                                "borderLeftColor"
                            ), null), 0)
                    val toLeftColor = ResourceUtils.getColor(UniUtil.getString(value, null), 0)
                    if (ViewUtils.getBorderDrawable(view) != null) {
                        leftColor =
                            ViewUtils.getBorderDrawable(view)!!.getBorderColor(FlexNodeStyle.Edge.EDGE_LEFT)
                    }
                    holderList.add(
                        PropertyValuesHolder.ofObject(
                            BorderLeftColorProperty(),
                            ArgbEvaluator(),
                            leftColor,
                            toLeftColor
                        )
                    )
                }

                "borderRightColor" -> {
                    var rightColor: Int =
                        ResourceUtils.getColor(UniUtil.getString(element!!.component!!.style.get(
                            "borderRightColor"
                        ), null), 0)
                    val toRightColor = ResourceUtils.getColor(UniUtil.getString(value, null), 0)
                    if (ViewUtils.getBorderDrawable(view) != null) {
                        rightColor =
                            ViewUtils.getBorderDrawable(view)!!.getBorderColor(FlexNodeStyle.Edge.EDGE_RIGHT)
                    }
                    holderList.add(
                        PropertyValuesHolder.ofObject(
                            BorderRightColorProperty(),
                            ArgbEvaluator(),
                            rightColor,
                            toRightColor
                        )
                    )
                }

                "borderColor" -> {
                    var color: Int =
                        ResourceUtils.getColor(UniUtil.getString(element!!.component!!.style.get(
                            "borderColor"
                        ), null), 0)
                    val toColor = ResourceUtils.getColor(UniUtil.getString(value, null), 0)
                    // borderColor takes its start from the drawable's EDGE_ALL color and animates
                    // through a single BorderColorProperty holder.
                    if (ViewUtils.getBorderDrawable(view) != null) {
                        color =
                            ViewUtils.getBorderDrawable(view)!!.getBorderColor(FlexNodeStyle.Edge.EDGE_ALL)
                    }
                    holderList.add(
                        PropertyValuesHolder.ofObject(
                            BorderColorProperty(),
                            ArgbEvaluator(),
                            color,
                            toColor
                        )
                    )
                }
            }
        }

        // startAnimation is reached only under the generation lock, after the same check in
        // startIfCurrent, so this clear always runs and drops any leftover paint targets.
        if (gen == generation.get()) {
            paintStyles.clear()
        }

        val arr = holderList.toTypedArray()
        styleAnimator = ObjectAnimator.ofPropertyValuesHolder(view, *arr)
        styleAnimator!!.duration = duration
        // startDelay is set only for a positive delay, whereas the layout animator always sets it.
        if (delay > 0) {
            styleAnimator!!.startDelay = delay
        }
        interpolator?.let {
            styleAnimator!!.interpolator = it
        }
        // cancel() is followed by onAnimationEnd, so this flag keeps a cancelled run, one replaced
        // by a newer run, from committing saved styles and posting transitionend.
        styleAnimator!!.addListener(object : AnimatorListenerAdapter() {
            private var cancelled = false

            override fun onAnimationCancel(animation: Animator) {
                super.onAnimationCancel(animation)
                cancelled = true
            }

            override fun onAnimationEnd(animation: Animator) {
                if (cancelled) {
                    return
                }
                super.onAnimationEnd(animation)
                finishTransition()
            }
        })
        styleAnimator!!.start()
    }

    /**
     * Null until create has set element, or while the component has no host view; startTransition
     * and scheduleTransition do nothing without it.
     */
    fun getHostView(): View? {
        return element?.component?.hostView
    }

    /**
     * Reflects only the flag, which turns false as soon as either animator finishes.
     */
    fun isRunning(): Boolean {
        return running
    }

    /**
     * Cancels only the paint animator, so its listener skips finishTransition; the layout animator
     * and savedStyles are left as they are.
     */
    fun cancelStyleAnimation() {
        styleAnimator?.cancel()
    }

    /**
     * Returns the live propertyNames list, so later calls to applyStyleConfig or collectProperties
     * change what callers see.
     */
    fun getTransitionProperties(): List<String> {
        return propertyNames
    }

    /**
     * Takes the transition settings out of target, stores each raw value in the component style
     * and re-derives the field from the stored value, so the component style keeps the declared
     * strings. A transitionTimingFunction key whose value is null stays in target, and the
     * interpolator is left unchanged. Keys absent from target leave their fields as they were.
     */
    fun applyStyleConfig(target: MutableMap<String, Any?>) {
        if (target.containsKey("transitionDelay")) {
            (element!!.component!!.style as MutableMap<String, Any?>).put(
                "transitionDelay", target.remove("transitionDelay")
            )
            // For example, "200ms" gives 200, "0.3s" gives 300, and a null or unitless value gives
            // 0.
            delay =
                readTimeValue(
                    element!!.component!!.style,
                    "transitionDelay",
                    0L,
                )
        }
        if (target.containsKey("transitionTimingFunction") && target["transitionTimingFunction"] != null) {
            (element!!.component!!.style as MutableMap<String, Any?>).put(
                "transitionTimingFunction",
                target.remove("transitionTimingFunction")
            )
            interpolator = parseTimingFunction(
                element!!.component!!.style.get("transitionTimingFunction")
                    .toString()
            )
        }
        if (target.containsKey("transitionDuration")) {
            (element!!.component!!.style as MutableMap<String, Any?>).put(
                "transitionDuration",
                target.remove("transitionDuration")
            )
            duration =
                readTimeValue(
                    element!!.component!!.style,
                    "transitionDuration",
                    0L,
                )
        }
        if (target.containsKey("transitionProperty")) {
            val temp = target.remove("transitionProperty") as String?
            (element!!.component!!.style as MutableMap<String, Any?>).put("transitionProperty", temp)
            // A blank value or "all" selects every layout and paint name, including the margin and
            // padding shorthands and their edges. "none" empties the list, after which
            // containsTransitionProperty returns false for any map.
            if (TextUtils.isEmpty(temp?.trim()) || temp == "all") {
                propertyNames.clear()
                propertyNames.addAll(layoutProperties)
                propertyNames.addAll(paintProperties)
            } else if (temp == "none") {
                propertyNames.clear()
            } else {
                // Any other string is split by collectProperties, which clears the list first and
                // keeps only known names.
                collectProperties(
                    this,
                    element!!.component!!.style.get("transitionProperty") as String?
                )
            }
        }
    }

    /**
     * Cancels the previous layout animator, whose listener then skips finishTransition. It moves
     * each layout target into savedStyles and starts one ValueAnimator over all of them, and it is
     * called from scheduleTransition right after the paint start is posted.
     */
    fun animateLayout() {
        valueAnimator?.let {
            it.cancel()
            valueAnimator = null
        }

        if (layoutStyles.size == 0) {
            return
        }

        val holders: ArrayList<PropertyValuesHolder> = ArrayList()

        // With no covered names the method returns before the clear below, so the layout targets
        // stay in layoutStyles.
        if (propertyNames.size == 0) {
            return
        }

        var name: String
        var value: Any
        var holder: PropertyValuesHolder

        var it = propertyNames.iterator()
        while (it.hasNext()) {
            name = it.next()
            if (!layoutProperties.contains(name)) {
                continue
            }
            if (!layoutStyles.containsKey(name)) {
                continue
            }
            value = layoutStyles.remove(name)!!

            synchronized(savedStyles) {
                savedStyles[name] = value
            }

            // createHolder reads the element's current value as the start, so an interrupted run
            // continues from the layout as it is now.
            holder = createHolder(name, value)

            if (TextUtils.isEmpty(holder.propertyName)) {
                continue
            }

            holders.add(holder)
        }
        layoutStyles.clear()

        if (holders.size <= 0) return
        startValueAnimator(holders.toTypedArray())
    }

    /**
     * Maps a layout key to a float holder that runs from the element's current value to the target
     * converted by value2px. For example, a width currently at 100 with a target of 240 runs from
     * 100f to value2px(240, NaN), and a target that can't be converted ends at NaN. The holder
     * name must equal the key, because onAnimationUpdate passes it to applyFlexValue to pick the
     * setter.
     */
    private fun createHolder(key: String, dstValue: Any): PropertyValuesHolder {
        var holder: PropertyValuesHolder? = null
        when (key) {
            "width" -> {
                holder = PropertyValuesHolder.ofFloat(
                    "width",
                    element!!.getLayoutWidth(),
                    UniUtil.value2px(dstValue, Float.NaN)
                )
            }

            "height" -> {
                holder = PropertyValuesHolder.ofFloat(
                    "height",
                    element!!.getLayoutHeight(),
                    UniUtil.value2px(dstValue, Float.NaN)
                )
            }

            "margin" -> {
                holder = PropertyValuesHolder.ofFloat(
                    "margin",
                    element!!.getMargin(FlexNodeStyle.Edge.EDGE_ALL),
                    UniUtil.value2px(dstValue, Float.NaN)
                )
            }

            "marginTop" -> {
                holder = PropertyValuesHolder.ofFloat(
                    "marginTop",
                    element!!.getMargin(FlexNodeStyle.Edge.EDGE_TOP),
                    UniUtil.value2px(dstValue, Float.NaN)
                )
            }

            "marginBottom" -> {
                holder = PropertyValuesHolder.ofFloat(
                    "marginBottom",
                    element!!.getMargin(FlexNodeStyle.Edge.EDGE_BOTTOM),
                    UniUtil.value2px(dstValue, Float.NaN)
                )
            }

            "marginLeft" -> {
                holder = PropertyValuesHolder.ofFloat(
                    "marginLeft",
                    element!!.getMargin(FlexNodeStyle.Edge.EDGE_LEFT),
                    UniUtil.value2px(dstValue, Float.NaN)
                )
            }

            "marginRight" -> {
                holder = PropertyValuesHolder.ofFloat(
                    "marginRight",
                    element!!.getMargin(FlexNodeStyle.Edge.EDGE_RIGHT),
                    UniUtil.value2px(dstValue, Float.NaN)
                )
            }

            "left" -> {
                holder = PropertyValuesHolder.ofFloat(
                    "left",
                    element!!.getPosition(FlexNodeStyle.Edge.EDGE_LEFT),
                    UniUtil.value2px(dstValue, Float.NaN)
                )
            }

            "right" -> {
                holder = PropertyValuesHolder.ofFloat(
                    "right",
                    element!!.getPosition(FlexNodeStyle.Edge.EDGE_RIGHT),
                    UniUtil.value2px(dstValue, Float.NaN)
                )
            }

            "top" -> {
                holder = PropertyValuesHolder.ofFloat(
                    "top",
                    element!!.getPosition(FlexNodeStyle.Edge.EDGE_TOP),
                    UniUtil.value2px(dstValue, Float.NaN)
                )
            }

            "bottom" -> {
                holder = PropertyValuesHolder.ofFloat(
                    "bottom",
                    element!!.getPosition(FlexNodeStyle.Edge.EDGE_BOTTOM),
                    UniUtil.value2px(dstValue, Float.NaN)
                )
            }

            "padding" -> {
                holder = PropertyValuesHolder.ofFloat(
                    "padding",
                    element!!.getPadding(FlexNodeStyle.Edge.EDGE_ALL),
                    UniUtil.value2px(dstValue, Float.NaN)
                )
            }

            "paddingLeft" -> {
                holder = PropertyValuesHolder.ofFloat(
                    "paddingLeft",
                    element!!.getPadding(FlexNodeStyle.Edge.EDGE_LEFT),
                    UniUtil.value2px(dstValue, Float.NaN)
                )
            }

            "paddingRight" -> {
                holder = PropertyValuesHolder.ofFloat(
                    "paddingRight",
                    element!!.getPadding(FlexNodeStyle.Edge.EDGE_RIGHT),
                    UniUtil.value2px(dstValue, Float.NaN)
                )
            }

            "paddingTop" -> {
                holder = PropertyValuesHolder.ofFloat(
                    "paddingTop",
                    element!!.getPadding(FlexNodeStyle.Edge.EDGE_TOP),
                    UniUtil.value2px(dstValue, Float.NaN)
                )
            }

            "paddingBottom" -> {
                holder = PropertyValuesHolder.ofFloat(
                    "paddingBottom",
                    element!!.getPadding(FlexNodeStyle.Edge.EDGE_BOTTOM),
                    UniUtil.value2px(dstValue, Float.NaN)
                )
            }
        }
        // Every name in layoutProperties has a branch above; any other key gets a constant 1f
        // holder, which applyFlexValue ignores.
        if (holder == null) {
            holder = PropertyValuesHolder.ofFloat(key, 1F, 1F)
        }
        return holder
    }

    /**
     * The animator has no target object. Its update listener pushes each frame's values into the
     * layout, and its end listener commits the saved styles when it ends without being cancelled,
     * just as the paint animator's does.
     */
    private fun startValueAnimator(holders: Array<PropertyValuesHolder>) {
        valueAnimator = ValueAnimator.ofPropertyValuesHolder(*holders)
        valueAnimator!!.addUpdateListener { animation ->
            onAnimationUpdate(animation)
        }

        valueAnimator!!.addListener(object : AnimatorListenerAdapter() {
            private var cancelled = false
            override fun onAnimationCancel(animation: Animator) {
                super.onAnimationCancel(animation)
                cancelled = true
            }

            override fun onAnimationEnd(animation: Animator) {
                if (cancelled) {
                    return
                }
                super.onAnimationEnd(animation)
                finishTransition()
            }
        })
        interpolator?.let {
            valueAnimator!!.interpolator = it
        }
        // Unlike the paint animator, the delay is always applied here, zero included.
        valueAnimator!!.startDelay = delay
        valueAnimator!!.duration = duration
        valueAnimator!!.start()
    }

    /**
     * Called on every frame. Each holder's current float goes to applyFlexValue under the holder's
     * name, and the cast holds because createHolder only builds float holders.
     */
    private fun onAnimationUpdate(animation: ValueAnimator) {
        val animatedValues = animation.values!!
        var holder: PropertyValuesHolder
        var propertyName: String?
        for (i in animatedValues.indices) {
            holder = animatedValues[i]
            propertyName = holder.propertyName
            if (element?.component != null) {
                applyFlexValue(
                    element!!.component as BasicComponent<*>,
                    propertyName,
                    animation.getAnimatedValue(propertyName) as Float,
                    element
                )
            }
        }
    }

    /**
     * Targets of the current run, split by kind; startTransition fills them and the animation code
     * drains them.
     */
    private val layoutStyles = ArrayMap<String, Any?>()
    private val paintStyles = ArrayMap<String, Any?>()
    /**
     * Targets of the latest run, kept until finishTransition so an overlapping startTransition can
     * pick them up again.
     */
    private val pendingStyles = ArrayMap<String, Any?>()
    /**
     * The layout animator and the paint animator; each one is cancelled before its replacement is
     * built.
     */
    private var valueAnimator: ValueAnimator? = null
    private var styleAnimator: ObjectAnimator? = null

    /**
     * Targets currently being animated, keyed by property, which finishTransition writes into the
     * component style. It has its own lock because the posted paint start, scheduleTransition,
     * animateLayout and the animator callbacks all touch it.
     */
    private val savedStyles = ArrayMap<String, Any?>()

    /**
     * Runs when either animator ends without being cancelled. The first to end posts the end
     * event, empties pendingStyles and writes every saved target into the component style,
     * including those of the other animator if it is still running. A later end finds savedStyles
     * empty and no task to post. The lock is this, not the generation lock.
     */
    private fun finishTransition() {
        synchronized(this) {
            running = false
            if (duration > 0) {
                val task = endEventTask
                val view = getHostView()
                if (task != null && view != null) {
                    view.post(task)
                }
                endEventTask = null
            }
            pendingStyles.clear()

            synchronized(savedStyles) {
                if (savedStyles.size > 0) {
                    // Only names still covered are written back, and the clear afterwards drops
                    // saved values for names that are no longer in propertyNames.
                    for (name in propertyNames) {
                        if (savedStyles.containsKey(name)) {
                            val value = savedStyles.remove(name)
                            element?.component?.style?.set(name, value)

                        }
                    }
                    savedStyles.clear()
                }
            }
        }
    }

    /**
     * duration is a Long compared with the smallest positive float, so this returns for any
     * duration of zero or below. The event is sent only when the component has a transitionend
     * listener.
     */
    private fun fireTransitionEnd() {
        if (duration < Float.MIN_VALUE) {
            return
        }
        if (element!!.component == null) {
            return
        }
        if (element!!.component!!.containsEvent("transitionend")) {
            val event = UniEvent("transitionend")
            event.target = element
            event.currentTarget = element
            element!!.component!!.sendEvent("transitionend", event)
        }
    }

    /**
     * Adapter passed to parseEdgeValues that writes each edge value into map under key plus the
     * edge suffix. For example, key padding with EDGE_TOP "4" sets paddingTop, and EDGE_ALL sets
     * all four suffixed keys; other edge kinds are ignored.
     */
    private class EdgeValueWriter(
        private val map: MutableMap<String, Any?>,
        private val key: String?
    ) : (FlexNodeStyle.Edge, String) -> Unit {
        fun putEdgeValues(pEdgeType: FlexNodeStyle.Edge, flexValue: String?) {
            when (pEdgeType) {
                FlexNodeStyle.Edge.EDGE_LEFT -> {
                    this.map.put(key + "Left", flexValue)
                }

                FlexNodeStyle.Edge.EDGE_RIGHT -> {
                    this.map.put(key + "Right", flexValue)
                }

                FlexNodeStyle.Edge.EDGE_TOP -> {
                    this.map.put(key + "Top", flexValue)
                }

                FlexNodeStyle.Edge.EDGE_BOTTOM -> {
                    this.map.put(key + "Bottom", flexValue)
                }

                FlexNodeStyle.Edge.EDGE_ALL -> {
                    for (suffix: String? in edgeSuffixes) {
                        map.put(key + suffix, flexValue)
                    }
                }

                else -> {
                }
            }
        }

        override fun invoke(edgeType: FlexNodeStyle.Edge, flexValue: String) {
            putEdgeValues(edgeType, flexValue)
        }
    }


    /**
     * Converts each argument of a cubic-bezier call to Float. A non-numeric or missing argument
     * throws, and parseTimingFunction catches that and falls back to the ease curve.
     */
    private class FloatParser : SingleFunctionParser.FlatMapper<Float> {
        override fun map(input: String?): Float {
            return input!!.toFloat()
        }
    }

    /**
     * Reports each edge of a shorthand through the callback. A Number goes to EDGE_ALL as its
     * toString. A String is split on single spaces, so repeated spaces produce empty tokens that
     * count: "10  20" yields three tokens, giving top 10, empty left and right, and bottom 20.
     * Tokens past four are ignored, and other types produce no calls.
     */
    fun parseEdgeValues(
        value: Any?,
        edges: (FlexNodeStyle.Edge, String) -> Unit
    ) {
        if (value is Number) {
            edges.invoke(FlexNodeStyle.Edge.EDGE_ALL, value.toString())
        } else if (value is String) {
            // CSS shorthand order: 1 = all, 2 = vertical/horizontal, 3 = top/horizontal/bottom, 4 = clockwise
            val values: Sequence<String> =
                value.trim().lowercase().splitToSequence(" ")
            if (1 == values.count()) {
                edges.invoke(FlexNodeStyle.Edge.EDGE_ALL, values.elementAt(0))
            } else if (2 == values.count()) {
                edges.invoke(FlexNodeStyle.Edge.EDGE_TOP, values.elementAt(0))
                edges.invoke(FlexNodeStyle.Edge.EDGE_BOTTOM, values.elementAt(0))
                edges.invoke(FlexNodeStyle.Edge.EDGE_LEFT, values.elementAt(1))
                edges.invoke(FlexNodeStyle.Edge.EDGE_RIGHT, values.elementAt(1))
            } else if (3 == values.count()) {
                edges.invoke(FlexNodeStyle.Edge.EDGE_TOP, values.elementAt(0))
                edges.invoke(FlexNodeStyle.Edge.EDGE_LEFT, values.elementAt(1))
                edges.invoke(FlexNodeStyle.Edge.EDGE_RIGHT, values.elementAt(1))
                edges.invoke(FlexNodeStyle.Edge.EDGE_BOTTOM, values.elementAt(2))
            } else if (4 <= values.count()) {
                edges.invoke(FlexNodeStyle.Edge.EDGE_TOP, values.elementAt(0))
                edges.invoke(FlexNodeStyle.Edge.EDGE_RIGHT, values.elementAt(1))
                edges.invoke(FlexNodeStyle.Edge.EDGE_BOTTOM, values.elementAt(2))
                edges.invoke(FlexNodeStyle.Edge.EDGE_LEFT, values.elementAt(3))
            }
        }
    }

    companion object {
        /**
         * Splits transitionProperty lists on | or ,; spaces around each name are trimmed
         * separately in collectProperties.
         */
        private val separatorPattern = Pattern.compile("\\||,")

        /**
         * Properties animated through the flex layout; each one has a branch in createHolder and
         * in applyFlexValue.
         */
        private val layoutProperties = HashSet<String>()
        /**
         * Properties animated on the host view by the paint animator, transform included.
         */
        private val paintProperties = HashSet<String>()
        /**
         * Shorthands expanded into edge keys, both in incoming styles and in transitionProperty
         * lists.
         */
        private val shorthandProperties = HashSet<String>()
        /**
         * Suffixes appended to a shorthand name; HashSet iteration order decides the order in
         * which edge names enter propertyNames.
         */
        private val edgeSuffixes = HashSet<String>()

        init {
            layoutProperties.add("width")
            layoutProperties.add("height")
            layoutProperties.add("margin")
            layoutProperties.add("marginTop")
            layoutProperties.add("marginBottom")
            layoutProperties.add("marginLeft")
            layoutProperties.add("marginRight")
            layoutProperties.add("left")
            layoutProperties.add("right")
            layoutProperties.add("top")
            layoutProperties.add("bottom")
            layoutProperties.add("padding")
            layoutProperties.add("paddingLeft")
            layoutProperties.add("paddingRight")
            layoutProperties.add("paddingTop")
            layoutProperties.add("paddingBottom")

            paintProperties.add("opacity")
            paintProperties.add("backgroundColor")
            paintProperties.add("borderColor")
            paintProperties.add("borderTopColor")
            paintProperties.add("borderBottomColor")
            paintProperties.add("borderLeftColor")
            paintProperties.add("borderRightColor")
            paintProperties.add("transform")

            shorthandProperties.add("margin")
            shorthandProperties.add("padding")

            edgeSuffixes.add("Top")
            edgeSuffixes.add("Bottom")
            edgeSuffixes.add("Left")
            edgeSuffixes.add("Right")
        }

        /**
         * Returns null when transitionProperty is "none" or names nothing known, so callers get an
         * instance only when there is something to animate. A missing or blank list means all. The
         * element is attached last, after the timing values have been read from style.
         */
        fun create(style: MutableMap<String, Any?>, mNode: UniElementImpl): StyleTransition? {
            var propertiesSerialized: String? = style["transitionProperty"] as String?
            if (TextUtils.isEmpty(propertiesSerialized?.trim())) {
                propertiesSerialized = "all"
            }
            if (propertiesSerialized == "none") {
                return null
            }
            val transition = StyleTransition()
            if (propertiesSerialized == "all") {
                transition.propertyNames.addAll(layoutProperties)
                transition.propertyNames.addAll(paintProperties)
            } else {
                this.collectProperties(transition, propertiesSerialized)
            }
            if (transition.propertyNames.isEmpty()) {
                return null
            }
            transition.duration = this.readTimeValue(style, "transitionDuration", 0)
            transition.delay = this.readTimeValue(style, "transitionDelay", 0)
            transition.interpolator =
                this.parseTimingFunction(style["transitionTimingFunction"] as String?)
            transition.element = mNode
            return transition
        }

        /**
         * Maps the CSS keywords to their standard cubic-bezier control points, and otherwise
         * parses a cubic-bezier function with exactly four values. Null, an unknown keyword, a
         * wrong argument count or a parse failure all fall back to the ease curve (0.25, 0.1,
         * 0.25, 1).
         */
        fun parseTimingFunction(timingFunction: String?): Interpolator {
            if (timingFunction != null) {
                when (timingFunction) {
                    "ease" -> return PathInterpolatorCompat.create(0.25F, 0.1F, 0.25F, 1.0F)

                    "linear" -> return PathInterpolatorCompat.create(0.0F, 0.0F, 1.0F, 1.0F)

                    "ease-in" -> return PathInterpolatorCompat.create(0.42F, 0.0F, 1.0F, 1.0F)

                    "ease-out" -> return PathInterpolatorCompat.create(0.0F, 0.0F, 0.58F, 1.0F)

                    "ease-in-out" -> return PathInterpolatorCompat.create(0.42F, 0.0F, 0.58F, 1.0F)
                }
                try {
                    val parser = SingleFunctionParser(timingFunction, FloatParser())
                    val data = parser.parse("cubic-bezier")
                    if (data != null && data.size == 4) {
                        return PathInterpolatorCompat.create(
                            data[0], data[1], data[2], data[3]
                        )
                    }
                } catch (e: RuntimeException) {
                }
            }
            return PathInterpolatorCompat.create(0.25F, 0.1F, 0.25F, 1.0F)
        }

        /**
         * Replaces transition's names with the known names found in serialized; a null input
         * leaves the list untouched. For example, "margin | opacity" yields the four margin edge
         * names, then margin, then opacity. Unknown names are skipped and duplicates are kept, and
         * a list made only of unknown names leaves it empty.
         */
        fun collectProperties(transition: StyleTransition, serialized: String?) {
            if (serialized == null) {
                return
            }
            transition.propertyNames.clear()
            val properties =
                separatorPattern.split(serialized)
            for (property: String in properties) {
                // trim leading and trailing characters up to and including ' '
                var start = 0
                var end = property.length - 1
                var trimmingStart = true
                while (start <= end) {
                    val charAt = property[if (trimmingStart) start else end]
                    val isNonStrippedChar = charAt <= ' '
                    if (trimmingStart) {
                        if (!isNonStrippedChar) {
                            trimmingStart = false
                        } else {
                            start++
                        }
                    } else if (!isNonStrippedChar) {
                        break
                    } else {
                        end--
                    }
                }
                // For an all-blank token start ends at end + 1, so the subsequence is empty and is
                // skipped below. Otherwise the trimmed text goes through toCamelCase and must then
                // match the camel-case names in the sets.
                val name: String =
                    property.subSequence(start, end + 1).toString().toCamelCase()
                if (TextUtils.isEmpty(name)) {
                    continue
                }
                if (!(layoutProperties.contains(name) || paintProperties.contains(name))) {
                    continue
                }
                // A shorthand also brings in its four edge names, because
                // containsTransitionProperty expands incoming shorthands into those keys.
                if (shorthandProperties.contains(name)) {
                    for (suffix: String? in edgeSuffixes) {
                        transition.propertyNames.add(name + suffix)
                    }
                }
                transition.propertyNames.add(name)
            }
        }

        /**
         * Reads a time in milliseconds from target[key]. A value ending in ms is parsed as a whole
         * number; one ending in s is read as seconds times 1000, so "0.25s" gives 250. The ms test
         * must come first because "ms" also ends with s. A missing key, a unitless number, a
         * failed parse such as "1.5ms" or a null (read as "null") gives defValue, and negative
         * results become 0.
         */
        fun readTimeValue(
            target: Map<String, Any?>,
            key: String,
            defValue: Long
        ): Long {
            var result = defValue
            if (!target.containsKey(key)) {
                return result
            }
            val `val` = target[key].toString()
            if (TextUtils.isEmpty(`val`)) {
                return result
            }
            if (`val`.endsWith("ms")) {
                try {
                    result =
                        `val`.replace("ms".toRegex(), "").toLong()
                } catch (e: Exception) {
                }
            } else if (`val`.endsWith("s")) {
                try {
                    result =
                        (`val`.replace("s".toRegex(), "").toFloat() * 1000).toLong()
                } catch (e: Exception) {
                }
            }
            if (result < 0) {
                result = 0
            }
            return result
        }

        /**
         * Applies one animated float, built by createHolder, to the element. It returns without
         * effect unless the component has a proxy, the component id and page id are both
         * non-empty, and node is non-null.
         */
        fun applyFlexValue(
            component: BasicComponent<*>?,
            property: String?,
            value: Float,
            node: UniElementImpl?
        ) {
            if (component == null || component.proxy == null) {
                return
            }
            if (node == null) {
                return
            }
            val id = component.id
            val viewId = component.proxy.pageId
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(viewId)) {
                return
            }
            // width and height go through componentData. Every other property is set on node's
            // flex node, and unknown names are ignored.
            when (property) {
                "width" -> {
                    component.componentData.setStyleWidth(value)
                }

                "height" -> {
                    component.componentData.setStyleHeight(value)
                }

                "margin" -> {
                    node.setMargin(
                        FlexNodeStyle.Edge.EDGE_ALL,
                        value
                    )
                }

                "marginTop" -> {
                    node.setMargin(
                        FlexNodeStyle.Edge.EDGE_TOP,
                        value
                    )
                }

                "marginBottom" -> {
                    node.setMargin(
                        FlexNodeStyle.Edge.EDGE_BOTTOM,
                        value
                    )
                }

                "marginLeft" -> {
                    node.setMargin(
                        FlexNodeStyle.Edge.EDGE_LEFT,
                        value
                    )
                }

                "marginRight" -> {
                    node.setMargin(
                        FlexNodeStyle.Edge.EDGE_RIGHT,
                        value
                    )
                }

                "left" -> {
                    node.setPosition(
                        FlexNodeStyle.Edge.EDGE_LEFT,
                        value
                    )
                }

                "right" -> {
                    node.setPosition(
                        FlexNodeStyle.Edge.EDGE_RIGHT,
                        value
                    )
                }

                "top" -> {
                    node.setPosition(
                        FlexNodeStyle.Edge.EDGE_TOP,
                        value
                    )
                }

                "bottom" -> {
                    node.setPosition(
                        FlexNodeStyle.Edge.EDGE_BOTTOM,
                        value
                    )
                }

                "padding" -> {
                    node.setPadding(
                        FlexNodeStyle.Edge.EDGE_ALL,
                        value
                    )
                }

                "paddingLeft" -> {
                    node.setPadding(
                        FlexNodeStyle.Edge.EDGE_LEFT,
                        value
                    )
                }

                "paddingRight" -> {
                    node.setPadding(
                        FlexNodeStyle.Edge.EDGE_RIGHT,
                        value
                    )
                }

                "paddingTop" -> {
                    node.setPadding(
                        FlexNodeStyle.Edge.EDGE_TOP,
                        value
                    )
                }

                "paddingBottom" -> {
                    node.setPadding(
                        FlexNodeStyle.Edge.EDGE_BOTTOM,
                        value
                    )
                }
            }
        }
    }
}
