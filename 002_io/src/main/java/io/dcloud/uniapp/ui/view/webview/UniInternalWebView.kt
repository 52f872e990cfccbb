/*
 * Hosts web content and decides, gesture by gesture, whether the WebView or its scrolling parent
 * owns the touch. dispatchTouchEvent claims each gesture on press and hands it back to the parent
 * only when the page already sits at an edge and the drag pushes outward along the axes named by
 * mNestedScrollType. onTouchEvent then routes events through the optional gesture dispatcher
 * before the WebView's own handling. observeContentHeight injects script into the loaded page that
 * keeps reporting the document height and returns the width used by the horizontal edge tests.
 */
package io.dcloud.uniapp.ui.view.webview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView
import io.dcloud.uniapp.ui.gesture.GestureDispatcher
import kotlin.math.abs

internal class UniInternalWebView(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    //手势响应事件
    internal var mGestureDispatcher: GestureDispatcher? = null
    // 滚动问题
    internal var mNestedScrollType = "all" // none ,vertical,horizontal,all

    /**
     * Read once when the view is created; the edge tests multiply content sizes by it to compare
     * them with scroll positions in pixels.
     */
    internal var mScale: Float = super.getScale()
    /**
     * Filled by observeContentHeight; the vertical edge tests below use the WebView's own
     * contentHeight rather than this field.
     */
    internal var mContentHeight: Float = 0f
    /**
     * Stays 0 until observeContentHeight's callback delivers a width, so until then the right-edge
     * test passes for any leftward drag.
     */
    private var contentWidth: Float = 0f
    /**
     * Press position recorded on ACTION_DOWN; every move is measured against it, not against the
     * previous move.
     */
    private var touchDownX: Float = 0f
    private var touchDownY: Float = 0f

    override fun onTouchEvent(event: MotionEvent): Boolean {
        mGestureDispatcher?.let { dispatcher ->
            if (dispatcher.dispatchPointerEvent(event)) {
                // When the dispatcher takes the event as a pointer event, returning false reports
                // it unhandled, and neither hover handling nor the WebView sees it.
                return false
            }
            dispatcher.dispatchHoverClass(event)
            // `or` does not short-circuit, so the WebView still receives the event even when the
            // dispatcher already handled it.
            return dispatcher.onTouchEvent(this, event) or super.onTouchEvent(event)
        }
        return super.onTouchEvent(event)
    }


    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (mNestedScrollType == "none") {
            // In none mode the parent is never allowed to intercept, so the page keeps every
            // gesture.
            parent?.requestDisallowInterceptTouchEvent(true)
            return super.dispatchTouchEvent(event)
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchDownX = event.x
                touchDownY = event.y
                // Claims the gesture on press; the parent only gets it back through the edge
                // checks on later moves.
                parent?.requestDisallowInterceptTouchEvent(true)
            }

            MotionEvent.ACTION_MOVE -> {
                val moveX = abs(event.x - touchDownX)
                val moveY = abs(event.y - touchDownY)
                when (mNestedScrollType) {
                    "vertical" -> {
                        // Released when at the top and dragging down, or within 5px of the bottom
                        // and dragging up, with the drag mostly vertical: down 30 and across 10
                        // gives 30 > 20, so the parent may scroll; down 30 and across 20 does not.
                        if ((scrollY <= 0 && event.y > touchDownY && moveY > moveX * 2)
                            || (scrollY + height + 5 >= contentHeight * mScale && event.y < touchDownY && moveY > moveX * 2)
                        ) {
                            parent?.requestDisallowInterceptTouchEvent(false)
                        }
                    }

                    "horizontal" -> {
                        // Same rule sideways: at the left edge dragging right, or within 5px of
                        // the right end dragging left, with horizontal travel more than twice the
                        // vertical.
                        if ((scrollX <= 0 && event.x > touchDownX && moveX > moveY * 2) ||
                            (scrollX + width + 5 >= contentWidth * mScale
                                    && event.x < touchDownX
                                    && moveX > moveY * 2)
                        ) {
                            parent?.requestDisallowInterceptTouchEvent(false)
                        }
                    }

                    "all" -> {
                        // Any of the four edge cases above releases the gesture to the parent.
                        if ((scrollY <= 0 && event.y > touchDownY && moveY > moveX * 2)
                            || (scrollY + height + 5 >= contentHeight * mScale
                                    && event.y < touchDownY
                                    && moveY > moveX * 2)
                            || (scrollX <= 0 && event.x > touchDownX && moveX > moveY * 2)
                            || (scrollX + width + 5 >= contentWidth * mScale
                                    && event.x < touchDownX
                                    && moveX > moveY * 2)
                        ) {
                            parent?.requestDisallowInterceptTouchEvent(false)
                        }
                    }
                }
            }

        }
        return super.dispatchTouchEvent(event)
    }


    fun observeContentHeight() {
        // 获得当前的真实高度
        mContentHeight = super.getContentHeight().toFloat()
        // Reports scrollHeight once, then again whenever a DOM mutation changes it; the returned
        // scrollWidth becomes the callback's result.
        val js = """javascript:(function() {
    try {
        let currentHeight = document.documentElement.scrollHeight;
        window.__uniapp_x_.onContentHeightChange(currentHeight);
        let lastHeight = currentHeight;
        new MutationObserver(function () {
            currentHeight = document.documentElement.scrollHeight;
            if (currentHeight != lastHeight) {
                lastHeight = currentHeight;
                window.__uniapp_x_.onContentHeightChange(currentHeight);
            }
        }).observe(document.documentElement, {
            subtree: true,
            childList: true,
            attributes: true
        });
        return document.documentElement.scrollWidth;
    } catch (err) {
        console.log(JSON.stringify(err));
    }
})();"""
        // The result arrives as a JSON string; when the script throws it returns nothing, the
        // string is "null", and contentWidth is left unchanged.
        evaluateJavascript(js){ widthStr ->
            // 获得当前真实宽度,用于横向滚动
            if (widthStr == "null") return@evaluateJavascript
            contentWidth = widthStr.toFloat()
        }
    }
}
