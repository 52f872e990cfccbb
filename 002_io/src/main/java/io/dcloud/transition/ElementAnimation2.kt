/*
 * Runs keyframe animations on a UniElementImpl by turning the keyframes into one Android
 * ObjectAnimator on the element's host view. animate accepts two forms: an object that maps each
 * property to a value or an array of values, or an array of frame objects with optional offset and
 * easing. Both forms group values into one PropertyTrack per property, fill in missing offsets,
 * and turn each track into PropertyValuesHolders. Layout properties reach the element through the
 * update listener, while opacity, colours, transform and transformOrigin go through Property
 * objects on the view. Each track's final raw value waits in pendingStyles and is copied into
 * componentStyle only when the animator ends without a cancel.
 */
package io.dcloud.transition

import android.animation.Animator
import io.dcloud.animation.BorderLeftColorProperty
import android.animation.ArgbEvaluator
import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.util.Pair
import android.util.Property
import android.view.View
import android.view.animation.Interpolator

import androidx.core.view.animation.PathInterpolatorCompat

import io.dcloud.animation.BorderBottomColorProperty
import io.dcloud.animation.TransformHelper
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle.Edge
import io.dcloud.uniapp.runtime.UniAnimation
import io.dcloud.uniapp.runtime.UniAnimationPlaybackEvent
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.SingleFunctionParser
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.console
import io.dcloud.uts.toString_number_nullable

import kotlin.math.roundToInt

/**
 * Holds one animator at a time. animate replaces the animator field, and the playback methods act
 * on whatever it holds; they do nothing while it is null.
 */
class ElementAnimation2(private val mElement: UniElementImpl) : UniAnimation {

    override var id: String = ""

    /**
     * Called from the animator's cancel notification. The listener reads this field at call time,
     * so a callback assigned after animate still fires.
     */
    private var cancelCallback: ((event: UniAnimationPlaybackEvent) -> Unit)? = null

    override var oncancel: ((event: UniAnimationPlaybackEvent) -> Unit)?
        get() {
            return cancelCallback
        }
        set(value) {
            cancelCallback = value
        }

    /**
     * Called only when the animator ends without an earlier cancel, after pendingStyles have been
     * written to componentStyle.
     */
    private var finishCallback: ((event: UniAnimationPlaybackEvent) -> Unit)? = null

    override var onfinish: ((event: UniAnimationPlaybackEvent) -> Unit)?
        get() {
            return finishCallback
        }
        set(value) {
            finishCallback = value
        }

    override var playState: String
        get() {
            // A started animator reports paused or running. Otherwise finished applies after a
            // normal end, and idle in every other case.
            if (animator?.isPaused == true) {
                return "paused"
            }
            if (animator?.isStarted == true) {
                return "running"
            }
            if (finished) {
                return "finished"
            }
            return "idle"
        }
        set(value) {
        }

    /**
     * Maps a CSS property name to the raw value of its track's last keyframe. buildKeyframes and
     * buildOriginHolders fill it, and it is copied into componentStyle on an uncancelled end, so
     * the stored style matches what the animation left on screen. Transform tracks add nothing
     * here.
     */
    private val pendingStyles = java.util.HashMap<String, Any>()


    /**
     * Set by animate only when at least one holder was built. Its target is the component's host
     * view.
     */
    var animator: ValueAnimator? = null
    /**
     * Set by an uncancelled end and read by playState. play resets it.
     */
    private var finished: Boolean = false
    /**
     * Set by the cancel notification. Android sends an end notification right after a cancel, and
     * this flag keeps that end from committing styles or firing onfinish.
     */
    private var cancelled: Boolean = false

    /**
     * Rewinds to the start before cancelling, so the target is left at its first-frame values. The
     * cancel notification that follows marks the run as cancelled.
     */
    override fun cancel() {
        animator?.setCurrentPlayTime(0); // 动画回到初始帧
        animator?.cancel()
    }

    /**
     * end() jumps to the final values and triggers the end notification, so pendingStyles are
     * written and onfinish fires unless a cancel came first.
     */
    override fun finish() { // 动画结束
        animator?.end()
    }

    /**
     * playState then reports paused. play resumes the animator when its current play time is
     * positive.
     */
    override fun pause() { // 暂停动画
        animator?.pause();
    }

    /**
     * Clears both flags so a replay can finish again. A play time of zero is treated as not yet
     * advanced and starts from the beginning; a positive play time is treated as paused partway
     * and resumes.
     */
    override fun play() { // 运行动画
        finished = false
        cancelled = false
        if (animator != null) {
            if (animator!!.currentPlayTime == 0L) {
                animator!!.start()
            } else if (animator!!.currentPlayTime > 0L) {
                animator!!.resume()
            }
        }
    }

    /**
     * Must run after the animator is built and before it starts. The update listener pushes layout
     * values to the element, and the end and cancel listeners keep the flags and callbacks in
     * step.
     */
    private fun attachListeners() {
        animator!!.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            // Android also calls this right after onAnimationCancel, so the cancelled check stops
            // a cancelled run from committing styles or reporting finish.
            override fun onAnimationEnd(animation: Animator) {
                if (cancelled) {
                    return
                }
                // 动画完成后将最终样式写回组件样式
                mElement.componentStyle.putAll(pendingStyles)

                finished = true
                finishCallback?.let { it(UniAnimationPlaybackEvent("finish")) }
            }

            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
                cancelCallback?.let { it(UniAnimationPlaybackEvent("cancel")) }
            }

