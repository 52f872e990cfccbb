/*
 * Helpers for capturing views into bitmaps, reading screen and navigation-bar sizes, and working
 * with colour alpha and border drawables. takeScreenshot resolves which view to draw and its size,
 * hides scrollbars, fills the background, and draws through RenderContainer or captureView before
 * restoring the scrollbars. captureView draws the tree by hand only when it holds a TextureView.
 * isAllScreenDevice keeps its answer in two shared fields, so only its first call does any work.
 */
package io.dcloud.uniapp.util

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.util.DisplayMetrics
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import androidx.core.view.children
import androidx.core.view.get
import io.dcloud.animation.BorderDrawable
import io.dcloud.transition.NavigationBarHelper
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.ui.RenderContainer
import io.dcloud.uniapp.runtime.IUniNativeElement
import io.dcloud.uniapp.ui.view.refresh.wrapper.BounceSmartScrollerView
import io.dcloud.uniapp.ui.view.scroller.UniHorizontalScrollerView
import io.dcloud.uniapp.ui.view.scroller.UniScrollerView
import kotlin.math.roundToInt

object ViewUtils {

    var mHasCheckAllScreen = false
    var mIsAllScreenDevice = false

    /**
     * Records which scrollbar axis was on, so the same axis can be turned back on after capture.
     */
    class ViewInfo(val view: View, val isVertical: Boolean)

    /**
     * True if this view or any descendant is a TextureView.
     */
    private fun containsTextureView(view: View): Boolean {
        val isTextViewContained = if (view is ViewGroup) {
            view.children.firstOrNull {
                containsTextureView(it)
            } != null
        } else view is TextureView
        return isTextViewContained

    }

    /**
     * Walks the tree manually, drawing each view at offsets built up from its ancestors, and takes
     * each TextureView's image from its bitmap.
     */
    private fun captureTextureView(
        view: View, canvas: Canvas, left: Float = 0f, top: Float = 0f
    ) {
        // Hidden or gone views are skipped along with their whole subtree.
        if (view.visibility != View.VISIBLE) {
            return
        }
        if (view is ViewGroup) {
            canvas.save()
            canvas.translate(left, top)
            // The background alpha is scaled by the view's alpha, e.g. 0.5 gives 128, and the old
            // alpha is put back after drawing.
            view.background?.run {
                val oldAlpha = alpha
                alpha = (view.alpha * 255).roundToInt()
                setBounds(0, 0, view.width, view.height)
                draw(canvas)
                alpha = oldAlpha
            }
            //调用View的onDraw绘制内容
            try {
                // getDeclaredMethod only finds onDraw declared on the runtime class itself; if it
                // is absent the exception is swallowed and only the background is drawn.
                val declaredMethod = view.javaClass.getDeclaredMethod(
                    "onDraw", Canvas::class.java
                )
                declaredMethod.isAccessible = true
                declaredMethod.invoke(view, canvas)
            } catch (e: Exception) {
            }
            // The canvas is restored before the children are drawn, so each child is placed by the
            // accumulated left/top rather than by a canvas translation.
            canvas.restore()
            view.children.forEach {
                captureTextureView(it, canvas, it.x + left, it.y + top)
            }
        } else if (view is TextureView) {
            // If the TextureView has no bitmap available, nothing is drawn for it.
            view.bitmap?.also {
                canvas.drawBitmap(it, left, top, null)
            }
        } else {
            canvas.save()
            canvas.translate(left, top)
            view.draw(canvas)
            canvas.restore()
        }
    }

