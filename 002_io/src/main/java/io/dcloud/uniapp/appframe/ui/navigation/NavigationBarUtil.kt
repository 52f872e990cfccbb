/*
 * Holds the current app and page ids set through init, which other navigation bar code reads when
 * resolving resources and dispatching events. It maps built-in button types to glyphs in the
 * internal icon font and resolves font and icon paths through the app's resources. It also builds
 * the colors the button adapter uses. appId and pageId are lateinit, so reading them before init
 * throws.
 */
package io.dcloud.uniapp.appframe.ui.navigation

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.util.Base64
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.util.TypeFaceUtil
import java.util.regex.Matcher
import java.util.regex.Pattern

internal object NavigationBarUtil {

    lateinit var appId: String
    lateinit var pageId: String

    private fun checkBase64(src: String?): Boolean {
        if (src == null) return false
        // Matches an image data URL prefix, for example "data:image/png;base64,".
        val pattern: Pattern = Pattern.compile("^data:image/.*;base64,")
        val matcher: Matcher = pattern.matcher(src)
        return matcher.find()
    }

    fun init(appId: String, pageId: String) {
        this.appId = appId
        this.pageId = pageId
    }

    fun getTypeface(ctx: Context): Typeface {
        return TypeFaceUtil.getInternalTypeface("uni-icon")
    }

    /**
     * Returns null for an unknown or null type, which callers treat as a text button.
     */
    fun convertButtonType(type: String?): String? {
        return when (type) {
            "forward" -> "\ue600"
            "back" -> "\ue601"
            "share" -> "\ue602"
            "favorite" -> "\ue604"
            "home" -> "\ue605"
            "menu" -> "\ue606"
            "close" -> "\ue650"
            else -> null
        }
    }

    /**
     * Yields null when the path is null or no app is found for appId.
     */
    fun convertTypefacePath(path: String?): Typeface? {
        return path?.let {
            UniAppManager.findApp(appId)?.appResource?.run {
                TypeFaceUtil.createTypeface(convertFullPath(it))
            }
        }
    }

    /**
     * Returns a ByteArray decoded from a base64 image data URL, or the string unchanged for http
     * or https URLs. Otherwise it returns a Uri of the app's full path for it, or null when the
     * path is null or the app is missing.
     */
    fun convertIconPath(path: String?): Any? {
        return path?.let {
            if (checkBase64(it)) {
                return@let Base64.decode(path.replaceFirst(Regex("^data:image/.*;base64,"), ""), Base64.DEFAULT)
            } else if (it.startsWith("https") || it.startsWith("http")) {
                return@let it
            } else {
                UniAppManager.findApp(appId)?.appResource?.run {
                    return@let Uri.parse(convertFullPath(it, true))
                }
            }
        }
    }

    /**
     * The pressed color comes first because ColorStateList uses the first state set that matches.
     * The empty set matches every state, so putting it first would hide the pressed color.
     */
    fun createColorStateList(normal: Int, pressed: Int): ColorStateList {
        val colors = intArrayOf(pressed, normal)
        val states = arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf())
        return ColorStateList(states, colors)
    }

    /**
     * Keeps RGB and scales only alpha, so with the default factor an alpha of 128 becomes 38.
     */
    fun changeColorAlpha(color: Int, alpha: Float = 0.3f): Int {
        // 获取RGB
        return Color.argb(
            (alpha * Color.alpha(color)).toInt(),
            Color.red(color),
            Color.green(color),
            Color.blue(color)
        )
    }
}
