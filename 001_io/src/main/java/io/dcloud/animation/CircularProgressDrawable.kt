/*
 * Draws an animated circular progress arc and drives it with a view Animation that runs on a
 * parent view. The outer drawable owns the size, the canvas rotation and the animation, while
 * RingState holds the trims, rotation, colors and paints and draws the arc, an optional arrow and
 * a background circle. Each animation frame writes new trims and a new rotation into RingState,
 * whose setters invalidate through a callback that routes back to this drawable's invalidateSelf.
 * On every repeat the ring stores its state and moves to the next color, so each cycle starts
 * where the last one ended. start and stop rely on mAnimation, which the init block sets through
 * setupAnimation.
 */
package io.dcloud.animation

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.animation.Animation
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.view.animation.Transformation
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import kotlin.math.floor

class CircularProgressDrawable(context: Context, parent: View) : Drawable(), Animatable {
    private val mResources: Resources
    private val mParent: View
    private var mAnimation: Animation? = null
    /**
     * Canvas rotation in degrees, applied around the bounds center in draw, separate from the
     * ring's own rotation fraction.
     */
    private var mRotation: Float = 0.toFloat()
    /**
     * Counts completed cycles modulo 5 and is reset to 0 when the animation starts.
     */
    private var mRotationCount: Float = 0.toFloat()
    /**
     * Intrinsic size in pixels: the dp value passed to setSizeParameters times the screen density.
     */
    private var mWidth: Double = 0.toDouble()
    private var mHeight: Double = 0.toDouble()
    private val mRing: RingState

    /**
     * Animations that isRunning checks; setupAnimation adds the single animation it builds.
     */
    private val mAnimators = ArrayList<Animation>()

    private val mDefaultColors = intArrayOf(Color.BLACK)

    /**
     * Forwards RingState invalidation and scheduling to this drawable, so any ring setter redraws
     * the whole spinner.
     */
    private val mListener = object : Drawable.Callback {
        override fun invalidateDrawable(d: Drawable) {
            invalidateSelf()
        }

        override fun scheduleDrawable(d: Drawable, what: Runnable, time: Long) {
            scheduleSelf(what, time)
        }

        override fun unscheduleDrawable(d: Drawable, what: Runnable) {
            unscheduleSelf(what)
        }
    }

    /**
     * True while the 666 ms finishing pass runs, so applyTransformation eases toward a full turn
     * instead of growing the trims; the first repeat clears it.
     */
    private var mRestarting: Boolean = false

    fun isRestarting(): Boolean {
        return mRestarting

    }

    fun setRestarting(restarting: Boolean) {
        this.mRestarting = restarting
    }

    /**
     * Order matters here: the ring must exist before setSize writes its stroke, radius and insets,
     * and setupAnimation captures mRing.
     */
    init {
        mResources = context.resources
        mParent = parent
        mRing = RingState(mListener, this)
        mRing.setColors(mDefaultColors)


        // Other defaults
        setSize(1)
        setupAnimation()
    }

    /**
     * Specifies the size of the spinner
     *
     * @param size 0 for the large spinner, any other value for the default one
     */
    fun setSize(size: Int) {
        // The values are in dp; at density 2 the default branch gives an 80×80 px box, a 31 px
        // radius and a 5 px stroke.
        if (size == 0) {
            setSizeParameters(
                56.0,
                56.0,
                12.5,
                3.0,
                12.0f,
                6.0f
            )
        } else {
            setSizeParameters(
                40.0,
                40.0,
                15.5,
                2.5,
                10.0f,
                5.0f
            )
        }
    }

    /**
     * Set whether the spinner should include arrows
     *
     * @param show True to show arrows
     */
    fun setShowArrow(show: Boolean) {
        mRing.setShowArrow2(show)
    }

    /**
     * Scales both arrow dimensions in drawArrow; setting the same value again does not invalidate.
     */
    fun setArrowScale(scale: Float) {
        mRing.setArrowScale(scale)
    }


    /**
     * Set the start and end trim of the spinner.
     */
    fun setTrim(startTrim: Float, endTrim: Float) {
        mRing.startTrim = startTrim
        mRing.endTrim = endTrim
    }

    fun setProgressRotation(rotation: Float) {
        mRing.rotation = rotation
    }

