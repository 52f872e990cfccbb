/*
 * Shows rich text in a UniRichTextView, taking either an HTML string or a UTSArray of nodes
 * through the nodes attribute. Both are parsed into a Spannable. Links and images get
 * TextClickSpans wired to ItemClickHandler, and node images become ImageReplacementSpans sized
 * from the converter's map. After the text is set, the laid-out height is written back as the
 * style height.
 */
package io.dcloud.uniapp.ui.component

import android.content.Context
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.text.style.URLSpan
import androidx.core.text.HtmlCompat
import io.dcloud.transition.NodesHtmlConverter
import io.dcloud.animation.ImageReplacementSpan
import io.dcloud.transition.TextClickSpan
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.view.rich_text.UniRichTextView
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.UTSArray

class RichTextComponent(proxy: PageProxy, componentData: IComponentData) :
        BasicComponent<UniRichTextView>(proxy, componentData) {
    /**
     * Created on the first HTML parse and reused afterward, so all HTML images share one getter.
     */
    private val mImageGetter: Html.ImageGetter by lazy {
        ImageGetterFactory(proxy, this, componentData).createImageGetter()
    }
    private val mItemClick by lazy { ItemClickHandler(this) }

    private fun setNodes(nodes: Any?) {
        // Filled only by NodesHtmlConverter on the node-array path, mapping an image source to two
        // ints for its replacement span. It stays empty for HTML strings.
        val replaceMap = mutableMapOf<String, Pair<Int, Int>>()
        // A string must start with '<' to be parsed. An empty or plain string, like any other
        // type, returns without touching the view.
        val spannable: SpannableString = if (nodes is String && nodes.isNotEmpty() && nodes.startsWith("<")) {
            val spanned = HtmlCompat.fromHtml(nodes, 0, mImageGetter, null)
            SpannableString.valueOf(spanned)
        } else if (nodes is UTSArray<*>) {
            val html = NodesHtmlConverter.buildHtml(nodes as UTSArray<Any>, replaceMap)
            // No image getter is passed here. Images from node arrays are handled through
            // replaceMap below.
            val spanned = HtmlCompat.fromHtml(html.toString(), 0, null, null)
            SpannableString.valueOf(spanned)
        } else {
            return
        }

        val u = spannable.getSpans(0, spannable.length, URLSpan::class.java)
        // Each URL span is replaced by a click span over the same range that carries the URL.
        for (urlSpan in u) {
            val start = spannable.getSpanStart(urlSpan)
            val end = spannable.getSpanEnd(urlSpan)
            spannable.removeSpan(urlSpan)
            spannable.setSpan(TextClickSpan(null, null, urlSpan.getURL(), mItemClick), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        val span = spannable.getSpans(0, spannable.length, ImageSpan::class.java)
        for (imageSpan in span) {
            val start = spannable.getSpanStart(imageSpan)
            val end = spannable.getSpanEnd(imageSpan)
            // The click span is added next to the image span and stays even if the image span is
            // removed below.
            spannable.setSpan(TextClickSpan(null, imageSpan.getSource(), null, mItemClick), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            val src = imageSpan.getSource()
            // This applies only when replaceMap has entries. A source mapped to (100, 50) gets
            // ImageReplacementSpan(100, 50, src). A source missing from the map loses its image
            // span and keeps only the click span.
            if (replaceMap.isNotEmpty() && src != null) {
                spannable.removeSpan(imageSpan)
                val pair = replaceMap[src]
                if (pair != null) {
                    val sizedSpan = ImageReplacementSpan(pair.first, pair.second, src)
                    spannable.setSpan(sizedSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
        }
        val hostView = hostView
        if (hostView != null) {
            // Images start loading before the text is set. The height is read a frame later, once
            // the layout exists.
            spannable.getSpans(0, spannable.length, ImageReplacementSpan::class.java).forEach {
                it.loadImage(hostView)
            }
            hostView.text = spannable
            hostView.post {
                val textHeight = hostView.layout?.height ?: return@post
                componentData.setStyleHeight(textHeight.toFloat())
            }
        }
    }

    override fun setAttrProperty(property: String?, `val`: Any?): Boolean {
        if ("nodes" == property) {
            setNodes(`val`)
            return true
        } else if ("selectable" == property) {
            // An unreadable or missing value falls back to not selectable.
            hostView?.setSelectable(UniUtil.getBoolean(`val`, false))
            return true
        }
        return super.setAttrProperty(property, `val`)
    }

    override fun initComponentView(context: Context): UniRichTextView {
        return UniRichTextView(context)
    }
}