    /**
     * 获取真正的屏幕高度
     *
     * @param context
     * activity
     * @return 真正的屏幕高度，包括了无边框屏幕的状态栏部分
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private fun getHeightOfAllScreen(context: Activity): Int {
        val metrics = context.resources.displayMetrics
        val defaultDisplayHeight = metrics.heightPixels
        val isHorizontal = metrics.widthPixels < defaultDisplayHeight
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getRealMetrics(metrics)
        val allScreenHeight = metrics.heightPixels
        return if (metrics.widthPixels > allScreenHeight && isHorizontal) {
            defaultDisplayHeight
        } else {
            allScreenHeight
        }
    }

    @SuppressLint("NewApi")
    private fun getHasScrollbarsViews(view: View, viewArray: ArrayList<ViewInfo>) {
        // Post-order: descendants are added before the view itself. A view with both bars on is
        // recorded only as vertical, so its horizontal bar stays visible.
        if (view is ViewGroup) {
            view.children.forEach {
                getHasScrollbarsViews(it, viewArray)
            }
        }
        if (view.isVerticalScrollBarEnabled) {
            viewArray.add(ViewInfo(view, true))
        } else if (view.isHorizontalScrollBarEnabled) {
            viewArray.add(ViewInfo(view, false))
        }
    }

    @SuppressLint("NewApi")
    private fun setScrollBarEnabled(info: ViewInfo, isEnabled: Boolean) {
        if (info.isVertical) {
            info.view.isVerticalScrollBarEnabled = isEnabled
        } else {
            info.view.isHorizontalScrollBarEnabled = isEnabled
        }
    }

    /**
     * 判断是否为不透明的色值
     */
    fun getOpacityFromColor(color: Int): Int {
        // The top byte is alpha: 0x00 gives TRANSPARENT, 0xFF gives OPAQUE, and anything else,
        // e.g. 0x80FF0000, gives TRANSLUCENT.
        return when (color ushr 24) {
            0 -> PixelFormat.TRANSPARENT

            255 -> PixelFormat.OPAQUE

            else -> PixelFormat.TRANSLUCENT
        }
    }


    /**
     * @param color        原色值
     * @param alpha 透明度，会乘以原色值透明度的乘积作为新色值的透明度，取值范围为 0-255
     * @return 新的色值
     */
    fun multiplyColorAlpha(color: Int, alpha: Int): Int {
        // alpha + (alpha shr 7) maps 0..255 onto 0..256, so shr 8 approximates division by 255.
        // For source alpha 0xFF and alpha 128: 255*129=32895, shr 8 gives 128, so the result alpha
        // is 0x80.
        if (alpha == 255) {
            return color
        }
        return if (alpha == 0) {
            color and 0x00FFFFFF
        } else (((color ushr 24) * (alpha + (alpha shr 7)) shr 8 shl 24)
                or (color and 0x00FFFFFF))
    }

    /**
     * 获取控件的边框对象
     */
    fun getBorderDrawable(view: View): BorderDrawable? {
        // Returns the background itself if it is a BorderDrawable; otherwise returns the first
        // BorderDrawable layer of a LayerDrawable with more than one layer. A single-layer
        // LayerDrawable is not searched.
        val mBackground = view.background
        if (mBackground != null && mBackground is BorderDrawable) {
            return mBackground
        } else if (mBackground != null && mBackground is LayerDrawable && (mBackground).numberOfLayers > 1) {
            val count = mBackground.numberOfLayers
            for (i in 0 until count) {
                val drawable = mBackground.getDrawable(i)
                if (drawable is BorderDrawable) {
                    return drawable
                }
            }
        }
        return null
    }

    fun onScreenArea(view: View?): Boolean {
        if (view == null || view.visibility != View.VISIBLE) {
            return false
        }
        val location = IntArray(2)
        view.getLocationOnScreen(location)

        // MATCH_PARENT and WRAP_CONTENT are negative, so those fall back to the measured height.
        var viewHeight = view.layoutParams?.height
        if (viewHeight == null || viewHeight < 0) {
            viewHeight = view.height
        }

        // 顶部在屏幕内，或视图跨越屏幕顶部
        return (location[1] > 0 && location[1] - getScreenHeight(UniSDKEngine.application) < 0)
                || (location[1] + viewHeight > 0 && location[1] <= 0)
    }

    /**
     * Uses application-area metrics, unlike getRealScreenHeight, which reads the full display
     * through getRealMetrics.
     */
    fun getScreenHeight(cxt: Context? = null): Int {
        val ctx = cxt ?: UniSDKEngine.application
        return ctx.resources.displayMetrics.heightPixels
    }

    fun getScreenWidth(cxt: Context? = null): Int {
        val ctx = cxt ?: UniSDKEngine.application
        return ctx.resources.displayMetrics.widthPixels
    }

