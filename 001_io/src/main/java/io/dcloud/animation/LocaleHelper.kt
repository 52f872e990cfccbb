package io.dcloud.animation

import android.text.TextUtils
import android.view.View
import java.util.Locale

object LocaleHelper {
    /** True when the default locale writes right to left (Arabic, Hebrew...). */
    fun isRtl(): Boolean =
        TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
}
