/*
 * An image view built on a Fresco drawee. It maps uni-app resize modes to drawee scale types. For
 * widthFix and heightFix it resizes the owning component's style from the bitmap aspect ratio. It
 * also sends touches to an optional gesture dispatcher. Setting resizeMode rewrites the
 * hierarchy's actual image scale type at once. updateBigSizeStatus reads the current resizeMode
 * together with the component's content and bitmap sizes. onTouchEvent only routes events to the
 * dispatcher after registerGesture has stored one.
 */
package io.dcloud.uniapp.ui.view.image

import android.content.Context
import android.text.TextUtils
import android.view.MotionEvent
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.GenericDraweeView
import io.dcloud.transition.FocalPointScaleType
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.ui.component.ImageComponent
import io.dcloud.uniapp.ui.gesture.GestureDispatcher
import io.dcloud.uniapp.ui.gesture.GestureObservable
import kotlin.math.max

class UniImageView(context: Context) : GenericDraweeView(context), GestureObservable {
    var resizeMode = "scaleToFill"
        set(value) {
            field = value
            // FIT_XY is the default, so an empty mode stretches the image. So does any
            // unrecognised mode, including widthFix and heightFix.
            var scaleType: ScalingUtils.ScaleType = ScalingUtils.ScaleType.FIT_XY
            if (!TextUtils.isEmpty(resizeMode)) {
                // stretch is treated as an alias of scaleToFill.
                val sc = if("stretch" == value) "scaleToFill" else value
                // Positional modes build a FocalPointScaleType. Its first two arguments are the
                // focal point's x and y fractions (top right is 1, 0), and its third is the engine
                // scale.
                when (sc) {
                    "scaleToFill" -> scaleType = ScalingUtils.ScaleType.FIT_XY
                    "aspectFit", "contain" -> scaleType = ScalingUtils.ScaleType.FIT_CENTER
                    "aspectFill", "cover" -> scaleType = ScalingUtils.ScaleType.CENTER_CROP
                    "center" -> scaleType = FocalPointScaleType(0.5f, 0.5f, scale)
                    "top" -> scaleType = FocalPointScaleType(0.5f, 0f, scale)
                    "top left" -> scaleType = FocalPointScaleType(0f, 0f, scale)
                    "top right" -> scaleType = FocalPointScaleType(1f, 0f, scale)
                    "left" -> scaleType = FocalPointScaleType(0f, 0.5f, scale)
                    "right" -> scaleType = FocalPointScaleType(1f, 0.5f, scale)
                    "bottom" -> scaleType = FocalPointScaleType(0.5f, 1f, scale)
                    "bottom right" -> scaleType = FocalPointScaleType(1f, 1f, scale)
                    "bottom left" -> scaleType = FocalPointScaleType(0f, 1f, scale)
                }
            }
            hierarchy.actualImageScaleType = scaleType
        }

    /**
     * Read once from UniSDKEngine at construction and passed to every positional scale type.
     */
    private val scale = UniSDKEngine.scale

    // widthFix/heightFix 调整了尺寸且图片超过阈值时为 true
    var bigSizeModifyStatus: Boolean = false
    var mGestureDispatcher: GestureDispatcher? = null
    /**
     * Switches the drawee fade-in between 300 ms and none. The null check skips the change when
     * there is no hierarchy.
     */
    fun setFadeShow(isShow: Boolean) {
        if (hierarchy != null) {
            if (isShow) {
                hierarchy.fadeDuration = 300
            } else {
                hierarchy.fadeDuration = 0
            }
        }
    }

    /**
     * widthFix keeps the content width and derives the style height; heightFix does the reverse. A
     * size is only written when it differs from the current one by more than 2, so small rounding
     * gaps leave it alone. The flag turns true only when a size was written and the larger bitmap
     * side exceeds bigImageThreshold. With a zero bitmap or content size, the flag keeps its
     * previous value.
     */
    fun updateBigSizeStatus(component: ImageComponent) {
        when (resizeMode) {
            "widthFix" -> {
                val contentWidth = component.getContentWidth()
                val contentHeight = component.getContentHeight()
                val bitmapWidth = component.getBitmapWidth()
                val bitmapHeight = component.getBitmapHeight()
                val maxBitmapSize = max(bitmapWidth, bitmapHeight)
                if (bitmapWidth > 0 && contentWidth > 0) {
                    // Example: a 4000x3000 bitmap at content width 400 gives 3000 * 0.1 = 300. If
                    // the content height is 100, the style height becomes 300, and since 4000 >
                    // 2024 the flag turns true.
                    val height = (bitmapHeight * (contentWidth / bitmapWidth.toFloat())).toInt()
                    if (kotlin.math.abs(contentHeight - height) > 2) {
                        component.setStyleHeight(height)
                        bigSizeModifyStatus = maxBitmapSize > bigImageThreshold
                    } else {
                        bigSizeModifyStatus = false
                    }
                }
            }

            "heightFix" -> {
                val contentWidth = component.getContentWidth()
                val contentHeight = component.getContentHeight()
                val bitmapWidth = component.getBitmapWidth()
                val bitmapHeight = component.getBitmapHeight()
                val maxBitmapSize = max(bitmapWidth, bitmapHeight)
                if (bitmapHeight > 0 && contentHeight > 0) {
                    // Example: a 1000x500 bitmap at content height 250 gives 0.5 * 1000 = 500. The
                    // width is written, but 1000 is not above 2024, so the flag is false.
                    val width = ((contentHeight / bitmapHeight.toFloat()) * bitmapWidth).toInt()
                    if (kotlin.math.abs(contentWidth - width) > 2) {
                        component.setStyleWidth(width)
                        bigSizeModifyStatus = maxBitmapSize > bigImageThreshold
                    } else {
                        bigSizeModifyStatus = false
                    }
                }
            }

            else -> {
                bigSizeModifyStatus = false
            }
        }
    }

    override fun registerGesture(gesture: GestureDispatcher?) {
        this.mGestureDispatcher = gesture
    }

    override fun getGestureDispatcher(): GestureDispatcher? {
        return this.mGestureDispatcher
    }

    /**
     * If the dispatcher consumes the pointer event, the method returns false and skips the base
     * handler and hover handling. Otherwise it returns true when either the dispatcher or the base
     * view handled the event.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (mGestureDispatcher != null && mGestureDispatcher!!.dispatchPointerEvent(event)) {
            // 如果 那自定义的gesture拦截了自己就不上报了，和以前保持一致
            return false
        }
        var flag = false
        if (mGestureDispatcher != null) {
            flag = mGestureDispatcher!!.onTouchEvent(this, event)
        }
        // The base handler runs even when the dispatcher returned true, so the view's own touch
        // handling still sees the event.
        var flag2 = super.onTouchEvent(event)
        flag2 = flag2 or flag
        // Hover classes are updated after both handlers, for every event the dispatcher did not
        // consume.
        mGestureDispatcher?.dispatchHoverClass(event)
        return flag2
    }

    companion object {
        /**
         * Compared against the larger bitmap side in updateBigSizeStatus, and exposed read-only
         * through getBigImageThreshold.
         */
        private val bigImageThreshold: Float = 2024f

        fun getBigImageThreshold(): Float {
            return bigImageThreshold
        }
    }
}
