package io.dcloud.transition

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Window state of the page activity: the status and navigation bar heights (read at initialize),
 * multi-window mode and where the window sits in it, and the soft keyboard state that
 * KeyboardAdjuster reports.
 */
object NavigationBarHelper {
    private var statusBarHeight = 0
    private var navigationBarHeight = 0
    private var keyboardVisible = false
    private var keyboardHeight = 0
    private var hasDecorNavigationBar = false

    /** Reads the bar heights of [activity]: from its window insets once attached, else from the system dimensions. */
    fun initialize(activity: Activity) {
        val decor = activity.window.decorView
        val insets = ViewCompat.getRootWindowInsets(decor)
        statusBarHeight = insets?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0
        if (statusBarHeight == 0) statusBarHeight = getStatusBarHeight(activity)
        navigationBarHeight = insets?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom
            ?: systemDimension(activity, "navigation_bar_height")
        hasDecorNavigationBar = decor.findViewById<View?>(android.R.id.navigationBarBackground) != null
    }

    /** The status bar height read by the last initialize. */
    fun getStatusBarHeightPx(): Int = statusBarHeight

    /** The system status bar height in px. */
    fun getStatusBarHeight(context: Context): Int = systemDimension(context, "status_bar_height")

    /** The navigation bar height read by the last initialize (0 without a bar). */
    fun getNavigationBarHeight(): Int = navigationBarHeight

    private fun systemDimension(context: Context, name: String): Int {
        val id = context.resources.getIdentifier(name, "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /** True when the decor view holds a navigation bar background, so its visibility tells whether the bar shows. */
    fun checkByDecorView(): Boolean = hasDecorNavigationBar

    fun isMultiWindowMode(activity: Activity): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode

    /** "top" when the window starts at the top of the screen (under the status bar), else "bottom". */
    fun getMultiWindowPosition(activity: Activity): String {
        val location = IntArray(2)
        activity.window.decorView.getLocationOnScreen(location)
        return if (location[1] <= 0) "top" else "bottom"
    }

    /** In multi-window mode the system owns the bars, so the page must not change them. */
    fun shouldSkipWindowInsets(activity: Activity): Boolean = isMultiWindowMode(activity)

    fun isKeyboardVisible(): Boolean = keyboardVisible

    fun setKeyboardVisible(visible: Boolean) {
        keyboardVisible = visible
        if (!visible) keyboardHeight = 0
    }

    fun getKeyboardHeight(): Int = keyboardHeight

    fun setKeyboardHeight(height: Int) {
        keyboardHeight = height
    }
}
