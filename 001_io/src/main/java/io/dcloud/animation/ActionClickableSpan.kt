/*
 * Wraps a click in a ClickableSpan: a click passes the three stored strings to the optional
 * callback, and with no callback it does nothing.
 */
package io.dcloud.animation

import android.text.style.ClickableSpan
import android.view.View

class ActionClickableSpan(
    val firstValue: String? = null,
    val secondValue: String? = null,
    val thirdValue: String? = null,
    val onClickAction: ((String?, String?, String?) -> Unit)? = null
) : ClickableSpan() {
    override fun onClick(widget: View) {
        onClickAction?.let { it(firstValue, secondValue, thirdValue) }
    }

}
