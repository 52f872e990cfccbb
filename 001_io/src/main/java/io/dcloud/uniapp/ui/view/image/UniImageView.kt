/*
 * A Fresco drawee view for image components that turns a resizeMode string into the hierarchy's
 * scale type. For "widthFix" and "heightFix" it also resizes the owning ImageComponent's style so
 * the box keeps the bitmap's aspect ratio. bigSizeModifyStatus records whether that last resize
 * involved a bitmap whose longer side is above bigSizeThreshold. Touch events go first to an
 * optional GestureDispatcher set through registerGesture, then to the base view.
 */
package io.dcloud.uniapp.ui.view.image

import android.content.Context
import android.text.TextUtils
import android.view.MotionEvent
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.GenericDraweeView
import io.dcloud.animation.FocalScaleType
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.ui.component.ImageComponent
import io.dcloud.uniapp.ui.gesture.GestureDispatcher
import io.dcloud.uniapp.ui.gesture.GestureObservable
import kotlin.math.abs

class UniImageView(context: Context) : GenericDraweeView(context), GestureObservable {
    val scale = UniSDKEngine.scale // 构造时缓存缩放比例
    var bigSizeModifyStatus = false
        get() = field
        set(value) { field = value }

    /**
     * Each assignment updates the hierarchy at once. An empty or unmatched value falls back to
     * FIT_XY. "widthFix" and "heightFix" also stretch, because adjustToComponent reshapes the box
     * to match the bitmap. The positional modes pass (x, y) focus fractions to FocalScaleType; for
     * example, "top right" is (1.0, 0.0). All of them use the scale cached at construction.
     */
    var resizeMode : String = "scaleToFill"
        set(value) {
            field = value
            var scaleType: ScalingUtils.ScaleType? = ScalingUtils.ScaleType.FIT_XY
            if (!TextUtils.isEmpty(value)) {
                when(value) {
                    "widthFix", "heightFix", "scaleToFill", "stretch" -> scaleType = ScalingUtils.ScaleType.FIT_XY
                    "top" -> scaleType = FocalScaleType(0.5f, 0.0f, scale)
                    "bottom" -> scaleType = FocalScaleType(0.5f, 1.0f, scale)
                    "center" -> scaleType = FocalScaleType(0.5f, 0.5f, scale)
                    "left" -> scaleType = FocalScaleType(0.0f, 0.5f, scale)
                    "right" -> scaleType = FocalScaleType(1.0f, 0.5f, scale)
                    "top left" -> scaleType = FocalScaleType(0.0f, 0.0f, scale)
                    "top right" -> scaleType = FocalScaleType(1.0f, 0.0f, scale)
                    "bottom left" -> scaleType = FocalScaleType(0.0f, 1.0f, scale)
                    "bottom right" -> scaleType = FocalScaleType(1.0f, 1.0f, scale)
                    "aspectFill", "cover" -> scaleType = ScalingUtils.ScaleType.CENTER_CROP
                    "aspectFit" /*保持高宽比缩放图片，使图片的长边能完全显示出来*/, "contain" /*保持高宽比缩放图片，使图片的长边能完全显示出来*/ -> scaleType = ScalingUtils.ScaleType.FIT_CENTER
                }
            }
            hierarchy.setActualImageScaleType(scaleType)
        }

    /**
     * Shown images fade in over 300 ms, otherwise they appear at once; nothing happens while the
     * hierarchy is null.
     */
    fun setFadeShow(isShow: Boolean) {
        if (hierarchy != null) {
            if (isShow) {
                hierarchy.setFadeDuration(300)
            } else {
                hierarchy.setFadeDuration(0)
            }
        }
    }

    /**
     * Example for widthFix: content 300 wide and bitmap 600x400 give a ratio of 0.5 and
     * finalHeight 200. A current height from 198 to 202 counts as close enough, so the flag is
     * cleared and the style is left alone; any other height triggers setStyleHeight(200). If the
     * bitmap width or the content width is zero, nothing changes, including the flag.
     */
    fun adjustToComponent(component: ImageComponent) {
        when (resizeMode) {
            "widthFix" -> {
                val currentWidth = component.contentWidth
                val currentHeight = component.contentHeight
                val originWidth = component.bitmapWidth
                val originHeight = component.bitmapHeight
                val maxSize = maxOf(originWidth, originHeight)
                if(originWidth > 0 && currentWidth > 0) {
                    val ratio = currentWidth / originWidth.toFloat()
                    val finalHeight = (originHeight * ratio).toInt()
                    // The 2 px tolerance absorbs Int rounding, so a box already at the right size
                    // is not set again.
                    if(abs(currentHeight - finalHeight) <= 2) {
                        bigSizeModifyStatus = false
                        return
                    }

                    component.setStyleHeight(finalHeight)
                    // The flag is true only when the bitmap's longer side exceeds 2024.
                    bigSizeModifyStatus = maxSize > bigSizeThreshold
                }
            }
            "heightFix" -> {
                val currentWidth = component.contentWidth
                val currentHeight = component.contentHeight
                val originWidth = component.bitmapWidth
                val originHeight = component.bitmapHeight
                val maxSize = maxOf(originWidth, originHeight)
                // Mirrors widthFix with the axes swapped: width is derived from the content height
                // and the bitmap's aspect ratio.
                if(originHeight > 0 && currentHeight > 0) {
                    val ratio = currentHeight / originHeight.toFloat()

                    val finalWidth = (originWidth * ratio).toInt()
                    if(abs(currentWidth - finalWidth) <= 2) {
                        bigSizeModifyStatus = false
                        return
                    }

                    component.setStyleWidth(finalWidth)
                    bigSizeModifyStatus = maxSize > bigSizeThreshold
                }
            }
            else -> {
                // Modes that do not resize the component always clear the flag.
                bigSizeModifyStatus = false
            }
        }
    }

    override fun registerGesture(gesture: GestureDispatcher?) {
        this.mGestureDispatcher = gesture
    }

    override val gestureDispatcher: GestureDispatcher?
        get() = mGestureDispatcher

    var mGestureDispatcher: GestureDispatcher? = null

    /**
     * If the dispatcher consumes the pointer event, the method returns false at once and skips the
     * dispatcher's touch handling, super and hover handling. Otherwise `or` does not
     * short-circuit, so super.onTouchEvent runs even when the dispatcher already handled the
     * event.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        var result = false
        if (mGestureDispatcher?.dispatchPointerEvent(event) == true) {
            return false
        }
        result = result or (mGestureDispatcher?.onTouchEvent(this, event) == true)
        result = result or super.onTouchEvent(event)
        mGestureDispatcher?.dispatchHoverClass(event)
        return result
    }

    companion object {
        /**
         * Compared as a Float against the bitmap's larger Int dimension.
         */
        val bigSizeThreshold = 2024f
    }
}
