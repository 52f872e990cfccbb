/*
 * Converts navigation bar settings into Android values: button names into uni-icon characters,
 * icon and font paths into bytes, URLs, Uris or Typefaces, and colors into pressed-state lists or
 * faded variants. init must run first, because path conversion looks up the app through the
 * lateinit appId.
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
import java.util.regex.Pattern

object NavigationBarUtil {

    lateinit var appId: String
    lateinit var pageId: String

    // 判断是否是base64的字符串
    private fun checkBase64(src: String?): Boolean {
        if (src == null) return false
        // Anchored with ^, so only a data URI prefix at the very start counts; find succeeds as
        // soon as that prefix matches.
        val pattern = Pattern.compile("^data:image/.*;base64,")
        val matcher = pattern.matcher(src)
        return matcher.find()
    }

    fun init(appId: String, pageId: String) {
        this.appId = appId
        this.pageId = pageId
    }


    fun getTypeface(ctx: Context): Typeface? {
        val typeface = TypeFaceUtil.getInternalTypeface("uni-icon")
        return typeface
    }

    // 按钮类型对应 uni-icon 字体中的图标字符
    fun convertButtonType(type: String?): String? {
        // Unknown names and null fall through to else and give null, so callers can tell that no
        // icon applies.
        when (type) {
            "forward" -> {
                return "\ue600"
            }
            "back" -> {
                return "\ue601"
            }
            "home" -> {
                return "\ue605"
            }
            "menu" -> {
                return "\ue606"
            }
            "share" -> {
                return "\ue602"
            }
            "favorite" -> {
                return "\ue604"
            }
            "close" -> {
                return "\ue650"
            }
            else -> {
                return null
            }
        }
    }

    fun convertTypefacePath(path: String?): Typeface? {
        if (path == null) return null
        val app = UniAppManager.findApp(appId)
        val appResource = app?.getAppResource() ?: return null
        val typeface = TypeFaceUtil.createTypeface(appResource.convertFullPath(path))
        return typeface

    }

    /**
     * Returns a ByteArray for a base64 data URI, the string unchanged when it starts with http,
     * and otherwise a Uri of the app's full resource path; null for null input or an unknown app.
     */
    fun convertIconPath(path: String?): Any? {
        if (path == null) return null
        // 检查 base64
        if (checkBase64(path)) {
            val base64Data = path.replaceFirst("^data:image/.*;base64,".toRegex(), "")
            val icon = Base64.decode(base64Data, Base64.DEFAULT)
            return icon
        }

        // 检查远程地址
        if (path.startsWith("https") || path.startsWith("http")) {
            return path
        }

        // 检查本地灾盘路径
        val app = UniAppManager.findApp(appId)
        val appResource = app?.getAppResource() ?: return null
        val uri = Uri.parse(appResource.convertFullPath(path, true))
        return uri
    }


    fun createColorStateList(mStateDefaultColor:Int, mStatePressedColor:Int): ColorStateList {
        // Pressed comes first because ColorStateList returns the color of the first matching state
        // spec, and the empty spec below matches every state; reversed, the pressed color would
        // never show.
        val colors = intArrayOf(
            mStatePressedColor, // Pressed color
            mStateDefaultColor  // Normal color
        )
        val states = arrayOf(
            intArrayOf(android.R.attr.state_pressed),
            intArrayOf() // Default state
        )
        return ColorStateList(states, colors)
    }

    /**
     * Scales the existing alpha rather than replacing it: opaque 255 with 0.3 gives 76.5, which
     * toInt truncates to 76, while RGB stays the same.
     */
    fun changeColorAlpha(color: Int, alpha: Float = 0.3f): Int {
        return Color.argb(
            (alpha * Color.alpha(color)).toInt(),
            Color.red(color),
            Color.green(color),
            Color.blue(color)
        )
    }

}