    fun getRealScreenHeight(context: Activity): Int {
        val metrics = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getRealMetrics(metrics)
        return metrics.heightPixels
    }

    fun getRealScreenWidth(context: Activity): Int {
        val metrics = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getRealMetrics(metrics)
        return metrics.widthPixels
    }

    fun takeScreenshot(
        v: View,
        offsetX: Int = 0,
        offsetY: Int = 0,
        backgroundColor: Int = Color.WHITE,
        quality: String = "auto",
        retainScrollbar: Boolean = false,
        element: IUniNativeElement? = null
    ): Bitmap? {
        val view: View
        val height: Int
        val width: Int

        // For scrollers the first content child is captured, so the image covers the whole
        // scrolled content rather than the viewport.
        if (v is UniScrollerView) {
            view = v[0]
            height = view.height
            width = view.width
        } else if (v is UniHorizontalScrollerView) {
            view = v[0]
            height = view.height
            width = v[0].width
        } else if (v is BounceSmartScrollerView) {
            view = v.innerView[0]
            height = view.height
            width = view.width
        } else if (element?.tagName == "WEB-VIEW") {
            if (APKConfig.DEBUG && APKConfig.AUTO_TEST) {
                view = element.getAndroidView<WebView>() ?: return null
                // Full page height in pixels, e.g. contentHeight 2000 at scale 2.625 gives 5250.
                height = (view.contentHeight * view.scale).roundToInt()
                width = view.width
            } else {
                view = v
                height = view.height
                width = view.width

            }
        } else {
            view = v
            height = view.height
            width = view.width
        }
        // A zero size means nothing is laid out; this returns null before any scrollbar is
        // touched.
        if (width <= 0 || height <= 0) {
            LogUtils.e("takeScreenshot", "takeScreenshot Error : view width or height is 0")
            return null
        }
        val hasScrollbarsViews = arrayListOf<ViewInfo>()


        // The scrollbars turned off here are turned back on after drawing, by the block near the
        // end.
        if (!retainScrollbar) {
            getHasScrollbarsViews(view, hasScrollbarsViews)
            if (hasScrollbarsViews.isNotEmpty()) {
                hasScrollbarsViews.forEach {
                    setScrollBarEnabled(it, false)
                }
            }
        }


        // Width and height shrink by the offsets, which must stay below them. "low" uses RGB_565
        // and "high" uses ARGB_8888; any other value uses ARGB_8888 on API 26+ and RGB_565 below
        // it.
        val bitmap = if (quality == "low") {
            Bitmap.createBitmap(
                width - offsetX, height - offsetY, Bitmap.Config.RGB_565
            )
        } else if (quality == "high") {
            Bitmap.createBitmap(
                width - offsetX, height - offsetY, Bitmap.Config.ARGB_8888
            )
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Bitmap.createBitmap(
                    width - offsetX, height - offsetY, Bitmap.Config.ARGB_8888
                )
            } else {
                Bitmap.createBitmap(
                    width - offsetX, height - offsetY, Bitmap.Config.RGB_565
                )
            }
        }
        val canvas = Canvas(bitmap)


