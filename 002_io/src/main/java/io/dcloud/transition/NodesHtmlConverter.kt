/*
 * Serializes a tree of rich-text node objects into an HTML string, recursing into each node's
 * children, and records the pixel size of every image source that declares a positive width and
 * height.
 */
package io.dcloud.transition

import android.text.TextUtils
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

object NodesHtmlConverter {
  fun buildHtml(nodes: UTSArray<Any>, imgInfo: MutableMap<String, Pair<Int, Int>>): StringBuilder {

    var output = StringBuilder()
    if(nodes!=null) {
      for(tmpNode in nodes) {
        val node = tmpNode as UTSJSONObject
        val rawNode = node.getJSON("__v_raw")
        var item = rawNode ?: node

        val name = item.get("name")
        // A node without a name is treated as text: its "text" value, or an empty string, is
        // HTML-escaped and wrapped in a span.
        if(name == null) {
          output.append("<span>")
          output.append(TextUtils.htmlEncode(item.getString("text", "")))
          output.append("</span>")
          continue
        }

        // Only style, href and src are copied as attributes, each HTML-escaped; all other attrs
        // are dropped.
        output.append("<").append(name)
        val attrs = item.getJSON("attrs")
        attrs?.let {
          val style = it.getString("style")
          if(style != null) {
            output.append(" style=\"").append(TextUtils.htmlEncode(style)).append("\"")
          }
          val href = it.getString("href")
          if(href != null) {
            output.append(" href=\"").append(TextUtils.htmlEncode(href)).append("\"")
          }
          val src = it.getString("src")
          if(src != null) {
            output.append(" src=\"").append(TextUtils.htmlEncode(src)).append("\"")

            // Sizes go through UniUtil.value2px; the pair is stored only if both are positive, and
            // a later image with the same src overwrites the earlier entry.
            val width = UniUtil.value2px(it.getString("width")).toInt()
            val height = UniUtil.value2px(it.getString("height")).toInt()
            if(width > 0 && height > 0) {
              imgInfo.put(src, Pair(width, height))
            }
          }
        }
        output.append(">")
        val children = item.getArray("children")
        children?.let {
          val childNodes = buildHtml(children, imgInfo)
          output.append(childNodes)
        }
        output.append("</").append(name).append(">")

      }
    }

    return output
  }
}
