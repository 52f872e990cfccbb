/*
 * One-shot layout listener that asks the input method to show the keyboard for the search input
 * when autoFocus is set.
 */
package io.dcloud.uniapp.appframe.ui

import android.content.Context
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText

// 自动聚焦监听器
internal class NavigationBarAutoFocusListener(
    private val autoFocus: Boolean,
    private val input: AppCompatEditText
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        if (autoFocus) {
            val imm = input.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        }
        // Removed on every call, so the keyboard request happens at most once per registration.
        input.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
