/*
 * Adapts RichTextComponent's click spans to the component's event channel. Each call passes a
 * source, href and attrs, in that order, and sends one itemclick event whose detail holds those
 * three values.
 */
package io.dcloud.uniapp.ui.component

import io.dcloud.uniapp.runtime.UniRichTextItemClickEvent
import io.dcloud.uniapp.runtime.UniRichTextItemClickEventDetail

class ItemClickHandler(private val component: RichTextComponent) : (String?, String?, String?) -> Unit {
    fun emitItemClick(source: String?, href: String?, attrs: String?) {
        val richTextItemClickEventDetail = UniRichTextItemClickEventDetail(source, href, attrs)
        val richTextItemClickEvent = UniRichTextItemClickEvent("itemclick", richTextItemClickEventDetail)
        component.sendEvent("itemclick", richTextItemClickEvent)
    }

    override fun invoke(p1: String?, p2: String?, p3: String?) {
        emitItemClick(p1, p2, p3)
    }
}