        // Fills first so that uncovered pixels take the given colour; TRANSPARENT skips the fill.
        if (backgroundColor != Color.TRANSPARENT) {
            canvas.drawColor(backgroundColor)
        }
        // When the direct parent is a RenderContainer, drawing and offset handling are handed to
        // it, with both the original and the resolved view.
        if (v.parent is RenderContainer) {
            (v.parent as RenderContainer).drawFixedView(
                canvas, v, view, offsetX, offsetY
            )
        } else {

            // Shifts drawing so the point (offsetX, offsetY) lands at the bitmap origin, e.g.
            // offsetX 100 on a 1080-wide view yields the 980 columns from x=100.
            canvas.translate(-offsetX.toFloat(), -offsetY.toFloat())

            captureView(view, canvas)
        }
        // retainScrollbar为false时，之前隐藏了滚动条，这里恢复一下
        if (!retainScrollbar && hasScrollbarsViews.isNotEmpty()) {
            hasScrollbarsViews.forEach {
                setScrollBarEnabled(it, true)
            }
        }
        return bitmap
    }

    fun captureView(view: View, canvas: Canvas) {
        // The manual walk is used only when a TextureView is somewhere in the tree; otherwise the
        // normal View.draw path is used.
        if (containsTextureView(view)) {
            captureTextureView(view, canvas)
        } else {
            view.draw(canvas)
        }
    }

    /**
     *
     * 判断是否为全面屏，可以全屏显示元素的设备
     *
     * @param context
     * Activity
     * @return true，全面屏
     */
    fun isAllScreenDevice(context: Activity): Boolean {
        if (mHasCheckAllScreen) {
            return mIsAllScreenDevice
        }

        // The flag is set before any check, so every later call returns the cached value,
        // including the early false below API 21.
        mHasCheckAllScreen = true
        mIsAllScreenDevice = false
        // 低于 API 21的，都不会是全面屏。。。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false
        }
        // 刘海屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val displayCutout =
                context.window.decorView.rootWindowInsets?.displayCutout
            if (displayCutout != null) {
                mIsAllScreenDevice = true
                return true
            }
        }

        val windowManager =
            context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val point = Point()
        display.getRealSize(point)
        var width: Float
        var height: Float
        // Orders the sides so height is the longer one, then tests the ratio, e.g. 2340/1080 ≈
        // 2.17 passes while 1920/1080 ≈ 1.78 does not.
        if (point.x < point.y) {
            width = point.x.toFloat()
            height = point.y.toFloat()
        } else {
            width = point.y.toFloat()
            height = point.x.toFloat()
        }
        if (height / width >= 1.97f) {
            mIsAllScreenDevice = true
        }
        return mIsAllScreenDevice
    }

    /**
     * Reads the system navigation_bar_height dimen. Returns 0 when hasNavBar is false or the
     * resource is not found, and does not check whether the bar is showing.
     */
    fun getNavigationBarHeight(activity: Activity, hasNavBar: Boolean): Int {
        var navBarHeight = 0
        if (hasNavBar) {
            val resources = activity.resources
            val resourceId = resources.getIdentifier(
                "navigation_bar_height", "dimen", "android"
            )
            //获取NavigationBar的高度
            if (resourceId > 0) {
                navBarHeight = resources.getDimensionPixelSize(resourceId)
            }
        }
        return navBarHeight
    }


    /**
     * 判断设备是否存在NavigationBar
     */
    fun isNavigationBarExist(activity: Activity): Boolean {
        // The decor-view path looks for a visible child whose resource entry name is
        // navigationBarBackground. getResourceEntryName throws for ids that have no resource name,
        // and such children are skipped.
        if (NavigationBarHelper.checkByDecorView()) {
            val vp = activity.window.decorView as ViewGroup
            for (i in 0 until vp.childCount) {
                vp.getChildAt(i).context.packageName
                try {
                    if (vp.getChildAt(i).id != View.NO_ID && "navigationBarBackground" == activity.resources
                            .getResourceEntryName(
                                vp.getChildAt(
                                    i
                                ).id
                            )
                    ) {
                        if (vp.getChildAt(i).visibility == View.VISIBLE) {
                            return true
                        }
                    }
                } catch (e: Exception) {
                }
            }
            return false
        } else {
            val rect = Rect()
            val metrics = DisplayMetrics()
            activity.window.decorView.getWindowVisibleDisplayFrame(rect)
            activity.windowManager.defaultDisplay.getRealMetrics(metrics)
            // Without the decor-view check, a gap between the real display height and the bottom
            // of the visible frame counts as a bar, e.g. real height 2340 against 0+2214.
            if (metrics.heightPixels != rect.top + rect.height()) {
                return true
            }
            return false
        }
    }


    /**
     * Draws the second bitmap onto the first at (left, top), then recycles it, so the caller must
     * not use fixedContainerBitmap afterwards.
     */
    fun mergeBitmap(bitmap: Bitmap, fixedContainerBitmap: Bitmap, left: Float = 0f, top: Float = 0f) {
        Canvas(bitmap).drawBitmap(fixedContainerBitmap, left, top, null)
        fixedContainerBitmap.recycle()
    }
}
