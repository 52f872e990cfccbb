/*
 * Draws a border band as four quadrilaterals (left, top, right, bottom) joining an outer rectangle
 * to an inner one, each filled with a linear gradient that starts with color at the outer edge.
 * The constructor sets the bounds and calls buildGeometry, which builds the points, shaders, paths
 * and paint once. draw then only clips to a rounded rectangle, shifts the canvas and fills the
 * four paths. The signs of rawWidth and rawHeight pick which band on each axis is widened by the
 * offset, and the outer rectangle's extra length lies beyond the drawable's width or height.
 */
package io.dcloud.animation

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.abs

class RoundRectBorderDrawable(width: Int, height: Int, val rawWidth: Float, val rawHeight: Float, val gradientOffset: Float, val borderWidth: Float, val color: Int, val radii: FloatArray) : Drawable() {
    val absWidth = Math.abs(rawWidth)
    val absHeight = Math.abs(rawHeight)
    /**
     * The outer rectangle exceeds the bounds by the offsets; a width of 100 with rawWidth 10 or
     * -10 spans 110.
     */
    val totalWidth = width + absWidth
    val totalHeight = height + absHeight
    /**
     * Indexed 0 left, 1 top, 2 right, 3 bottom; shaders[i] is built to fill paths[i].
     */
    val shaders: Array<Shader?> = Array(4) { null }
    val paths: Array<Path?> = Array(4) { null }
    /**
     * Assigned only in buildGeometry, so draw depends on init having run it.
     */
    lateinit var paint: Paint


    init {
        setBounds(0, 0, width, height)
        buildGeometry()
    }

    override fun draw(canvas: Canvas) {
        val clipBounds = canvas.clipBounds
        val saveCount = canvas.save()
        // radii is passed straight to addRoundRect, which takes eight values, an x and a y radius
        // for each corner; clipping to it rounds off the square ends of the bands.
        canvas.clipPath(Path().apply {
            addRoundRect(RectF(clipBounds), radii, Path.Direction.CCW)
        })
        var pathOffsetX = 0f
        var pathOffsetY = 0f
        // A zero rawWidth gives 0/0 = NaN, which compares false, so there is no shift. With width
        // 100 and borderWidth 2, rawWidth 10 puts the inner edges at 12 and 108, so the right band
        // falls past x = 100. rawWidth -10 puts them at 2 and 98, and the -10 shift moves them to
        // -8 and 88, so the left band is the one out of view.
        if (rawWidth / abs(rawWidth) < 0) {
            pathOffsetX = -absWidth
        }
        if (rawHeight / abs(rawHeight) < 0) {
            pathOffsetY = -absHeight
        }

        canvas.translate(clipBounds.left + pathOffsetX, clipBounds.top + pathOffsetY)
        for (i in 0 until 4) {
            val shader = shaders[i]
            val path = paths[i]!!
            paint.shader = shader
            canvas.drawPath(path, paint)
        }
        canvas.restoreToCount(saveCount)
    }

