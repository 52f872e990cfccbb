package io.dcloud.transition

import android.graphics.Matrix
import android.graphics.Rect
import com.facebook.drawee.drawable.ScalingUtils

/**
 * Shows the image unscaled (its pixels times [scale], the screen density) and places it so that
 * the point ([focusX], [focusY]) of the image, as fractions of its size, lies on the same point
 * of the view; e.g. (0.5, 0) centres the top edge, (1, 1) aligns the bottom right corners.
 */
class FocalPointScaleType(
    private val focusX: Float,
    private val focusY: Float,
    private val scale: Float
) : ScalingUtils.AbstractScaleType() {

    override fun getTransformImpl(
        outTransform: Matrix,
        parentRect: Rect,
        childWidth: Int,
        childHeight: Int,
        focusX: Float,
        focusY: Float,
        scaleX: Float,
        scaleY: Float
    ) {
        val dx = parentRect.left + (parentRect.width() - childWidth * scale) * this.focusX
        val dy = parentRect.top + (parentRect.height() - childHeight * scale) * this.focusY
        outTransform.setScale(scale, scale)
        outTransform.postTranslate((dx + 0.5f).toInt().toFloat(), (dy + 0.5f).toInt().toFloat())
    }

    override fun toString(): String = "focal_point($focusX, $focusY)"
}