            override fun onAnimationRepeat(animation: Animator) {}
        })
        animator!!.addPauseListener(object : Animator.AnimatorPauseListener {
            override fun onAnimationPause(animation: Animator) {}
            override fun onAnimationResume(animation: Animator) {}
        })
        animator!!.addUpdateListener { animator ->
            applyUpdate(animator)
        }
    }

    /**
     * Layout properties are animated by name rather than through a View Property. Each frame
     * therefore reads every holder's current value by name and pushes it into the element's
     * flexbox style. Other names, such as those of the opacity, colour, transform and pivot
     * holders, are ignored here because their Property objects apply them. Nothing is applied once
     * the element is destroyed.
     */
    private fun applyUpdate(animator: ValueAnimator) {
        if (mElement.isDestroy) {
            return
        }
        val values = animator.values
        for (holder in values) {
            val propertyName = holder.propertyName
            val animatedValue = animator.getAnimatedValue(propertyName)
            // These names always arrive as Float, because buildKeyframes builds Float keyframes
            // for every non-colour track.
            when (propertyName) {
                "left" -> mElement.setPosition(Edge.EDGE_LEFT, animatedValue as Float)
                "top" -> mElement.setPosition(Edge.EDGE_TOP, animatedValue as Float)
                "right" -> mElement.setPosition(Edge.EDGE_RIGHT, animatedValue as Float)
                "bottom" -> mElement.setPosition(Edge.EDGE_BOTTOM, animatedValue as Float)
                "width" -> mElement.setStyleWidth(animatedValue as Float)
                "height" -> mElement.setStyleHeight(animatedValue as Float)
                "margin" -> mElement.setMargin(Edge.EDGE_ALL, animatedValue as Float)
                "marginLeft" -> mElement.setMargin(Edge.EDGE_LEFT, animatedValue as Float)
                "marginRight" -> mElement.setMargin(Edge.EDGE_RIGHT, animatedValue as Float)
                "marginTop" -> mElement.setMargin(Edge.EDGE_TOP, animatedValue as Float)
                "marginBottom" -> mElement.setMargin(Edge.EDGE_BOTTOM, animatedValue as Float)
                "padding" -> mElement.setPadding(Edge.EDGE_ALL, animatedValue as Float)
                "paddingLeft" -> mElement.setPadding(Edge.EDGE_LEFT, animatedValue as Float)
                "paddingRight" -> mElement.setPadding(Edge.EDGE_RIGHT, animatedValue as Float)
                "paddingTop" -> mElement.setPadding(Edge.EDGE_TOP, animatedValue as Float)
                "paddingBottom" -> mElement.setPadding(Edge.EDGE_BOTTOM, animatedValue as Float)
            }
        }
    }

    /**
     * Object form: each key is a property. An array value gives one keyframe per element, any
     * other value gives a single keyframe, and null is skipped. Offsets stay NaN for
     * normalizeKeyframes to spread later, so { width: [0, 50, 100] } gets offsets 0, 0.5 and 1.
     */
    private fun parseObjectKeyframes(json: UTSJSONObject): List<PropertyValuesHolder> {
        val tracks = HashMap<String, PropertyTrack>()
        for (key in json) {
            val property = key as String
            val `val` = json[key]
            if (`val` == null) continue
            if (`val` is UTSArray<*>) {
                val kv = `val`
                for (i in kv.indices) {
                    // Looked up on each pass so all of an array's values land in one track, which
                    // is registered after its first keyframe is added.
                    val track = if (!tracks.containsKey(property)) PropertyTrack() else tracks[property]!!
                    track.property = property
                    val keyframes = track.keyframes
                    val keyframeValue = KeyframeValue()
                    keyframeValue.property = property
                    keyframeValue.setValue(kv[i])
                    addKeyframe(keyframes, keyframeValue)
                    if (!tracks.containsKey(property)) {
                        tracks[property] = track
                    }
                }
            } else {
                val track = if (!tracks.containsKey(property)) PropertyTrack() else tracks[property]!!
                track.property = property
                val keyframes = track.keyframes
                val holder = KeyframeValue()
                holder.property = property
                holder.setValue(json[key])
                addKeyframe(keyframes, holder)
                if (!tracks.containsKey(property)) {
                    tracks[property] = track
                }
            }
        }
        return buildHolders(tracks)
    }

    /**
     * One track can yield several holders: transform splits into one holder per view property, and
     * transformOrigin into pivot X and pivot Y. Tracks with an unsupported property yield nothing,
     * so unknown keys are dropped without error. Holder order follows the HashMap, not the input
     * order.
     */
    private fun buildHolders(tracks: HashMap<String, PropertyTrack>): List<PropertyValuesHolder> {
        val results = ArrayList<PropertyValuesHolder>(0)
        for (track in tracks.values) {
            if ("transform" == track.property) {
                results.addAll(buildTransformHolders(track))
            } else if ("transformOrigin" == track.property) {
                val holders = buildOriginHolders(track)
                if (holders != null) {
                    results.addAll(holders)
                }
            } else {
                val holder = buildHolder(track)
                if (holder != null) {
                    results.add(holder)
                }
            }
        }
        return results
    }

    /**
     * Layout names keep their string name so applyUpdate can route them. Opacity targets
     * View.ALPHA directly, and colours use a custom Property with an ARGB evaluator. Returns null
     * for any other property or for an empty track.
     */
    private fun buildHolder(track: PropertyTrack): PropertyValuesHolder? {
        when (track.property) {
            "left",
            "top",
            "right",
            "bottom",
            "width",
            "height",
            "margin",
            "marginLeft",
            "marginRight",
            "marginTop",
            "marginBottom",
            "padding",
            "paddingLeft",
            "paddingRight",
            "paddingTop",
            "paddingBottom"
                -> {
                val keyframes = buildKeyframes(track)
                if (keyframes.size > 0) {
                    return PropertyValuesHolder.ofKeyframe(track.property, *keyframes.toTypedArray())
                }
            }

            "opacity" -> {
                val keyframes = buildKeyframes(track)
                if (keyframes.size > 0) {
                    return PropertyValuesHolder.ofKeyframe(View.ALPHA, *keyframes.toTypedArray())
                }
            }

            "backgroundColor" -> return buildColorHolder(BackgroundColorProperty(), track)
            "borderColor" -> return buildColorHolder(BorderColorProperty(), track)
            "borderLeftColor" -> return buildColorHolder(BorderLeftColorProperty(), track)
            "borderTopColor" -> return buildColorHolder(BorderTopColorProperty(), track)
            "borderRightColor" -> return buildColorHolder(BorderRightColorProperty(), track)
            "borderBottomColor" -> return buildColorHolder(BorderBottomColorProperty(), track)
            else -> {}
        }
        return null
    }


    /**
     * Builds parallel pivot X and pivot Y keyframe lists in pixels. Missing ends at offsets 0 and
     * 1 are filled with "center center". A value-less placeholder in front, inserted by
     * normalizeKeyframes, starts from the view's current pivot, or from the centre of the layout
     * box when there is no view. An origin that TransformHelper cannot parse also falls back to
     * the centre. Returns null for an empty track.
     */
    private fun buildOriginHolders(track: PropertyTrack): List<PropertyValuesHolder>? {
        val xKeyframes = ArrayList<Keyframe>()
        val yKeyframes = ArrayList<Keyframe>()
        if (track.keyframes.size <= 0) return null
        // Offsets must be known before deciding whether either end needs padding.
        track.normalizeKeyframes()
        val property = track.keyframes as ArrayList<KeyframeValue>
        if (property.size > 0) {
            val placeholder = PlaceholderKeyframe()
            placeholder.property = track.property
            if (property[0].offset > 0) {
                placeholder.setValue("center center")
                placeholder.offset = 0f
                property.add(0, placeholder)
            }
            val count = property[property.size - 1].offset;
            if (1f > count) {
                placeholder.setValue("center center")
                placeholder.offset = 1f
                property.add(placeholder)
            }
        }
        // The layout size is rounded to Int for parseOrigin and also gives the centre fallback.
        // For example, 101.6 by 50 becomes 102 by 50, with centre (51, 25).
        val width = mElement.getLayoutWidth().roundToInt()
        val height = mElement.getLayoutHeight().roundToInt()
        val center =
            if (property[0] is PlaceholderKeyframe && property[0].resolvedValue == null) {
                Pair(
                    mElement.component?.hostView?.pivotX ?: width / 2f,
                    mElement.component?.hostView?.pivotY ?: height / 2f
                )
            } else {
                TransformHelper.parseOrigin(
                    property[0].resolvedValue.toString_number_nullable(),
                    width,
                    height
                ) ?: Pair(
                    width / 2f,
                    height / 2f
                )
            }

        // Both pivot lists start at offset 0 from the same point, using the first frame's easing.
        val keyframeX = Keyframe.ofFloat(0f, center.first)
        keyframeX.interpolator = createInterpolator(property[0].easing)
        xKeyframes.add(keyframeX)

        val keyframeY = Keyframe.ofFloat(0f, center.second)
        keyframeY.interpolator = createInterpolator(property[0].easing)
        yKeyframes.add(keyframeY)

        for (i in 1 until property.size) {
            val `val` = property[i]
            val center =
                TransformHelper.parseOrigin(
                    `val`.resolvedValue.toString_number_nullable(),
                    width,
                    height
                ) ?: Pair(
                    width / 2f,
                    height / 2f
                )
            val xFrame = Keyframe.ofFloat(`val`.offset, center.first)
            xFrame.interpolator = createInterpolator(`val`.easing)
            xKeyframes.add(xFrame)
            val yFrame = Keyframe.ofFloat(`val`.offset, center.second)
            yFrame.interpolator = createInterpolator(`val`.easing)
            yKeyframes.add(yFrame)
        }

        // The final raw origin string is what componentStyle receives on finish.
        pendingStyles.put(track.property, property[property.size - 1].rawValue!!)
        return arrayListOf(
            PropertyValuesHolder.ofKeyframe(PivotXProperty(), *xKeyframes.toTypedArray()),
            PropertyValuesHolder.ofKeyframe(PivotYProperty(), *yKeyframes.toTypedArray())
        )
    }

    /**
     * Splits transform strings into one keyframe list per View Property. Each keyframe starts from
     * TransformHelper.defaultValues and overlays what parseTransform reads from its string. Every
     * key therefore gets a value at every offset, even when the string names only a rotation.
     * Missing ends at offsets 0 and 1 take the view's current values.
     */
    private fun buildTransformHolders(track: PropertyTrack): List<PropertyValuesHolder> {
        val tracks = HashMap<Property<*, *>, ArrayList<Keyframe>>()
        // Throws on offsets outside [0, 1] or decreasing offsets; animate turns that into false.
        track.normalizeKeyframes()
        val keyframes = track.keyframes as ArrayList<KeyframeValue>
        for (k in 0 until track.keyframes.size) {
            val keyframe = track.keyframes[k] as KeyframeValue
            val properties =
                HashMap<Property<*, *>, Any>()
            properties.putAll(TransformHelper.defaultValues)
            properties.putAll(
                TransformHelper.parseTransform(keyframe.resolvedValue.toString_number_nullable(), 0, 0)
            )
            for ((key, v) in properties) {
                val arrayList = tracks.getOrPut(key) { ArrayList() }
                var frame: Keyframe?
                if (keyframe is PlaceholderKeyframe && keyframe.resolvedValue == null) {
                    frame = createKeyframe(keyframe.offset, key)
                } else {
                    frame = Keyframe.ofFloat(keyframe.offset, (v as Number).toFloat())
                }
                if (frame != null) {
                    frame.interpolator = createInterpolator(keyframe.easing)
                    arrayList.add(frame)
                }
            }
        }

        // Padding frames read the live view value, so the animation starts or ends where the view
        // currently stands. Properties that createKeyframe does not handle get no padding frame.
        if (keyframes[0].offset != 0f) {
            for (key in tracks.keys) {
                val keyframe = createKeyframe(0f, key)
                if (keyframe != null) {
                    val arrayList = tracks[key]
                    arrayList!!.add(0, keyframe)
                }
            }
        }

        if (keyframes[keyframes.size - 1].offset != 1f) {
            for (key in tracks.keys) {
                val keyframe = createKeyframe(1f, key)
                if (keyframe != null) {
                    val arrayList = tracks[key]
                    arrayList!!.add(keyframe)
                }
            }
        }

        val holders = ArrayList<PropertyValuesHolder>()
        for (entry in tracks.entries) {
            val key = entry.key
            val arrayList = entry.value
            holders.add(PropertyValuesHolder.ofKeyframe(key, *arrayList.toTypedArray<Keyframe>()))
        }
        return holders
    }

    /**
     * Reads the host view's current rotation, scale or translation. NaN becomes 0, or 1 for scale,
     * which is the identity. Returns null when there is no host view or for any other property,
     * and callers then skip the frame.
     */
    private fun createKeyframe(offset: Float, property: Property<*, *>): Keyframe? {
        val hostView = mElement.component?.hostView ?: return null
        if (property == View.ROTATION) {
            return Keyframe.ofFloat(offset, nanToDefault(hostView.rotation))
        }
        if (property == View.ROTATION_X) {
            return Keyframe.ofFloat(offset, nanToDefault(hostView.rotationX))
        }
        if (property == View.ROTATION_Y) {
            return Keyframe.ofFloat(
                offset,
                nanToDefault(hostView.rotationY)
            )
        }
        if (property == View.SCALE_X) {
            return Keyframe.ofFloat(
                offset,
                nanToDefault(hostView.scaleX, 1f)
            )
        }
        if (property == View.SCALE_Y) {
            return Keyframe.ofFloat(
                offset,
                nanToDefault(hostView.scaleY, 1f)
            )
        }
        if (property == View.TRANSLATION_X) {
            return Keyframe.ofFloat(
                offset,
                nanToDefault(hostView.translationX)
            )
        }
        if (property == View.TRANSLATION_Y) {
            return Keyframe.ofFloat(
                offset,
                nanToDefault(hostView.translationY)
            )
        }
        if (property == View.TRANSLATION_Z) {
            return Keyframe.ofFloat(offset, nanToDefault(hostView.translationZ))
        }
        return null
    }

    private fun nanToDefault(value: Float, defaultValue: Float = 0f): Float {
        var result = value
        if (result.isNaN()) {
            result = defaultValue
        }
        return result
    }

    /**
     * setKeyframes replaces the holder's values with the track's Int ARGB keyframes, which
     * ArgbEvaluator blends channel by channel. Returns null for an empty track.
     */
    private fun buildColorHolder(
        property: Property<*, *>,
        track: PropertyTrack
    ): PropertyValuesHolder? {
        val keyframes = buildKeyframes(track, true)
        if (keyframes.size > 0) {
            val holder: PropertyValuesHolder =
                PropertyValuesHolder.ofObject(property, ArgbEvaluator(), 0, 0, 0)
            holder.setKeyframes(*keyframes.toTypedArray())
            return holder
        }
        return null
    }

    /**
     * Turns a normalized track into Android keyframes: Int for colours, Float otherwise. Missing
     * ends at offsets 0 and 1 are padded with the element's current computed value, so { width:
     * 200 } alone animates from the present width to 200. The last raw value is recorded in
     * pendingStyles. An empty track gives an empty list.
     */
    private fun buildKeyframes(
        track: PropertyTrack,
        isColor: Boolean = false
    ): ArrayList<Keyframe> {
        val keyframes = ArrayList<Keyframe>()
        if (track.keyframes.size <= 0) return keyframes
        track.normalizeKeyframes()
        val property = track.keyframes as ArrayList<KeyframeValue>
        if (property.size > 0) {
            val placeholder = PlaceholderKeyframe()
            placeholder.property = track.property
            // The computed value is set on a PlaceholderKeyframe, which keeps a Number as it is
            // rather than passing it through value2px.
            val computedStyle = getComputedStyle(track.property)
            placeholder.setValue(computedStyle)
            if (property[0].offset > 0) {
                placeholder.offset = 0f
                property.add(0, placeholder)
            }

            if (property[property.size - 1].offset < 1) {
                placeholder.offset = 1f
                property.add(placeholder)
            }
        }
        // A placeholder inserted by normalizeKeyframes has no value yet, so it also takes the
        // computed style.
        if ((property[0] is PlaceholderKeyframe) && property[0].resolvedValue == null) {
            property[0].setValue(getComputedStyle(track.property))
        }
        var firstFrame: Keyframe?
        if (isColor) {
            // Colour values are ARGB ints, read here as any Number.
            firstFrame = Keyframe.ofInt(
                0f,
                ((property[0].resolvedValue) as Number).toInt()
            ) // For color, use ofInt
        } else {
            firstFrame = Keyframe.ofFloat(0f, property[0].resolvedValue as Float)
        }
        firstFrame.interpolator = createInterpolator(property[0].easing)
        keyframes.add(firstFrame)

        // Later frames keep their normalized offsets, which never decrease.
        for (i in 1 until property.size) {
            val `val` = property[i]
            var nextFrame: Keyframe
            if (isColor) {
                nextFrame = Keyframe.ofInt(
                    `val`.offset,
                    (`val`.resolvedValue as Number).toInt()
                ) // For color, use ofInt
            } else {
                nextFrame =
                    Keyframe.ofFloat(`val`.offset, (`val`.resolvedValue as Number).toFloat())
            }
            nextFrame.interpolator = createInterpolator(`val`.easing)
            keyframes.add(nextFrame)
        }
        // The last raw value, such as a length or a colour string, reaches componentStyle only
        // when the animation ends without a cancel.
        pendingStyles.put(track.property, property[property.size - 1].rawValue!!)
        return keyframes
    }

    /**
     * Supplies the current value used to pad a layout, opacity or colour track. Layout numbers
     * come from the element. Colours come as strings from componentStyle, defaulting to "black"
     * for borders and "transparent" for the background. Opacity is the view's alpha, or 1 with no
     * view. Anything else is 0.
     */
    fun getComputedStyle(cssStyle: String): Any {
        when (cssStyle) {
            "left" -> {
                return mElement.getPosition(Edge.EDGE_LEFT);
            }

            "top" -> {
                return mElement.getPosition(Edge.EDGE_TOP);
            }

            "right" -> {
                return mElement.getPosition(Edge.EDGE_RIGHT);
            }

            "bottom" -> {
                return mElement.getPosition(Edge.EDGE_BOTTOM);
            }

            "width" -> {
                return mElement.getLayoutWidth();
            }

            "height" -> {
                return mElement.getLayoutHeight();
            }

            "margin" -> {
                return mElement.getMargin(Edge.EDGE_ALL);
            }

            "marginLeft" -> {
                return mElement.getMargin(Edge.EDGE_LEFT);
            }

            "marginRight" -> {
                return mElement.getMargin(Edge.EDGE_RIGHT);
            }

            "marginTop" -> {
                return mElement.getMargin(Edge.EDGE_TOP);
            }

            "marginBottom" -> {
                return mElement.getMargin(Edge.EDGE_BOTTOM);
            }

            "padding" -> {
                return mElement.getPadding(Edge.EDGE_ALL);
            }

            "paddingLeft" -> {
                return mElement.getPadding(Edge.EDGE_LEFT);
            }

            "paddingRight" -> {
                return mElement.getPadding(Edge.EDGE_RIGHT);
            }

            "paddingTop" -> {
                return mElement.getPadding(Edge.EDGE_TOP);
            }

            "paddingBottom" -> {
                return mElement.getPadding(Edge.EDGE_BOTTOM);
            }
            // 颜色
            "borderColor" -> {
                return UniUtil.getString(mElement.componentStyle["borderColor"], "black")!!;
            }

            "borderLeftColor" -> {
                return UniUtil.getString(mElement.componentStyle["borderLeftColor"], "black")!!;
            }

            "borderTopColor" -> {
                return UniUtil.getString(mElement.componentStyle["borderTopColor"], "black")!!;
            }

            "borderRightColor" -> {
                return UniUtil.getString(mElement.componentStyle["borderRightColor"], "black")!!;
            }

            "borderBottomColor" -> {
                return UniUtil.getString(mElement.componentStyle["borderBottomColor"], "black")!!;
            }

            "backgroundColor" -> {
                return UniUtil.getString(
                    mElement.componentStyle["backgroundColor"],
                    "transparent"
                )!!;
            }

            "opacity" -> {
                val hostView = mElement.component?.hostView
                return hostView?.alpha ?: 1.0f
            }

            else -> {
                return 0f
            }
        }
    }


    /**
     * Appends the value even when its offset is outside [0, 1]. The Boolean only reports whether
     * the offset is inside that range, and a NaN offset reports false. normalizeKeyframes is where
     * out-of-range offsets throw.
     */
    private fun addKeyframe(keyframes: ArrayList<KeyframeValue>, holder: KeyframeValue): Boolean {
        keyframes.add(holder)
        return 0f <= holder.offset && holder.offset <= 1f
    }

    /**
     * Only keys present in options change the animator; the rest keep the ValueAnimator defaults.
     */
    private fun applyOptions(options: UTSJSONObject, animator: ValueAnimator) {
        if (options.hasOwnProperty("duration")) {
            animator.setDuration(toMillis(options["duration"]))
        }
        if (options.hasOwnProperty("delay")) {
            animator.setStartDelay(toMillis(options["delay"]))
        }
        if (options.hasOwnProperty("iterations")) {
            // Infinity maps to ObjectAnimator.INFINITE. Any other number is truncated to an Int,
            // less one, since Android counts only the extra repeats.
            val repeatCount =
                options["iterations"].toString_number_nullable().toDouble()
            // For example, iterations 3 gives repeatCount 2, while 1 and 0.5 both give 0, a single
            // pass.
            if (repeatCount == UTSNumber.POSITIVE_INFINITY) {
                animator.setRepeatCount(ObjectAnimator.INFINITE)
            } else {
                animator.setRepeatCount((repeatCount.toInt() - 1).coerceAtLeast(0))
            }
        }
        if (options.hasOwnProperty("direction")) {
            val direction = options["direction"]
            if (direction == "normal") {
                animator.setRepeatMode(ObjectAnimator.RESTART)
            } else if (direction == "reverse") {
                // Reverse keeps RESTART mode and inverts time instead: the curve is sampled at 1 -
                // t. With a linear easing, t = 0.25 gives 0.75, so the animation runs from the
                // last keyframe to the first.
                val forward: TimeInterpolator = if (options.hasOwnProperty("easing")) createInterpolator(
                    options["easing"].toString_number_nullable()
                ) else animator.interpolator
                animator.setInterpolator(TimeInterpolator { forward.getInterpolation(1f - it) })
            } else if (direction == "alternate") {
                animator.setRepeatMode(ObjectAnimator.REVERSE)
            }
        }
        // Skipped for reverse so the inverted interpolator set above is not overwritten.
        if (options.hasOwnProperty("easing") && options["direction"] != "reverse") {
            animator.setInterpolator(
                createInterpolator(
                    options["easing"].toString_number_nullable()
                )
            )
        }
    }

    /**
     * A Long passes through, and null gives 0. Anything else is parsed from its text, so an Int
     * 300 works, but text that is not an integer throws NumberFormatException, which animate turns
     * into false.
     */
    private fun toMillis(o: Any?): Long {
        if (o is Long) {
            return o.toLong()
        }
        return if (o != null) o.toString().toLong() else 0
    }

    /**
     * Maps the CSS easing keywords to their cubic-bezier control points, and otherwise parses a
     * "cubic-bezier(x1, y1, x2, y2)" string through SingleFunctionParser. null, an unknown name, a
     * wrong argument count, or a parse error thrown as RuntimeException all fall back to linear.
     */
    private fun createInterpolator(interpolator: String?): Interpolator {
        if (interpolator != null) {
            when (interpolator) {
                "linear" -> return PathInterpolatorCompat.create(0f, 0f, 1f, 1f)

                "ease-out" -> return PathInterpolatorCompat.create(0f, 0f, 0.58f, 1f)

                "ease-in" -> return PathInterpolatorCompat.create(0.42f, 0f, 1f, 1f)

                "ease-in-out" -> return PathInterpolatorCompat.create(0.42f, 0f, 0.58f, 1f)

                "ease" -> return PathInterpolatorCompat.create(0.25f, 0.1f, 0.25f, 1f)
            }
            try {
                val coords = SingleFunctionParser<Float>(interpolator, object : SingleFunctionParser.FlatMapper<Float> {
                    override fun map(text: String?): Float {
                        return java.lang.Float.parseFloat(text!!)

                    }
                }).parse("cubic-bezier")
                if (coords != null && coords.size == 4) {
                    return PathInterpolatorCompat.create(
                        coords[0],
                        coords[1],
                        coords[2],
                        coords[3]
                    )
                }
            } catch (e: RuntimeException) {
            }
        }
        return PathInterpolatorCompat.create(0f, 0f, 1f, 1f)
    }

    /**
     * Array form: each element is one frame, and its offset and easing apply to all its other
     * properties. Values are regrouped into one track per property in frame order, so a property
     * listed only in frames 2 and 3 gets a two-entry track. When the first frame carries an
     * offset, every track stores it in fromValue. normalizeKeyframes then puts a placeholder in
     * front of tracks whose first entry has no offset.
     */
    private fun parseArrayKeyframes(array: UTSArray<UTSJSONObject>): List<PropertyValuesHolder> {
        val keyframes = ArrayList<ArrayList<KeyframeValue>>(array.size)
        var fromValue = Float.NaN
        array.forEach { frame, index ->
            if (index == 0 && frame is UTSJSONObject && frame.contains("offset")) {
                // Only the first frame's offset is captured here, and its text must parse as a
                // Float.
                fromValue = frame.get("offset")?.toString()?.toFloat() ?: Float.NaN
            }
            val keyframe = KeyframeGroup()
            for (property in frame) {
                property as String // 属性名都是String类型
                if (property == "easing") {
                    if (frame[property] != null) {
                        keyframe.easing = frame[property] as String
                    }
                    continue
                }
                if (property == "offset") {
                    if (frame[property] != null) {
                        keyframe.offset = frame[property]?.toString()?.toFloat() ?: 0f
                    }
                    continue
                }
                collectKeyframe(frame, property, keyframe)
            }
            // Copies the frame's offset and easing onto its values. A frame without an offset
            // leaves them NaN for normalizeKeyframes.
            keyframe.applyDefaults()
            keyframes.add(keyframe.frames)
        }

        val tracks = HashMap<String, PropertyTrack>()
        for (group in keyframes) {
            for (keyframe in group) {
                if (tracks.containsKey(keyframe.property)) {
                    val track = tracks[keyframe.property]!!
                    addKeyframe(track.keyframes, keyframe)
                } else {
                    val track = PropertyTrack()
                    track.property = keyframe.property
                    addKeyframe(track.keyframes, keyframe)
                    track.fromValue = fromValue
                    tracks[keyframe.property] = track
                }
            }
        }
        return buildHolders(tracks)
    }

    /**
     * A null property value is skipped, so the frame adds no keyframe for that property.
     */
    private fun collectKeyframe(
        frame: UTSJSONObject,
        property: String,
        keyframe: KeyframeGroup
    ) {
        val o = frame[property]
        if (o != null) {
            val keyframeValue = KeyframeValue()
            keyframeValue.property = property
            keyframeValue.setValue(o)
            keyframe.frames.add(keyframeValue)
        }
    }

    /**
     * Returns false for an empty object, or when parsing or setup throws: offsets that decrease or
     * leave [0, 1], a failed cast, or options that are not a UTSJSONObject. Otherwise returns
     * true, even when nothing animatable was found and no animator was created. The new animator
     * starts at once.
     */
    fun animate(keyframes: Any, options: Any): Boolean {
        var holders: List<PropertyValuesHolder>? = null;
        try {
            if (keyframes is UTSJSONObject) {
                if (((keyframes)).count() == 0) {
                    return false;
                }
                holders = parseObjectKeyframes(keyframes);

            } else if (keyframes is UTSArray<*> && keyframes.isNotEmpty()) {
                if (keyframes.isEmpty()) {
                    return false;
                }
                holders = parseArrayKeyframes(keyframes as UTSArray<UTSJSONObject>);
            }

            if (holders != null && holders.isNotEmpty()) {
                // The target is the host view, which may be null. Property-based holders write to
                // it, while layout holders are applied through applyUpdate.
                animator = ObjectAnimator.ofPropertyValuesHolder(
                    mElement.component?.hostView,
                    *holders.toTypedArray()
                );
                // Options and listeners are set up before start, so the first frame already uses
                // them.
                applyOptions((options as UTSJSONObject), animator!!);
                attachListeners();
                animator!!.start();
            }
            return true;
        } catch (e: Throwable) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Collects one array frame: its values, plus the frame-wide offset (NaN when absent) and
     * easing.
     */
    private class KeyframeGroup {
        var easing: String? = null
        var offset: Float = Float.NaN
        val frames: ArrayList<KeyframeValue> = ArrayList(0)

        fun applyDefaults() {
            for (e in frames) {
                e.offset = offset
                e.easing = easing
            }
        }
    }


    /**
     * Ordered keyframes for one property. fromValue stays NaN unless the array form's first frame
     * gave an offset.
     */
    private class PropertyTrack {
        var property: String = ""

        val keyframes: ArrayList<KeyframeValue> = ArrayList(0)
        var fromValue: Float = Float.NaN

        /**
         * Fills NaN offsets in place and checks the rest; it needs at least one keyframe. A lone
         * keyframe without an offset becomes 1, the first of several becomes 0, and a trailing run
         * without offsets ends at 1. Runs of NaN between known offsets are spread evenly, so NaN,
         * 0.2, NaN, NaN become 0, 0.2, 0.6, 1. A known offset outside [0, 1] or below an earlier
         * one is logged and then thrown.
         */
        fun normalizeKeyframes() {
            // With fromValue set, a track missing from the first frame gets a value-less
            // placeholder in front. The builders later fill it from the element's current state.
            if (!fromValue.isNaN() && keyframes[0].offset.isNaN()) {
                val keyframeValue = PlaceholderKeyframe()
                keyframeValue.property = property
                keyframes.add(0, keyframeValue)
            }

            if (keyframes[0].offset.isNaN()) {
                if (keyframes.size == 1) {
                    keyframes[0].offset = 1f
                } else {
                    keyframes[0].offset = 0f
                }
            }

            var previousKnown: Float = 0f
            var previousIndex: Int = 0
            var nextOffset: Float = 0f
            var nextIndex = 0
            for (k in 0 until keyframes.size) {
                val keyframe = keyframes[k]
                if ((0 > keyframe.offset || keyframe.offset > 1) && !keyframe.offset.isNaN()) {
                    val msg = "Failed to execute 'animate' on 'Element': Offsets must be monotonically non-decreasing."
                    console.error(msg)
                    throw RuntimeException(
                        msg
                    )
                }
                if (!keyframe.offset.isNaN()) {
                    if (previousKnown > keyframe.offset) {
                        val msg = "Failed to execute 'animate' on 'Element': Offsets must be monotonically non-decreasing."
                        console.error(msg)
                        throw RuntimeException(
                            msg
                        ) // offset不能小于前一个已知的offset
                    }
                    previousKnown = keyframe.offset
                    previousIndex = k
                } else {
                    // Reuses the bounds found by an earlier search. For example, previous 0.2 at
                    // index 1 and next 1 at index 4 put index 2 at 0.2 + 0.8 / 3 × 1.
                    if (nextIndex > k) {
                        // Intermediate point between [previousKnown, previousKnownIndex, nextOffset, nextIndex]
                        keyframes[k].offset =
                            previousKnown + (nextOffset - previousKnown) / (nextIndex - previousIndex) * (k - previousIndex)
                    } else {
                        if (nextIndex < k) {
                            // Searches forward for the next known offset. If there is none, the
                            // last keyframe is pinned to 1 and used as the bound.
                            for (i in previousIndex + 1 until keyframes.size) {
                                if (!keyframes[i].offset.isNaN()) {
                                    nextOffset = keyframes[i].offset
                                    nextIndex = i
                                    break
                                } else {
                                    if (i == keyframes.size - 1) {
                                        nextOffset = 1f
                                        keyframes[i].offset = 1f
                                        nextIndex = i
                                        break
                                    }
                                }
                            }
                            keyframes[k].offset =
                                previousKnown + (nextOffset - previousKnown) / (nextIndex - previousIndex) * (k - previousIndex)
                        }
                    }
                }
            }
        }
    }

    /**
     * One value of one property at one offset. offset stays NaN until normalizeKeyframes assigns
     * it. rawValue is the input as given; resolvedValue is the number, ARGB int or transform
     * string that the builders read.
     */
    private open class KeyframeValue {
        var property: String = ""
        var offset: Float = Float.NaN
        var rawValue: Any? = null
        var resolvedValue: Any? = null
        var easing: String? = null

        /**
         * 能否被转换成像素值
         */
        open fun isConvertible(): Boolean = true
        /**
         * Resolution rules: opacity becomes a Float, falling back to 1 when unparsable. Transform
         * strings stay raw for TransformHelper. Colour strings become ARGB ints.
         * Anything else goes through value2px with NaN as its fallback. rawValue is always kept,
         * because it is what gets written back to componentStyle.
         */
        fun setValue(rawValue: Any?) {
            this.rawValue = rawValue
            // A PlaceholderKeyframe holding a Number keeps it unconverted; this is how computed
            // layout values and the current opacity enter a track.
            if (!isConvertible() && rawValue is Number) {
                this.resolvedValue = rawValue
            } else if ("opacity" == property) {
                // For example, "0.5" gives 0.5f, and text that fails to convert gives 1, fully
                // opaque.
                this.resolvedValue = if (rawValue is Number) rawValue.toFloat() else try {
                    rawValue.toString_number_nullable().toFloat()
                } catch (e: Exception) {
                    1.0f
                }
            } else {
                if (rawValue is String) {
                    if (("transform" == property) || ("transformOrigin" == property)) {
                        this.resolvedValue = rawValue;
                    } else {
                        val str = (rawValue).trim()
                        if (str.startsWith("#") || str.startsWith("rgb") || str.startsWith("rgba") || ResourceUtils.isNamedColor(
                                str
                            )
                        ) {
                            // The ARGB int is kept whole, since a Float cannot hold all of its
                            // bits. Colour tracks read it into an Int keyframe.
                            resolvedValue = ResourceUtils.getColor(str, 0);
                        } else {
                            // Lengths go through value2px, and NaN marks a value it could not
                            // convert.
                            this.resolvedValue = UniUtil.value2px(str, Float.NaN);
                        }
                    }
                } else {
                    this.resolvedValue = UniUtil.value2px(rawValue, Float.NaN);
                }
            }
        }
    }

    /**
     * Marks keyframes the code inserts itself: computed start or end values, "center center", or a
     * value-less front entry. The builders test for this type to learn that a null value should
     * come from the element's current state.
     */
    private class PlaceholderKeyframe : KeyframeValue() {
        override fun isConvertible(): Boolean {
            return false;
        }
    }
}
