/*
 * Turns focus changes on an InputComponent's edit view into focus and blur events. A focus event
 * carries the keyboard height in dip. When that height is not yet above zero, scheduleFocus polls
 * every 200 ms, keeping its attempt count in retryFocusEvent, and gives up after a few tries. A
 * blur event carries the text and the cursor position.
 */
package io.dcloud.uniapp.ui.component

import android.widget.TextView
import io.dcloud.uniapp.runtime.UniInputBlurEvent
import io.dcloud.uniapp.runtime.UniInputBlurEventDetail
import io.dcloud.uniapp.runtime.UniInputFocusEvent
import io.dcloud.uniapp.runtime.UniInputFocusEventDetail
import io.dcloud.uniapp.util.UniUtil

class InputFocusListener(private val component: InputComponent) : OnFocusChangeListener {
    // 键盘高度未就绪时等待重试的次数，超过 3 次后直接发送焦点事件
    var retryFocusEvent: Int = 0

    override fun onFocusChange(isFocus: Boolean) {
        // With no host view, neither event is sent.
        val editText = component.hostView ?: return
        if (isFocus) {
            if (component.keyboardHeight <= 0) {
                scheduleFocus(editText)
            } else {
                // 发送焦点事件
                val focusDetail = UniInputFocusEventDetail(
                    UniUtil.value2dip(component.keyboardHeight),
                    editText.text.toString()
                )
                component.sendEvent(
                    "focus",
                    UniInputFocusEvent("focus", focusDetail)
                )
            }
        } else {
            // The blur detail uses selectionStart as the cursor position.
            val inputBlurEventDetail: UniInputBlurEventDetail = UniInputBlurEventDetail(
                editText.text.toString(),
                editText.selectionStart
            )
            component.sendEvent(
                "blur",
                UniInputBlurEvent("blur", inputBlurEventDetail)
            )
        }
    }

    /**
     * Posts on the host view but reads the text from the given view. Each run either sends one
     * focus event or posts itself again.
     */
    fun scheduleFocus(text: TextView) {
        // hostView 为空时放弃重试
        val uniEditText = component.hostView ?: return
        uniEditText.postDelayed(
            Runnable {
                if (component.keyboardHeight <= 0) {
                    // Trace: checks run at about 200, 400, 600 and 800 ms. The fourth raises the
                    // count to 4, which passes 3, so focus is sent with the unresolved height and
                    // the count is reset.
                    if (++retryFocusEvent > 3) {
                        this.retryFocusEvent = 0
                        // 超过 3 次仍未获取键盘高度，直接发送焦点事件
                        component.sendEvent(
                            "focus",
                            UniInputFocusEvent(
                                "focus",
                                UniInputFocusEventDetail(
                                    UniUtil.value2dip(component.keyboardHeight),
                                    text.text.toString()
                                )
                            )
                        )
                        return@Runnable
                    }
                    // 键盘高度仍为0，继续重试（最多 3 次）
                    scheduleFocus(text)
                    return@Runnable
                }
                // Resetting here lets the next focus start its retries from zero.
                this.retryFocusEvent = 0
                val focusDetail = UniInputFocusEventDetail(
                    UniUtil.value2dip(
                        component.keyboardHeight
                    ), text.text.toString()
                )
                component.sendEvent(
                    "focus",
                    UniInputFocusEvent("focus", focusDetail)
                )
            }, 200
        )
    }
}
