/*
 * Draws a spinner of eight radial strokes around the view centre, each with its own alpha taken
 * from the colour given to setColor. While animating, a task on the main-thread handler turns the
 * ring by one stroke every 100 ms and redraws. Otherwise the ring stands still and only the first
 * maxLineCount strokes are drawn, so a pull gesture can grow it stroke by stroke. Detaching stops
 * the task but remembers whether it ran, so reattaching resumes it.
 */
package io.dcloud.uniapp.ui.view.refresh

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.view.View
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * 页面容器头部的加载视图
 */
internal class LoadingView(context: Context): View(context) {
    private var lineColorAlpha = Color.BLACK
    /**
     * Degrees in screen coordinates, where y grows downward, so 270 puts stroke 0 straight up from
     * the centre.
     */
    private var startAngle = 270
    private val lineCount = 8
    private val radius = 60
    private var strokeWidth = 0f
    private var animateOnAttach = false
    private var maxLineCount = lineCount

    /**
     * 45 degrees between neighbouring strokes, which is also what each rotation tick adds to
     * startAngle.
     */
    private val angleStep = 360 / lineCount

    private val animatingColors = IntArray(lineCount)
    private val staticColors = IntArray(lineCount)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val handler = Handler(Looper.getMainLooper())

    private var display = true

    private var animating = false

    init {
        buildLineColors(lineColorAlpha)
        paint.strokeCap = Paint.Cap.ROUND
    }

    private val rotateTask = object : Runnable {
        override fun run() {
            // Advances one stroke and keeps the angle in 0..359; e.g. 315 + 45 = 360 wraps to 0.
            startAngle += angleStep
            if (startAngle >= 360) {
                startAngle -= 360
            }
            invalidate()

            handler.postDelayed(this, 100)
        }
    }

    fun setDisplay(display: Boolean) {
        this.display = display
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (display) {
            val cx = width / 2
            val cy = height / 2

            // Half of the smaller padded side, used as the ring's outer radius in pixels.
            val side = 0.5f * (width - paddingLeft - paddingRight).coerceAtMost(
                height - paddingTop - paddingBottom
            ).toFloat()

            // Computed on the first draw with a non-zero size unless setStrokeWidth set it, then
            // kept through later size changes; e.g. side 40 gives 0.45 × round(20 × cos 22°) =
            // 0.45 × 19 = 8.55 px.
            if (strokeWidth == 0f) {
                strokeWidth = 0.45f * polarX(angleStep / 2, side / 2)
            }

            paint.strokeWidth = strokeWidth

            val innerRatio = 0.45f
            val outerRatio = 1f

            if (animating) {
                animatingColors.indices.forEach { i ->
                    paint.color = animatingColors[i]
                    val angle = i * angleStep + startAngle
                    // Each stroke runs from 45% of the radius to the radius less half the stroke
                    // width, so the round cap ends inside the ring.
                    canvas.drawLine(
                        cx + polarX(angle, side * innerRatio),
                        cy + polarY(angle, side * innerRatio),
                        cx + polarX(angle, side * outerRatio - (strokeWidth / 2)),
                        cy + polarY(angle, side * outerRatio - (strokeWidth / 2)),
                        paint
                    )
                }
            } else {
                staticColors.indices.forEach { i ->
                    if (i < maxLineCount) {
                        // maxLineCount can exceed 8 when a pull passes full progress; only 8
                        // strokes exist, so the larger count just switches them all to one colour.
                        if (maxLineCount > lineCount) {
                            // 满的时候，粒子颜色统一
                            paint.color = staticColors[0]
                        } else {
                            paint.color = staticColors[i]
                        }
                        val angle = i * angleStep + startAngle
                        canvas.drawLine(
                            cx + polarX(angle, side * innerRatio),
                            cy + polarY(angle, side * innerRatio),
                            cx + polarX(angle, side * outerRatio - (strokeWidth / 2)),
                            cy + polarY(angle, side * outerRatio - (strokeWidth / 2)),
                            paint
                        )
                    }
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (animateOnAttach) {
            startAnimation(false)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (handler != null) {
            // stopAnimation clears animateOnAttach, so the running state is read before the call
            // and written back after it, letting onAttachedToWindow restart the spin.
            val wasAnimating = animating
            stopAnimation()
            animateOnAttach = wasAnimating
        }
    }

    fun startAnimation(isAnimation: Boolean) {
        animating = true
        handler.post(rotateTask)
    }

    fun stopAnimation() {
        animateOnAttach = false
        animating = false
        handler.removeCallbacks(rotateTask)
    }

    fun setColor(color: Int) {
        lineColorAlpha = color
        buildLineColors(color)
    }

    fun setStrokeWidth(strokeWidth: Float) {
        this.strokeWidth = strokeWidth
    }

    fun setStartAngle(startAngle: Int) {
        this.startAngle = startAngle
    }

    fun setMaxLineCount(count: Int) {
        maxLineCount = count
        invalidate()
    }

    /**
     * Returns to the initial look: all eight strokes, stroke 0 at the top, no rotation pending and
     * no resume on reattach.
     */
    fun reset() {
        animateOnAttach = false
        animating = false
        maxLineCount = lineCount
        startAngle = 270
        stopAnimation()
    }

    /**
     * Fades alpha stroke by stroke in steps of alpha / 8 (integer division), then scales it for
     * each mode. For opaque black (alpha 255, step 31) the animating alphas run from round(255 ×
     * 0.35) = 89 down to round(38 × 0.35) = 13, and the static ones start at 102. The new colours
     * show on the next draw.
     */
    private fun buildLineColors(color: Int) {
        val alpha = Color.alpha(color)
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)

        val alphaStep = abs(alpha / lineCount)

        for (index in animatingColors.indices) {
            val startAlpha = alpha - alphaStep * index
            animatingColors[index] = Color.argb(
                (startAlpha * 0.35).roundToInt(), //动画中的粒子透明度
                red, green, blue
            )

            staticColors[index] = Color.argb(
                (startAlpha * 0.4).roundToInt(), //静态中的粒子透明度
                red, green, blue
            )
        }
    }

    /**
     * Angle is in degrees; the result is rounded to a whole pixel.
     */
    private fun polarX(angle: Int, radius: Float): Float {
        return (radius * cos(Math.PI * angle / 180)).roundToInt().toFloat()
    }

    private fun polarY(angle: Int, radius: Float): Float {
        return (radius * sin(Math.PI * angle / 180)).roundToInt().toFloat()
    }
}