    fun buildGeometry() {
        // 上下左右顶点
        val topLeft = PointF(0f, 0f)
        val topRight = PointF(totalWidth, 0f)
        val bottomRight = PointF(topRight.x, totalHeight)
        val bottomLeft = PointF(topLeft.x, bottomRight.y)

        var innerTopLeft: PointF
        var innerTopRight: PointF
        var innerBottomRight: PointF
        var innerBottomLeft: PointF

        // The inner rectangle is inset by borderWidth on every side, plus absWidth on the left
        // when rawWidth > 0 and on the right otherwise. absHeight goes on the top or the bottom in
        // the same way, by the sign of rawHeight.
        if (rawWidth > 0) {
            if (rawHeight > 0) {
                innerTopLeft = PointF(topLeft.x + absWidth + borderWidth, topLeft.y + absHeight + borderWidth)
                innerTopRight = PointF(topRight.x - borderWidth, topRight.y + absHeight + borderWidth)
                innerBottomRight = PointF(bottomRight.x - borderWidth, bottomRight.y - borderWidth)
                innerBottomLeft = PointF(bottomLeft.x + absWidth + borderWidth, bottomLeft.y - borderWidth)
            } else {
                innerTopLeft = PointF(topLeft.x + absWidth + borderWidth, topLeft.y + borderWidth)
                innerTopRight = PointF(topRight.x - borderWidth, topRight.y + borderWidth)
                innerBottomRight = PointF(bottomRight.x - borderWidth, bottomRight.y - absHeight - borderWidth)
                innerBottomLeft = PointF(bottomLeft.x + absWidth + borderWidth, bottomLeft.y - absHeight - borderWidth)
            }
        } else {
            if (rawHeight > 0) {
                innerTopLeft = PointF(topLeft.x + borderWidth, topLeft.y + absHeight + borderWidth)
                innerTopRight = PointF(topRight.x - absWidth - borderWidth, topRight.y + absHeight + borderWidth)
                innerBottomRight = PointF(bottomRight.x - absWidth - borderWidth, bottomRight.y - borderWidth)
                innerBottomLeft = PointF(bottomLeft.x + borderWidth, bottomLeft.y - borderWidth)
            } else {
                innerTopLeft = PointF(topLeft.x + borderWidth, topLeft.y + borderWidth)
                innerTopRight = PointF(topRight.x - absWidth - borderWidth, topRight.y + borderWidth)
                innerBottomRight = PointF(bottomRight.x - absWidth - borderWidth, bottomRight.y - absHeight - borderWidth)
                innerBottomLeft = PointF(bottomLeft.x + borderWidth, bottomLeft.y - absHeight - borderWidth)
            }
        }

        val colors = intArrayOf(color, Color.TRANSPARENT)
        // When gradientOffset > 0 the stops are 0 and 1, fading from color to transparent across
        // the band. Otherwise both stops sit at 1, so color fills everything up to the inner edge.
        val positions = floatArrayOf(if (gradientOffset > 0) 0f else 1f, 1f)

        // compute shaders
        shaders[0] = LinearGradient(topLeft.x, innerTopLeft.y, innerTopLeft.x, innerTopLeft.y, colors, positions, Shader.TileMode.CLAMP)
        shaders[1] = LinearGradient(innerTopLeft.x, topLeft.y, innerTopLeft.x, innerTopLeft.y, colors, positions, Shader.TileMode.CLAMP)
        shaders[2] = LinearGradient(topRight.x, innerBottomRight.y, innerBottomRight.x, innerBottomRight.y, colors, positions, Shader.TileMode.CLAMP)
        shaders[3] = LinearGradient(innerBottomRight.x, bottomRight.y, innerBottomRight.x, innerBottomRight.y, colors, positions, Shader.TileMode.CLAMP)

        // compute paths
        paths[0] = Path().apply {
            moveTo(topLeft.x, topLeft.y)
            lineTo(innerTopLeft.x, innerTopLeft.y)
            lineTo(innerBottomLeft.x, innerBottomLeft.y)
            lineTo(bottomLeft.x, bottomLeft.y)
            close()
        }
        paths[1] = Path().apply {
            moveTo(topLeft.x, topLeft.y)
            lineTo(topRight.x, topRight.y)
            lineTo(innerTopRight.x, innerTopRight.y)
            lineTo(innerTopLeft.x, innerTopLeft.y)
            close()
        }
        paths[2] = Path().apply {
            moveTo(topRight.x, topRight.y)
            lineTo(bottomRight.x, bottomRight.y)
            lineTo(innerBottomRight.x, innerBottomRight.y)
            lineTo(innerTopRight.x, innerTopRight.y)
            close()
        }
        paths[3] = Path().apply {
            moveTo(bottomLeft.x, bottomLeft.y)
            lineTo(bottomRight.x, bottomRight.y)
            lineTo(innerBottomRight.x, innerBottomRight.y)
            lineTo(innerBottomLeft.x, innerBottomLeft.y)
            close()
        }

        paint = Paint()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        paint.color = color
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    companion object {
    }
}
