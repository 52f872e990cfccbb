/*
 * Sets its window up once, in init, and then lets the page content slide or fade in and out.
 * setContentView records the view, and showPage and dismissPage animate only that view. showPage
 * shows the window first and animates after. dismissPage animates first and dismisses in the end
 * step. Both skip the animation and call back at once when there is no recorded view, the type is
 * "none", or animation is off. The bar methods use the window's insets controller.
 */
package io.dcloud.transition

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import io.dcloud.uniapp.appframe.IUniNativePage
import io.dcloud.uniapp.util.UniUtil

/**
 * The full-screen, transparent window a dialog page is shown in. It opens and closes with the
 * page's animationType ("fade-in"/"fade-out", "slide-in-bottom"/"slide-out-bottom" and the other
 * slides, "none") over animationDuration ms (default 300); the back key goes to the handler.
 */
class PageDialog(context: Context, private val dialogPage: DialogPage, navigationBarColor: Int) :
    Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {

    /**
     * Set only by the single-View setContentView override; content added any other way leaves it
     * null and turns off the animations.
     */
    private var content: View? = null
    private var backPressedHandler: (() -> Boolean)? = null

    init {
        // Window features must be requested before any content is added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            // Without the dim flag, the page below shows through unshaded.
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Content draws behind the status and navigation bars, so the page itself must handle
            // insets.
            WindowCompat.setDecorFitsSystemWindows(this, false)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                statusBarColor = Color.TRANSPARENT
                // Inside apply, this is the Window; the constructor parameter of the same name
                // supplies the value.
                this.navigationBarColor = navigationBarColor
            }
        }
    }

    override fun setContentView(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
        content = view
        super.setContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** [handler] returns true when the back key was handled; the dialog itself does not close on it. */
    fun setOnBackPressedHandler(handler: () -> Boolean) {
        backPressedHandler = handler
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val handler = backPressedHandler
        if (handler == null) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        } else {
            // The handler's result is ignored, and the dialog stays open either way.
            handler()
        }
    }

    fun setStatusBarHidden(hidden: Boolean) = setBars(WindowInsetsCompat.Type.statusBars(), hidden)

    fun setNavigationIndicatorHidden(hidden: Boolean) = setBars(WindowInsetsCompat.Type.navigationBars(), hidden)

    private fun setBars(types: Int, hidden: Boolean) {
        val w = window ?: return
        val controller = WindowCompat.getInsetsController(w, w.decorView)
        if (hidden) controller.hide(types) else controller.show(types)
    }

    /** Shows the dialog, animated when the page's activity is on top, then calls [callback]. */
    fun showPage(
        show: Map<String, Any>?,
        callback: (() -> Unit)?,
        isTopPage: Boolean,
        page: DialogPage,
        nativePage: IUniNativePage?
    ) {
        show()
        val view = content
        // An animationType that is not a String counts as "none".
        val type = show?.get("animationType") as? String ?: "none"
        // A page that is not on top is shown without animation, and the callback runs right after
        // show.
        if (view == null || !isTopPage || type == "none") {
            callback?.invoke()
            return
        }
        animate(view, type, duration(show), true) { callback?.invoke() }
    }

    /** Closes the dialog, after the close animation when [isAnimation], then calls [callback]. */
    fun dismissPage(show: Map<String, Any>?, page: DialogPage, callback: (() -> Unit)?, isAnimation: Boolean) {
        val view = content
        val type = show?.get("animationType") as? String ?: "none"
        // Unlike showPage, this does not check whether the page is on top.
        if (view == null || !isAnimation || type == "none") {
            dismiss()
            callback?.invoke()
            return
        }
        animate(view, type, duration(show), false) {
            dismiss()
            callback?.invoke()
        }
    }

    private fun duration(show: Map<String, Any>?): Long = UniUtil.getLong(show?.get("animationDuration"), 300L)

    private fun animate(view: View, type: String, duration: Long, entering: Boolean, end: () -> Unit) {
        // Posted so width and height are read after layout; before layout both are 0 and a slide
        // would not move.
        view.post {
            val w = view.width.toFloat()
            val h = view.height.toFloat()
            val animator = view.animate().setDuration(duration)
            if (type.startsWith("fade")) {
                // Sets the start alpha explicitly, so a fade-in always starts from invisible.
                view.alpha = if (entering) 0f else 1f
                animator.alpha(if (entering) 1f else 0f)
            } else {
                // The suffix picks the side, and any other suffix, "right" included, uses the
                // right. For example, "slide-in-bottom" on a 2000 px tall view starts at
                // translationY 2000 and moves to 0.
                val (dx, dy) = when {
                    type.endsWith("bottom") -> 0f to h
                    type.endsWith("top") -> 0f to -h
                    type.endsWith("left") -> -w to 0f
                    else -> w to 0f
                }
                if (entering) {
                    view.translationX = dx
                    view.translationY = dy
                    animator.translationX(0f).translationY(0f)
                } else {
                    // The exit moves from the current translation to the offscreen offset of the
                    // same side.
                    animator.translationX(dx).translationY(dy)
                }
            }
            animator.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // A view's ViewPropertyAnimator keeps its listener for later animate calls, so
                    // the listener is cleared first so that end cannot run twice.
                    animator.setListener(null)
                    end()
                }
            }).start()
        }
    }
}
