/*
 * Maps an align string onto an edit text's gravity. Any value other than left, center or right
 * leaves the gravity unchanged.
 */
@file:JvmName("NavigationBarUtilKt")

package io.dcloud.uniapp.appframe.ui.navigation

import android.view.Gravity
import androidx.appcompat.widget.AppCompatEditText

internal fun AppCompatEditText.setGravity(align: String) {
    when (align) {
        "left" -> gravity = Gravity.START
        "center" -> gravity = Gravity.CENTER
        "right" -> gravity = Gravity.END
    }
}
