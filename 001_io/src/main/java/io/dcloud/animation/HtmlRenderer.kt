/*
 * Renders a tree of rich-text nodes into an HTML string. Each node is a UTSJSONObject that has
 * either a name, making it an element with attrs and children, or no name, making it a text run.
 * The function recurses into children and shares one imgInfo map across the whole tree, so after
 * the call that map holds the pixel size of every image that declared a positive width and height.
 */
package io.dcloud.animation

import android.text.TextUtils
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

object HtmlRenderer {

    fun renderHtml(nodes: UTSArray<*>, imgInfo: MutableMap<String, Pair<Int, Int>>): StringBuilder {
        val html = StringBuilder()
        // Output order follows the order of the array, and an empty array produces an empty
        // builder.
        nodes?.forEach { node ->
            // Prefer the raw object when the node is wrapped
            val element = (node as UTSJSONObject).getJSON("__v_raw") ?: node
            val tagName = element["name"]
            // A node without a name is treated as text and wrapped in a span, with the text
            // escaped; missing text produces an empty span.
            if (tagName == null) {
                html.append("<span>").append(TextUtils.htmlEncode(element.getString("text", "") ?: "")).append("</span>")
            } else {
                html.append("<").append(tagName)
                // Only style, href and src are written to the output, and each value is
                // HTML-escaped; every other attribute is dropped.
                element.getJSON("attrs")?.let { attribs ->
                    attribs.getString("style")?.let { value ->
                        html.append(" style=\"").append(TextUtils.htmlEncode(value)).append("\"")
                    }
                    attribs.getString("href")?.let { value ->
                        html.append(" href=\"").append(TextUtils.htmlEncode(value)).append("\"")
                    }
                    attribs.getString("src")
                        ?.let { value ->
                            html.append(" src=\"").append(TextUtils.htmlEncode(value)).append("\"")
                            // Both sizes are converted to pixels and truncated to Int; for
                            // example, width 100 with no height gives a height of 0 or less, so
                            // that image is not recorded.
                            val width =
                                UniUtil.value2px(attribs.getString("width"))
                                    .toInt()
                            val height =
                                UniUtil.value2px(attribs.getString("height"))
                                    .toInt()
                            if (width > 0 && height > 0) {
                                // Entries are keyed by the raw src, so an image that appears twice
                                // keeps the size from the last occurrence.
                                imgInfo[value] = Pair(width, height)
                            }
                        }
                }
                html.append(">")
                val children = element.getArray("children")
                if (children != null) {
                    html.append(renderHtml(children, imgInfo))
                }
                html.append("</").append(tagName).append(">")
            }
        }
        return html
    }
}
