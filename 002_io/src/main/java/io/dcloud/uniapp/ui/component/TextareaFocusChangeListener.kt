/*
 * Turns focus changes on the textarea's view into focus and blur events. Focus is sent at once
 * when a keyboard height is already known; otherwise it waits for the companion's polling check.
 * Blur carries the text and the cursor position.
 */
package io.dcloud.uniapp.ui.component

import android.widget.TextView
import io.dcloud.uniapp.runtime.UniTextareaBlurEvent
import io.dcloud.uniapp.runtime.UniTextareaBlurEventDetail
import io.dcloud.uniapp.runtime.UniTextareaFocusEvent
import io.dcloud.uniapp.runtime.UniTextareaFocusEventDetail
import io.dcloud.uniapp.util.UniUtil

class TextareaFocusChangeListener(private val component: TextareaComponent) :
    OnFocusChangeListener {
    /**
     * Counts checks that found no keyboard height; TextareaComponent.checkKeyboardAndSendFocus
     * increments and resets it.
     */
    var retryCount = 0

    // 延迟检查键盘是否已经弹出
    internal fun scheduleFocusCheck(textarea: TextView) {
        component.hostView?.let {
            // Posting on the view runs the check on its UI thread 200 ms later; nothing is
            // scheduled when the host view is null.
            it.postDelayed({
                TextareaComponent.checkKeyboardAndSendFocus(component, this, textarea)
            }, 200)
        }
    }

    override fun onFocusChange(hasFocus: Boolean) {
        val textarea = component.hostView ?: return
        // 处理获得焦点的情况
        if (hasFocus) {
            // 第一次检查键盘是否已经弹出
            if (component.keyboardHeight == 0f) {
                // 延迟检查键盘是否已经弹出
                scheduleFocusCheck(textarea)
            } else {
                // 如果键盘已经弹出，直接发送 focus 事件
                val event =
                    UniTextareaFocusEvent(
                        "focus",
                        (UniTextareaFocusEventDetail(
                            UniUtil.value2dip(component.keyboardHeight),
                            textarea.text.toString()
                        ))
                    )
                component.sendEvent("focus", event)
            }
        } else {
            // 初始化 TextareaBlurEvent
            val event = UniTextareaBlurEvent(
                "blur",
                UniTextareaBlurEventDetail(textarea.text.toString(), textarea.selectionStart)
            )
            component.sendEvent("blur", event)
        }
    }



}
