/*
 * Draws a filled background for a navigation bar button in a single paint color, choosing between
 * a circle and a pill-shaped rounded rectangle from the button's width string and its bounds. The
 * color is given at construction and can be changed later through setPaintColor or setAlpha, each
 * of which invalidates so the next draw uses it.
 */
package io.dcloud.uniapp.appframe.ui.navigation

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

internal class ButtonDrawable(private val type: String?, color: Int) : Drawable() {

    private val paint by lazy { Paint(Paint.ANTI_ALIAS_FLAG).apply { setColor(color) } }

    fun setPaintColor(color: Int) {
        this.paint.color = color
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        val centerX = bounds.exactCenterX()
        val centerY = bounds.exactCenterY()
        when (type) {
            "backButton", "auto" -> {
                // Bounds no wider than tall get a circle. Wider bounds get a rounded rectangle
                // whose corner radius is the smaller center coordinate, which for bounds at the
                // origin is half the shorter side: 60x40 bounds give radius 20, a pill.
                if (bounds.width() <= bounds.height()) {
                    canvas.drawCircle(centerX, centerY, minOf(centerX, centerY), paint)
                } else {
                    canvas.drawRoundRect(RectF(bounds), minOf(centerX, centerY), minOf(centerX, centerY), paint)
                }
            }
            else -> {
                if (type != null && type.endsWith("px")) {
                    // An explicit width such as "44px" or less draws a circle, while "60px" draws
                    // the rounded rectangle. A prefix that is not a number makes toFloat throw
                    // NumberFormatException.
                    if (type.removeSuffix("px").toFloat() <= 44) {
                        canvas.drawCircle(centerX, centerY, minOf(centerX, centerY), paint)
                    } else {
                        canvas.drawRoundRect(RectF(bounds), minOf(centerX, centerY), minOf(centerX, centerY), paint)
                    }
                } else {
                    // A null type, or one without a "px" suffix, always draws a circle.
                    canvas.drawCircle(centerX, centerY, minOf(centerX, centerY), paint)
                }
            }
        }
    }

    override fun setAlpha(alpha: Int) {
        this.paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.UNKNOWN
}
