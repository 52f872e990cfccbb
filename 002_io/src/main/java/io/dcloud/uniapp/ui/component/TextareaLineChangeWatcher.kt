/*
 * Watches text edits and, whenever the laid-out line count changes, recomputes the auto height
 * with the same formula as calculateHeight. If a linechange listener exists, it also sends the new
 * line count and height.
 */
package io.dcloud.uniapp.ui.component

import android.text.Editable
import android.text.TextWatcher
import io.dcloud.uniapp.runtime.UniTextareaLineChangeEvent
import io.dcloud.uniapp.runtime.UniTextareaLineChangeEventDetail
import io.dcloud.uniapp.util.UniUtil

class TextareaLineChangeWatcher(private val component: TextareaComponent) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

    override fun afterTextChanged(s: Editable) = Unit

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        component.hostView?.let { editText ->
            if(editText.lineCount == component.currentAutoHeightLines){
                return
            }
            component.currentAutoHeightLines = editText.lineCount

            val paddingSpace = editText.extendedPaddingTop + editText.extendedPaddingBottom
            var result = (paddingSpace + editText.layout.getLineTop(editText.lineCount)).toFloat()
            if(paddingSpace == 0 && component.isAutoHeight){
                result = editText.layout.getLineTop(editText.lineCount - 1) + component.getSingleLineHeight()
            }
            if (component.isAutoHeight && result > 0) {
                component.setStyleHeight(result)
                component.proxy.notifyLayout()
            }

            // The height is updated before this check, so resizing works even without a listener.
            if (!component.isLineChange) return
            val lineCount = component.currentAutoHeightLines
            // The computed pixel height is converted to dip and used for both height fields of the
            // event. The event is sent even when auto height is off.
            val newLineHeight = UniUtil.value2dip(result)
            component.sendEvent(
                "linechange", UniTextareaLineChangeEvent(
                    "linechange",
                    UniTextareaLineChangeEventDetail(
                        lineCount,
                        newLineHeight,
                        newLineHeight
                    )
                )
            )
        }

    }
}
