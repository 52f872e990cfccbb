/*
 * Paints a filled button background in its bounds with one colour, as a circle or a pill chosen by
 * the type string. The centre coordinates also serve as radii, so they equal half the width and
 * height only when the bounds start at the origin. setPaintColor and setAlpha change the lazily
 * created paint and invalidate, and colour filters are ignored.
 */
package io.dcloud.uniapp.appframe.ui.navigation

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.min

internal class ButtonDrawable(private val type: String?, color: Int) : Drawable() {
    private val paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
        }
    }

    override fun draw(canvas: Canvas) {
        val rect = bounds
        val radiusX = bounds.exactCenterX()
        val radiusY = bounds.exactCenterY()
        when {
            // Compares the actual bounds. A 40x40 button gets a circle of radius 20, and an 80x40
            // button gets a rect with corner radius 20, which is a pill.
            type == "backButton" || type == "auto" -> {
                if (rect.width() <= rect.height()) {
                    canvas.drawCircle(radiusX, radiusY, min(radiusX, radiusY), paint)
                } else {
                    canvas.drawRoundRect(
                        RectF(rect),
                        min(radiusX, radiusY),
                        min(radiusX, radiusY),
                        paint
                    )
                }
            }
            // Unlike the branch above, this compares the declared size, not the bounds. A value
            // that is not numeric before "px" makes toFloat throw NumberFormatException.
            type?.endsWith("px") == true -> {
                // "44px" or smaller draws a circle, and "60px" draws a pill. A decimal value such as
                // "44.5px" is also accepted.
                val size = type.removeSuffix("px").toFloat()
                if (size <= 44) {
                    canvas.drawCircle(radiusX, radiusY, min(radiusX, radiusY), paint)
                } else {
                    canvas.drawRoundRect(
                        RectF(rect),
                        min(radiusX, radiusY),
                        min(radiusX, radiusY),
                        paint
                    )
                }
            }
            else -> {
                // A null type or any other string always gets a circle.
                canvas.drawCircle(radiusX, radiusY, min(radiusX, radiusY), paint)
            }
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {

    }

    override fun getOpacity(): Int {
        return PixelFormat.UNKNOWN
    }

    fun setPaintColor(color: Int) {
        paint.color = color
        invalidateSelf()
    }
}
