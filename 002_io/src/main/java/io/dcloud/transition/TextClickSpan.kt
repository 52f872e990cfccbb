/*
 * A ClickableSpan that passes its stored text, data and tag to the optional listener on click;
 * without a listener, a click does nothing.
 */
package io.dcloud.transition

import android.text.style.ClickableSpan
import android.view.View

internal class TextClickSpan internal constructor(private val text: String? = null,private val data: String? = null,private val tag: String? = null,private val listener:((text: String?, data: String?, tag: String?) -> Unit)? = null) : ClickableSpan() {
    override fun onClick(widget: View) {
        listener?.invoke(text,data,tag)
    }
}
