package io.dcloud.transition

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * A drawable handed out before its image is loaded; it draws the delegate set later (nothing
 * until then) within its own bounds.
 */
class DelegateDrawable : Drawable() {
    private var delegate: Drawable? = null

    fun setDelegate(drawable: Drawable?) {
        delegate = drawable
        drawable?.bounds = bounds
    }

    override fun onBoundsChange(bounds: android.graphics.Rect) {
        delegate?.bounds = bounds
    }

    override fun draw(canvas: Canvas) {
        delegate?.draw(canvas)
    }

    override fun getIntrinsicWidth(): Int = delegate?.intrinsicWidth ?: -1

    override fun getIntrinsicHeight(): Int = delegate?.intrinsicHeight ?: -1

    override fun setAlpha(alpha: Int) {
        delegate?.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        delegate?.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