    /**
     * Set the background color of the circle inside the spinner.
     */
    fun setBackgroundColor(color: Int) {
        mRing.backgroundColor = color
    }

    /**
     * Sets the colors used in the progress animation.
     */
    fun setColorSchemeColors(vararg colors: Int) {
        mRing.setColors(colors)
        mRing.setColorIndex(0)
    }

    override fun getIntrinsicHeight(): Int {
        return mHeight.toInt()
    }

    override fun getIntrinsicWidth(): Int {
        return mWidth.toInt()
    }

    /**
     * Rotates by mRotation around the bounds center, lets the ring draw, then restores the save
     * count, which also undoes the extra rotation that drawArrow applies.
     */
    override fun draw(c: Canvas) {
        val bounds = bounds
        val saveCount = c.save()
        c.rotate(mRotation, bounds.exactCenterX(), bounds.exactCenterY())
        mRing.draw2(c, bounds)
        c.restoreToCount(saveCount)
    }

    /**
     * Alpha is kept on the ring, where draw2 uses it only to fade in the background circle, which
     * grows more opaque as alpha drops.
     */
    override fun setAlpha(alpha: Int) {
        mRing.alpha2 = alpha
    }

    override fun getAlpha(): Int {
        return mRing.alpha2
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        mRing.setColorFilter2(colorFilter)
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    /**
     * Reports running when any registered animation has started and has not yet ended.
     */
    override fun isRunning(): Boolean {
        val animators = mAnimators
        val N = animators.size
        for (i in 0 until N) {
            val animator = animators[i]
            if (animator.hasStarted() && !animator.hasEnded()) {
                return true
            }
        }
        return false
    }

    /**
     * If a visible arc remains because the trims differ, runs a 666 ms finishing pass from the
     * stored state before the regular 1332 ms cycles. Otherwise it resets colors and state and
     * starts a regular cycle at once.
     */
    override fun start() {
        mAnimation!!.reset()
        mRing.storeState()
        if (mRing.endTrim != mRing.startTrim) {
            mRestarting = true
            mAnimation!!.duration = 666L
            mParent.startAnimation(mAnimation)
        } else {
            mRing.setColorIndex(0)
            mRing.resetState()
            mAnimation!!.duration = 1332L
            mParent.startAnimation(mAnimation)
        }
    }

    /**
     * Clears the parent's animation and returns the rotation, arrow, color index and all trims to
     * zero, so the next start begins from an empty arc.
     */
    override fun stop() {
        mParent.clearAnimation()
        setRotation(0f)
        mRing.setShowArrow2(false)
        mRing.setColorIndex(0)
        mRing.resetState()
    }

    fun setRotation(rotation: Float) {
        mRotation = rotation
        invalidateSelf()
    }

    /**
     * Multiplies each dp size by the display density; insets are computed last because they depend
     * on the radius set just before.
     */
    private fun setSizeParameters(
        progressCircleWidth: Double, progressCircleHeight: Double,
        centerRadius: Double, strokeWidth: Double, arrowWidth: Float, arrowHeight: Float
    ) {
        val metrics = mResources.displayMetrics
        val screenDensity = metrics.density
        mWidth = progressCircleWidth * screenDensity
        mHeight = progressCircleHeight * screenDensity
        val ring = mRing
        ring.strokeWidth = strokeWidth.toFloat() * screenDensity
        ring.radius = centerRadius * screenDensity
        ring.setColorIndex(0)
        ring.setArrowDimensions(arrowWidth * screenDensity, arrowHeight * screenDensity)
        ring.setInsets(mWidth.toInt(), mHeight.toInt())
    }

    /**
     * Calculates the correct "arc" on the circle to inset
     * the beginning of the start and end trim.
     */
    fun getStrokeAngle(state: RingState): Float {
        // Divides the stroke width by the circumference and passes that ratio through toRadians; a
        // 5 px stroke on a 31 px radius gives 5/194.8 ≈ 0.0257, about 0.00045 after conversion.
        return Math.toRadians(
            (state.strokeWidth / (2 * Math.PI * state.radius))
        ).toFloat()
    }

    /**
     * Estimates the color between two given colors based on the interpolation.
     */
    fun interpolateColor(amount: Float, a: Int, b: Int): Int {
        // Splits both colors into ARGB bytes, blends each channel linearly by amount and packs
        // them again; shl and or are infix functions that bind looser than +, so each sum is
        // shifted as a whole. At amount 0.5, blending from 0xFF000000 toward 0xFFFFFFFF gives 127
        // for red, green and blue.
        val aA = a shr 24 and 0xff
        val aR = a shr 16 and 0xff
        val aG = a shr 8 and 0xff
        val aB = a and 0xff

        val bA = b shr 24 and 0xff
        val bR = b shr 16 and 0xff
        val bG = b shr 8 and 0xff
        val bB = b and 0xff

        return (aA + (amount * (bA - aA)).toInt() shl 24
                or (aR + (amount * (bR - aR)).toInt() shl 16)
                or (aG + (amount * (bG - aG)).toInt() shl 8)
                or aB + (amount * (bB - aB)).toInt())
    }

    fun updateRingColor(interpolatedTime: Float, ring: RingState) {
        // Make a smooth transition as it fades out.
        if (interpolatedTime > (1f - .25f)) {
            // Blends only in the last quarter of a cycle; at interpolatedTime 0.875 the factor is
            // (0.875 - 0.75) / 0.25 = 0.5, halfway from the current color to the next.
            ring.currentColor = interpolateColor(
                (interpolatedTime - (1f - .25f)) / .25f,
                ring.currentColor2, ring.nextColor
            )
        }
    }

    fun applyFinishTranslation(interpolatedTime: Float, ring: RingState) {
        // Move the start trim towards the end trim while the ring
        // finishes its current rotation.
        updateRingColor(interpolatedTime, ring)
        // A stored rotation of 0.5 gives floor(0.625) + 1 = 1, so the rotation eases from 0.5 to
        // 1.0 during this pass.
        val targetRotation = (floor(ring.storedRotation / 0.8f) + 1f).toFloat()
        // The start trim closes toward the stored end trim minus the stroke angle, so the arc
        // shrinks to nearly nothing without passing its end.
        val startTrimWithoutMinGap = ring.storedEndTrim -
                getStrokeAngle(ring)
        val startTrim = ring.storedStartTrim +
                (startTrimWithoutMinGap - ring.storedStartTrim) * interpolatedTime

        // The end trim stays pinned at its stored value while only the start moves.
        ring.endTrim = ring.storedEndTrim
        ring.startTrim = startTrim
        ring.rotation =
            ring.storedRotation +
                    (targetRotation - ring.storedRotation) * interpolatedTime
    }

    private fun setupAnimation() {
        val ring = mRing
        val animation = object : Animation() {
            public override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // In restart mode a frame runs only the finishing pass.
                if (isRestarting()) {
                    applyFinishTranslation(interpolatedTime, ring)
                    return
                }
                // Each frame works from the values stored at the last repeat, so trims grow
                // relative to where the previous cycle ended instead of compounding frame by
                // frame.
                val strokeAngle = getStrokeAngle(ring)
                val startingEndTrim = ring.storedEndTrim
                val startingTrim = ring.storedStartTrim
                val startingRotation = ring.storedRotation
                updateRingColor(interpolatedTime, ring)
                // The first half grows the start trim, the second half the end trim.
                if (interpolatedTime <= 0.5f) {
                    // The start trim advances by up to 0.8 turn minus the stroke angle, eased by
                    // the fast-out-slow-in curve across the first half of the cycle.
                    val startTrim = startingTrim + (0.8f - strokeAngle) *
                            FAST_OUT_SLOW_IN_INTERPOLATOR.getInterpolation(interpolatedTime / 0.5f)
                    ring.startTrim = startTrim
                }
                if (interpolatedTime > 0.5f) {
                    // The curve input restarts at 0 for the second half; at interpolatedTime 0.75
                    // it is 0.5.
                    val endTrim = startingEndTrim + (0.8f - strokeAngle) *
                            FAST_OUT_SLOW_IN_INTERPOLATOR.getInterpolation((interpolatedTime - 0.5f) / 0.5f)
                    ring.endTrim = endTrim
                }
                // Adds a quarter turn per cycle, linear in time.
                ring.rotation = startingRotation + interpolatedTime * 0.25f
            }
        }
        // Repeats without end; each restart fires onAnimationRepeat, which carries the state into
        // the next cycle.
        animation.repeatCount = Animation.INFINITE
        animation.repeatMode = Animation.RESTART
        animation.interpolator = LINEAR_INTERPOLATOR
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                mRotationCount = 0f
            }

