/*
 * Provides helpers for Android views: screen and display sizes, full-screen and navigation bar
 * detection, alpha math on ARGB ints, border drawable lookup and bitmap snapshots of views. In
 * takeScreenshot, the code first picks the view to capture and hides the scrollbars that
 * getHasScrollbarsViews finds. It then draws through RenderContainer.drawFixedView or captureView,
 * and finally re-enables the same scrollbars. captureView pulls TextureView frames separately with
 * getBitmap and paints them at their summed child offsets. isAllScreenDevice caches its answer in
 * two public fields, so the first activity checked decides every later call unless those fields
 * are reset.
 */
package io.dcloud.uniapp.util

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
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

import io.dcloud.transition.BorderDrawable
import io.dcloud.transition.NavigationBarHelper
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.ui.RenderContainer
import io.dcloud.uniapp.ui.view.refresh.wrapper.BounceSmartScrollerView
import io.dcloud.uniapp.ui.view.scroller.UniHorizontalScrollerView
import io.dcloud.uniapp.ui.view.scroller.UniScrollerView
import io.dcloud.uniapp.ui.view.webview.UniWebView

import kotlin.math.roundToInt

object ViewUtils {
    /**
     * Walks the tree depth first. Only TextureView leaves paint anything, and a TextureView whose
     * getBitmap returns null is skipped.
     */
    private fun captureTextureView(view: View, canvas: Canvas, left: Float = 0f, top: Float = 0f) {
        if (view is ViewGroup) {
            for (child in view.children) {
                // Each child is drawn at its own x and y, offset by the position of its parent.
                captureTextureView(child, canvas, left + child.x, top + child.y)
            }
        } else if (view is TextureView) {
            val bitmap: Bitmap? = view.bitmap
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, left, top, null)
            }
        }
    }

    private fun getHeightOfAllScreen(context: Activity): Int {
        val mDm = context.resources.displayMetrics
        // The height is read before getRealMetrics overwrites the same metrics object in place.
        val h = mDm.heightPixels
        val isScreenPortrait = mDm.widthPixels < mDm.heightPixels
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getRealMetrics(mDm)
        // 原为竖屏而真实尺寸为横屏时，保留原高度
        return if (isScreenPortrait && mDm.widthPixels > mDm.heightPixels) h else mDm.heightPixels
    }

    /**
     * Collects views in post-order, so children come before their parent. A view with both bars
     * enabled is recorded only as vertical, so only its vertical bar is later hidden.
     */
    private fun getHasScrollbarsViews(view: View, viewArray: ArrayList<ViewInfo>) {
        if (view is ViewGroup) {
            for (child in view.children) {
                getHasScrollbarsViews(child, viewArray)
            }
        }
        if (view.isVerticalScrollBarEnabled)
            viewArray.add(ViewInfo(view, true))
        else if (view.isHorizontalScrollBarEnabled)
            viewArray.add(ViewInfo(view, false))
    }

    private fun setScrollBarEnabled(info: ViewInfo, isEnabled: Boolean) {
        if (info.isVertical) {
            info.view.isVerticalScrollBarEnabled = isEnabled
        } else {
            info.view.isHorizontalScrollBarEnabled = isEnabled
        }
    }

    /**
     * 获取颜色的透明值
     * @param color ARGB 颜色值
     * @return 颜色透明度标记：全透明 -2，不透明 -1，半透明 -3
     */
    fun getOpacityFromColor(color: Int): Int {
        // ushr yields the top byte as 0..255 whatever the sign of color, e.g. 0x80FF0000 gives 128
        // and so -3. The results match PixelFormat TRANSPARENT, OPAQUE and TRANSLUCENT.
        val alpha = color ushr 24
        return when (alpha) {
            0 -> -2
            255 -> -1
            else -> -3
        }
    }

    /**
     * The mask 16777215 keeps the RGB bytes. alpha + (alpha shr 7) maps 0..255 onto 0..256, so shr
     * 8 divides roughly by 255: source alpha 200 with alpha 128 gives 200 * 129 shr 8 = 100.
     */
    fun multiplyColorAlpha(color: Int, alpha: Int) = if (alpha == 255) {
        color
    } else if (alpha == 0) {
        color and 16777215
    } else {
        color.ushr(24).times(alpha + (alpha shr 7)).shr(8).shl(24) or (color and 16777215)
    }

    /**
     * Returns the background itself or the first BorderDrawable in layer order. A LayerDrawable
     * with a single layer is not searched.
     */
    fun getBorderDrawable(view: View): BorderDrawable? {
        val background = view.background
        if (background is BorderDrawable) {
            return background
        } else if (background is LayerDrawable && background.numberOfLayers > 1) {
            for (i in 0 until background.numberOfLayers) {
                val layerDrawable = background.getDrawable(i)
                if (layerDrawable is BorderDrawable) {
                    return layerDrawable
                }
            }
        }
        return null
    }

    /**
     * 计算view是否在当前屏幕上或会出现在界面上
     */
    fun onScreenArea(view: View?): Boolean {
        if (view == null || view.visibility != View.VISIBLE) {
            return false
        }
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        // An explicit non-negative layout height wins. MATCH_PARENT and WRAP_CONTENT are negative,
        // so those fall back to the measured height.
        var height: Int = view.layoutParams?.height?.takeIf { it >= 0 } ?: view.height
        val y = location[1]
        // True when the top edge lies strictly inside the screen, or when the top is at or above
        // zero and the bottom is below it, e.g. y = -50 with height 100 ends at 50. The screen
        // height always comes from the application, not from the view's context.
        return (y > 0 && y - getScreenHeight(UniSDKEngine.application) < 0) || (y + height > 0 && y <= 0)
    }

    /**
     * 获取屏幕高度
     *
     * demension -> pixel
     */
    fun getScreenHeight(cxt: Context? = null): Int {
        return (cxt ?: UniSDKEngine.application).resources.displayMetrics.heightPixels
    }

    /**
     * 获取屏幕宽度
     *
     * demension -> pixel
     */
    fun getScreenWidth(cxt: Context? = null): Int {
        return (cxt ?: UniSDKEngine.application).resources.displayMetrics.widthPixels
    }

    fun getRealScreenHeight(context: Activity): Int {
        val mDm = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // getRealMetrics reports the full display, including the areas taken by system bars,
        // unlike resources.displayMetrics.
        windowManager.defaultDisplay.getRealMetrics(mDm)
        return mDm.heightPixels
    }

    fun getRealScreenWidth(context: Activity): Int {
        val mDm = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getRealMetrics(mDm)
        return mDm.widthPixels
    }

    /**
     * 生成节点截图
     * @param offsetX offset（Precision adjustment）
     * @param offsetY offset（Precision adjustment）
     * @param backgroundColor 自定义背景色，为0时不绘制背景
     * @param quality 截图质量 高(auto) | 低(low) | 原始(high)
     * @param retainScrollbar 是否保留截图中的滚动条
     */
    fun takeScreenshot(
        v: View,
        offsetX: Int = 0,
        offsetY: Int = 0,
        backgroundColor: Int = Color.WHITE,
        quality: String = "auto",
        retainScrollbar: Boolean = false
    ): Bitmap? {
        // 获取save layer capture width和height
        val capture: View
        val captureW: Int
        var captureH: Int = 0
        // For scroller types the first child is captured, so the bitmap covers the whole content
        // rather than the viewport.
        if (v is UniWebView) {
            if (APKConfig.DEBUG && APKConfig.AUTO_TEST) {
                capture = v.mWebView
                // contentHeight is in CSS pixels and scale converts it to view pixels, e.g. 2000 *
                // 2.625 = 5250, which captures the full page height.
                val contentH = ((capture as WebView).contentHeight * capture.scale).roundToInt()
                LogUtils.d("webview height -> " + capture.height + " webview content height -> " + contentH)
                captureW = capture.width
                captureH = contentH
            } else {
                capture = v
                captureW = v.width
                captureH = v.height
            }
        } else if (v is UniScrollerView) {
            capture = v[0]
            captureW = v[0].width
            captureH = v[0].height
        } else if (v is UniHorizontalScrollerView) {
            capture = v[0]
            captureW = v[0].width
            captureH = v[0].height
        } else if (v is BounceSmartScrollerView) {
            capture = v.getInnerView()[0]
            captureW = capture.width
            captureH = capture.height
        } else {
            capture = v
            captureW = v.width
            captureH = v.height
        }
        // Bitmap.createBitmap rejects zero or negative sizes, so empty views end here with null.
        if (captureW <= 0 || captureH <= 0) {
            LogUtils.e("takeScreenshot", "takeScreenshot Error : view width or height is 0")
            return null
        }

        // mList records exactly the scrollbars turned off, so the same ones can be turned back on
        // after drawing.
        val mList: ArrayList<ViewInfo> = ArrayList()
        if (!retainScrollbar) {
            getHasScrollbarsViews(capture, mList)
            if (mList.isNotEmpty()) {
                for (i in mList) {
                    setScrollBarEnabled(i, false)
                }
            }
        }

        // "low" forces RGB_565 at 2 bytes per pixel with no alpha, and "high" forces ARGB_8888.
        // Any other value picks ARGB_8888 only on API 26 and up, so a 1080x5000 capture there
        // takes about 21.6 MB instead of 10.8 MB.
        val config = if (quality == "low") {
            Bitmap.Config.RGB_565
        } else if (quality == "high") {
            Bitmap.Config.ARGB_8888
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Bitmap.Config.ARGB_8888
        } else {
            Bitmap.Config.RGB_565
        }

        // The bitmap is shrunk by the offsets, and the negative translate below drops the first
        // offsetX columns and offsetY rows. With width 1080 and offsetX 20, for example, it keeps
        // columns 20..1079.
        val mSaveBitmap = Bitmap.createBitmap(
            captureW - offsetX,
            captureH - offsetY, config
        )
        val canvas = Canvas(mSaveBitmap)
        // Color.TRANSPARENT is 0, so a zero backgroundColor leaves the fresh bitmap unfilled.
        if (backgroundColor != Color.TRANSPARENT) {
            canvas.drawColor(backgroundColor)
        }
        // RenderContainer receives both the requested view and the captured one plus the raw
        // offsets, and no translate is applied on this path.
        if (v.parent is RenderContainer) {
            (v.parent as RenderContainer).drawFixedView(canvas, v, capture, offsetX, offsetY)
        } else {
            canvas.translate(-offsetX.toFloat(), -offsetY.toFloat())
            captureView(capture, canvas)
        }
        if (!retainScrollbar && mList.isNotEmpty()) {
            for (i in mList) {
                setScrollBarEnabled(i, true)
            }
        }
        return mSaveBitmap
    }

    /**
     * Matches the player by class name string, so no compile-time reference to that class is
     * needed. Other views draw first and get their TextureView frames painted on top.
     */
    fun captureView(view: View, canvas: Canvas) {
        // IjkPlayerView 先绘制 TextureView 内容，再在独立图层上绘制 view
        if (view::class.java.name == "io.dcloud.media.video.ijkplayer.media.IjkPlayerView") {
            captureTextureView(view, canvas)
            // The view draws into a separate layer over the full canvas bounds, and restoreToCount
            // composites it above the video frame drawn just before.
            val layerId = canvas.saveLayer(
                RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat()), null
            )
            view.draw(canvas)
            canvas.restoreToCount(layerId)
        } else {
            view.draw(canvas)
            captureTextureView(view, canvas)
        }
    }

    /**
     * Shared cache for isAllScreenDevice; mIsAllScreenDevice is only meaningful once
     * mHasCheckAllScreen is true.
     */
    var mHasCheckAllScreen = false
    var mIsAllScreenDevice = false

    /**
     * 是否是全面屏下
     * 全面屏：有刘海（DisplayCutout），或屏幕高宽比不小于1.97
     *
     */
    fun isAllScreenDevice(context: Activity): Boolean {
        if (mHasCheckAllScreen) {
            return mIsAllScreenDevice
        }
        // The flag is set before any check, so even the early false return below is cached.
        mHasCheckAllScreen = true
        mIsAllScreenDevice = false
        // 低于 API 21的，都不会是全面屏。。。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false
        }

        // API 28 adds DisplayCutout. rootWindowInsets is null when the decor view is not attached,
        // and then the aspect ratio test decides.
        if (Build.VERSION.SDK_INT >= 28) {
            val windowInsets = context.window.decorView.rootWindowInsets
            if (windowInsets?.displayCutout != null) {
                mIsAllScreenDevice = true
                return true
            }
        }
        val realSize = Point()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        display.getRealSize(realSize)
        val width: Int
        val height: Int
        // The sides are ordered so the ratio is the same in either orientation: 1080x2340 gives
        // 2.17 and counts, while 1080x1920 gives 1.78 and does not.
        if (realSize.x < realSize.y) {
            width = realSize.x
            height = realSize.y
        } else {
            width = realSize.y
            height = realSize.x
        }
        if (height.toFloat() / width.toFloat() >= 1.97f) {
            mIsAllScreenDevice = true
        }
        return mIsAllScreenDevice
    }

    /**
     * Reads the system dimen by name. The result is 0 when hasNavBar is false or the resource is
     * missing, and bar visibility is not checked here.
     */
    fun getNavigationBarHeight(activity: Activity, hasNavBar: Boolean) = if (!hasNavBar) 0 else {
        val resources: Resources = activity.resources
        val resourceId: Int = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val height = if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
        height
    }

    /**
     * 判断是否显示虚拟按键
     *
     */
    fun isNavigationBarExist(activity: Activity): Boolean {
        // One strategy scans decor children for a visible one whose resource entry name is
        // navigationBarBackground.
        if (NavigationBarHelper.checkByDecorView()) {
            val decorView = activity.window.decorView as ViewGroup
            for (i in 0 until decorView.childCount) {
                val child = decorView.getChildAt(i)
                child.context.packageName
                try {
                    // -1 is View.NO_ID. Ids with no entry name make getResourceEntryName throw,
                    // which the catch ignores.
                    if (decorView.getChildAt(i).id == -1) {
                        continue
                    }
                    if ("navigationBarBackground" == activity.resources.getResourceEntryName(decorView.getChildAt(i).id)) {
                        if (decorView.getChildAt(i).visibility == View.VISIBLE) {
                            return true
                        }
                    }
                } catch (_: Exception) {
                }
            }
            return false
        } else {
            val rect = Rect()
            val realDisplayMetrics = DisplayMetrics()
            activity.window.decorView.getWindowVisibleDisplayFrame(rect)
            activity.windowManager.defaultDisplay.getRealMetrics(realDisplayMetrics)
            // rect.top + rect.height() is the visible frame's bottom. A real height of 2340
            // against a bottom of 2214 means something occupies the bottom strip.
            return realDisplayMetrics.heightPixels != rect.top + rect.height()
        }
    }

    /**
     * Pairs a view with the scrollbar axis that was found enabled, so setScrollBarEnabled toggles
     * only that axis.
     */
    class ViewInfo(val view: View, val isVertical: Boolean)

    fun mergeBitmap(
        bitmap: Bitmap,
        fixedContainerBitmap: Bitmap,
        left: Float = 0f,
        top: Float = 0f
    ) {
        /**
         * Canvas needs a mutable bitmap. fixedContainerBitmap is recycled after drawing, so
         * callers must not use it afterwards.
         */
        val canvasNew = Canvas(bitmap)
        canvasNew.drawBitmap(fixedContainerBitmap, left, top, null)
        fixedContainerBitmap.recycle()
    }
}