            override fun onAnimationEnd(animation: Animation) {
            }

            // Stores the ending trims and rotation as the next cycle's base, advances the color,
            // and moves startTrim onto endTrim. After a finishing pass it leaves restart mode,
            // switches to the 1332 ms duration and hides the arrow.
            override fun onAnimationRepeat(animation: Animation) {
                ring.storeState()
                ring.goToNextColor()
                ring.startTrim = ring.endTrim
                if (isRestarting()) {
                    setRestarting(false)
                    animation.duration = 1332L
                    ring.setShowArrow2(false)
                    return
                }
                mRotationCount = (mRotationCount + 1) % 5f
            }
        })
        mAnimation = animation
        mAnimators.add(animation)
    }

    /**
     * Drawing state of the spinner's ring.
     */
    class RingState(private val callback: Drawable.Callback, private val drawable: Drawable) {
        /**
         * A reused RectF that holds the arc's box in draw2.
         */
        private val bounds = RectF()
        private val strokePaint = Paint()
        private val arrowPaint = Paint()
        private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)

        /**
         * Trims and rotation are fractions of a full turn; draw2 multiplies them by 360 to get
         * degrees.
         */
        var startTrim: Float = 0.toFloat()
            set(value) {
                field = value
                invalidate()
            }
        var endTrim: Float = 0.toFloat()
            set(value) {
                field = value
                invalidate()
            }
        var rotation: Float = 0.toFloat()
            set(value) {
                field = value
                invalidate()
            }
        /**
         * Setting the width also updates strokePaint, so the next draw uses it.
         */
        var strokeWidth: Float = 5.0f
            set(value) {
                field = value
                strokePaint.strokeWidth = value
                invalidate()
            }
        private var colors: IntArray? = null
        var radius: Double = 0.toDouble()

        /**
         * Distance in px from the drawable bounds to the arc's bounding box, set by setInsets.
         */
        private var inset: Float = 2.5.toFloat()
        private var colorIndex: Int = 0
        var currentColor: Int = 0
        var backgroundColor: Int = 0
        /**
         * Snapshot taken by storeState that each animation frame uses as its base.
         */
        var storedStartTrim: Float = 0.toFloat()
        var storedEndTrim: Float = 0.toFloat()
        var storedRotation: Float = 0.toFloat()
        var showArrow: Boolean = false
        private var arrowPath: Path? = null
        private var arrowScale: Float = 0.toFloat()
        private var arrowWidth: Int = 0
        private var arrowHeight: Int = 0
        var alpha2 = 255

        init {
            strokePaint.strokeCap = Paint.Cap.SQUARE
            strokePaint.isAntiAlias = true
            strokePaint.style = Paint.Style.STROKE
            arrowPaint.style = Paint.Style.FILL
            arrowPaint.isAntiAlias = true
        }

        /**
         * Wraps to 0 after the last color, so with three colors index 2 goes to 0; colors must be
         * set or the !! throws.
         */
        val nextColorIndex: Int
            get() = (colorIndex + 1) % colors!!.size

        val nextColor: Int
            get() = colors!![nextColorIndex]

        val currentColor2: Int
            get() = colors!![colorIndex]

        /**
         * Store the current animation state.
         */
        fun storeState() {
            storedStartTrim = startTrim
            storedEndTrim = endTrim
            storedRotation = rotation
        }

        /**
         * Reset the ring to its original starting position.
         */
        fun resetState() {
            storedStartTrim = 0f
            storedEndTrim = 0f
            storedRotation = 0f
            startTrim = 0f
            endTrim = 0f
            rotation = 0f
        }

        fun invalidate() {
            callback.invalidateDrawable(drawable)
        }

        /**
         * If showArrow is true, draw the arrows at the end of the ring.
         */
        fun setShowArrow2(show: Boolean) {
            // Invalidates only when the value actually changes.
            if (showArrow != show) {
                showArrow = show
                invalidate()
            }
        }

        fun setArrowScale(r: Float) {
            if (r == arrowScale) return
            arrowScale = r
            invalidate()
        }

        fun setArrowDimensions(width: Float, height: Float) {
            // Truncates to whole pixels and does not invalidate, so the new size shows on the next
            // redraw.
            arrowWidth = width.toInt()
            arrowHeight = height.toInt()
        }

        fun setColorFilter2(filter: ColorFilter?) {
            strokePaint.colorFilter = filter
            invalidate()
        }

        /**
         * Sets the colors the spinner should cycle through.
         */
        fun setColors(colors: IntArray) {
            this.colors = colors
            setColorIndex(0)
        }

        fun setColorIndex(index: Int) {
            // The index must lie within colors; currentColor stays unchanged while colors is null.
            colorIndex = index
            colors?.let { currentColor = it[colorIndex] }
        }

        /**
         * Switch to the next color of the cycle.
         */
        fun goToNextColor() {
            setColorIndex(nextColorIndex)
        }

        /**
         * Computes the inset of the arc from the given width and height.
         */
        fun setInsets(width: Int, height: Int) {
            val minEdge = Math.min(width, height).toFloat()
            // Falls back to half the stroke width, rounded up, when the radius or edge is
            // unusable; otherwise it centers the arc by insetting half the edge minus the radius,
            // so an 80 px edge and a 31 px radius give 9.
            inset = if (radius <= 0 || minEdge < 0) {
                Math.ceil((strokeWidth / 2f).toDouble()).toFloat()
            } else {
                (minEdge / 2f - radius).toFloat()
            }
        }

        /**
         * Draw the progress spinner
         */
        fun draw2(c: Canvas, bounds: Rect) {
            val arcBounds = this.bounds
            arcBounds.set(bounds)
            arcBounds.inset(inset, inset)

            // Angles are trim plus rotation times 360; startTrim 0.1 with rotation 0.25 gives 126
            // degrees.
            val startAngle = (startTrim + rotation) * 360
            val endAngle = (endTrim + rotation) * 360
            val sweepAngle = endAngle - startAngle

            strokePaint.color = currentColor
            c.drawArc(arcBounds, startAngle, sweepAngle, false, strokePaint)

            drawArrow(c, startAngle, sweepAngle, bounds)

            // Draw background colored semi-transparent circle inside the ring.
            if (alpha2 < 255) {
                circlePaint.color = backgroundColor
                // Circle opacity is the inverse of alpha2, so an alpha of 55 gives a circle alpha
                // of 200.
                circlePaint.alpha = 255 - alpha2
                c.drawCircle(
                    bounds.exactCenterX(), bounds.exactCenterY(), (bounds.width() /
                            2).toFloat(), circlePaint
                )
            }

        }

        /**
         * Draw the arrow at the end of the arc the spinner is drawing.
         */
        private fun drawArrow(
            c: Canvas, startAngle: Float,
            sweepAngle: Float, bounds: Rect
        ) {
            if (!showArrow) return

            // The path is created once and reset on later calls.
            if (arrowPath == null) {
                arrowPath = Path()
                arrowPath!!.fillType = Path.FillType.EVEN_ODD
            } else {
                arrowPath!!.reset()
            }

            // Adjust the position of the arrow relative to the edge of the widget
            val inset = arrowWidth / 2
            // The triangle's base is shifted left by half the arrow width around a point one
            // radius right of center; the canvas is then rotated to put it 5 degrees before the
            // arc's end.
            val x = (radius *
                    (1f) + bounds.exactCenterX()).toFloat()
            val y = (radius *
                    (0f) + bounds.exactCenterY()).toFloat()

            arrowPath!!.moveTo(0f, 0f)
            arrowPath!!.lineTo(arrowWidth * arrowScale, 0f)
            arrowPath!!.lineTo(
                arrowWidth * arrowScale / 2.toInt(),
                arrowHeight * arrowScale
            )
            arrowPath!!.offset(x - inset, y)
            arrowPath!!.close()
            // draw a triangle
            arrowPaint.color = currentColor
            // This rotation is not restored here; draw undoes it through restoreToCount.
            c.rotate(
                startAngle + sweepAngle - 5, bounds.exactCenterX(),
                bounds.exactCenterY()
            )
            c.drawPath(arrowPath!!, arrowPaint)
        }
    }

    /**
     * Shared interpolators: linear timing for the whole cycle and fast-out-slow-in for trim
     * growth.
     */
    companion object {
        private val LINEAR_INTERPOLATOR: Interpolator = LinearInterpolator()
        private val FAST_OUT_SLOW_IN_INTERPOLATOR: Interpolator = FastOutSlowInInterpolator()
    }

}
