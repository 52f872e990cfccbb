/*
 * Builds a vertical stack of a content area, a border line and a tab bar, and keeps the tab pages
 * by id, so that selecting one shows it and hides the rest. c rebuilds the bar's items from a
 * style map, each item holding an icon, a badge and a label. refreshItems repaints colours and
 * icons whenever the selection or style changes. Taps go through onItemTap to the single and
 * double callbacks with the item index, while the middle button calls its own callback with -1.
 * The no-argument a() drops the pages and callbacks when the host is released.
 */
package io.dcloud.uniapp.ui.view.tab

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.dcloud.transition.Side
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.interfaces.ICallBack
import io.dcloud.uniapp.util.DHFile
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil

/**
 * The tab page host of the tabs element: the tab pages stacked in a content area (one shown at a
 * time) and the tab bar built from the app's tabBar config (text, icons, colours, border, badges,
 * red dots, middle button). A custom tab bar (a child view styled tab_bar_custom) takes the place
 * of the built one. Its short method names are the ones TabComponent calls.
 */
@SuppressLint("ViewConstructor")
class TabLayout(context: Context, private val appid: String, private val pageId: String) : LinearLayout(context) {

    /**
     * The views of one bar item plus its two icon paths; the paths are kept because refreshItems
     * chooses between them on every repaint.
     */
    private class Item(val view: LinearLayout, val icon: ImageView, val text: TextView, val badge: TextView) {
        var iconPath: String? = null
        var selectedIconPath: String? = null
    }

    /**
     * Takes all the height left by the bar and border (height 0, weight 1).
     */
    private val content = FrameLayout(context)
    private val bar = LinearLayout(context)
    private val border = View(context)
    /**
     * Insertion-ordered map from page id to page view; a selection hides every page but the one
     * with that id.
     */
    private val pages = LinkedHashMap<String, View>()
    private val items = ArrayList<Item>()
    private var customBar: View? = null
    /**
     * -1 until a page is selected, so no item is drawn as selected before then.
     */
    private var selected = -1
    private var color = Color.parseColor("#7A7E83")
    private var selectedColor = Color.parseColor("#007AFF")
    private var singleCallback: ICallBack? = null
    private var doubleCallback: ICallBack? = null
    private var maskCallback: ICallBack? = null
    private var midCallback: ICallBack? = null
    /**
     * The last tapped item and its uptime, used to detect a double tap.
     */
    private var lastTapIndex = -1
    private var lastTapTime = 0L

    init {
        orientation = VERTICAL
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(border, LayoutParams(LayoutParams.MATCH_PARENT, 1))
        bar.orientation = HORIZONTAL
        bar.setBackgroundColor(Color.parseColor("#F7F7FA"))
        // 50 units through value2px; c may change this from the config's height.
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, UniUtil.value2px(50).toInt()))
        border.setBackgroundColor(Color.parseColor("#33000000"))
    }

    /** Puts a custom tab bar in place of the built one, at the given side (top or bottom). */
    fun a(view: View?, side: Side) {
        // A null view is ignored.
        view ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        // An earlier custom bar is replaced; the built bar and its border stay hidden while a
        // custom one is present.
        customBar?.let { removeView(it) }
        customBar = view
        bar.visibility = GONE
        border.visibility = GONE
        val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // TOP puts the bar above the content; every other side appends it below.
        if (side == Side.TOP) addView(view, 0, lp) else addView(view, lp)
    }

    /** The side named by a custom tab bar's tab_bar_direction; anything else is the bottom. */
    fun a(direction: String?): Side {
        return when (direction) {
            "top" -> Side.TOP
            "left" -> Side.LEFT
            "right" -> Side.RIGHT
            else -> Side.BOTTOM
        }
    }

    /** Adds the view of a tab page; only the selected page is shown. */
    fun a(id: String, itemView: View) {
        (itemView.parent as? ViewGroup)?.removeView(itemView)
        // Pages are stacked full size in the same FrameLayout, and the visibility set by selection
        // decides which one shows.
        pages[id] = itemView
        content.addView(itemView, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun b(id: String, itemView: View) {
        // Detaches the page view and forgets its id.
        pages.remove(id)
        content.removeView(itemView)
    }

    /** Builds the bar from the tabBar config: colours, border, height, font size and the items. */
    fun c(style: Map<String, Any?>) {
        applyStyle(style)
        // Only a string height resizes the bar.
        UniUtil.getString(style["height"])?.let { setBarHeight(it) }
        // The old items are cleared before rebuilding, so the items follow the list order.
        bar.removeAllViews()
        items.clear()
        // Without a list, the bar stays empty after clearing.
        val list = style["list"] as? List<*> ?: return
        // Sizes default to 10 and 24 when absent.
        val fontSize = UniUtil.value2px(style["fontSize"] ?: "10px", 10f)
        val iconWidth = UniUtil.value2px(style["iconWidth"] ?: "24px", 24f).toInt()
        list.forEachIndexed { index, entry ->
            val config = entry as? Map<*, *> ?: return@forEachIndexed
            val item = createItem(index, fontSize, iconWidth)
            item.text.text = UniUtil.getString(config["text"]) ?: ""
            // The label takes no space when its text is empty, and likewise the icon when there is
            // no iconPath.
            item.text.visibility = if (item.text.text.isEmpty()) GONE else VISIBLE
            item.iconPath = UniUtil.getString(config["iconPath"])
            item.selectedIconPath = UniUtil.getString(config["selectedIconPath"])
            item.icon.visibility = if (item.iconPath.isNullOrEmpty()) GONE else VISIBLE
            // Only an explicit false hides the item; an absent value leaves it shown.
            if (config["visible"] == false) item.view.visibility = GONE
            items.add(item)
            // Items have equal weight, so they share the width left over after the middle button.
            bar.addView(item.view, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            // The middle button goes after item list.size / 2 - 1; with 4 items it lands between
            // the second and third, and with one item the position is -1, so no button is added.
            if (index == list.size / 2 - 1 && style["midButton"] is Map<*, *>) addMidButton(style["midButton"] as Map<*, *>, fontSize, iconWidth)
        }
        refreshItems()
    }

    private fun createItem(index: Int, fontSize: Float, iconWidth: Int): Item {
        val view = LinearLayout(context)
        view.orientation = VERTICAL
        view.gravity = Gravity.CENTER
        val frame = FrameLayout(context)
        val icon = ImageView(context)
        // The icon is a centred square of iconWidth, and the badge sits over its top-right corner.
        frame.addView(icon, FrameLayout.LayoutParams(iconWidth, iconWidth, Gravity.CENTER))
        val badge = TextView(context)
        badge.setTextColor(Color.WHITE)
        badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, UniUtil.value2px(10))
        badge.gravity = Gravity.CENTER
        badge.background = GradientDrawable().apply {
            setColor(Color.parseColor("#F43530"))
            cornerRadius = UniUtil.value2px(8)
        }
        badge.visibility = GONE
        frame.addView(badge, FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.TOP))
        view.addView(frame, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        val text = TextView(context)
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
        text.gravity = Gravity.CENTER
        view.addView(text, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // The index is captured at creation and passed to the tap callbacks.
        view.setOnClickListener { onItemTap(index) }
        return Item(view, icon, text, badge)
    }

    private fun addMidButton(config: Map<*, *>, fontSize: Float, iconWidth: Int) {
        // Made with index -1; its click listener is replaced below, so its taps bypass onItemTap.
        val button = createItem(-1, fontSize, iconWidth)
        button.text.text = UniUtil.getString(config["text"]) ?: ""
        button.text.visibility = if (button.text.text.isEmpty()) GONE else VISIBLE
        UniUtil.getString(config["iconPath"])?.let { button.icon.setImageDrawable(loadIcon(it)) }
        // The middle button is not added to items, so refreshItems never recolours it.
        button.view.setOnClickListener { midCallback?.onCallBack(-1, null) }
        // Sized 80 by 50 by default, unlike the items, which share the width by weight.
        bar.addView(button.view, LayoutParams(UniUtil.value2px(config["width"] ?: "80px", 80f).toInt(), UniUtil.value2px(config["height"] ?: "50px", 50f).toInt()))
    }

    private fun onItemTap(index: Int) {
        val now = SystemClock.uptimeMillis()
        // A second tap on the same index within 300 ms fires the double callback before the single
        // one; taps on item 2 at 1000 and 1250 ms give single, then double and single.
        if (index == lastTapIndex && now - lastTapTime < 300) {
            doubleCallback?.onCallBack(index, null)
        }
        // Each tap becomes the reference for the next, so three quick taps give two double
        // callbacks.
        lastTapIndex = index
        lastTapTime = now
        singleCallback?.onCallBack(index, null)
    }

    /** Shows the tab page pageId and marks item index as selected. */
    fun a(pageId: String, index: Int) {
        for ((id, view) in pages) view.visibility = if (id == pageId) VISIBLE else GONE
        selected = index
        refreshItems()
    }

    private fun refreshItems() {
        items.forEachIndexed { i, item ->
            val on = i == selected
            item.text.setTextColor(if (on) selectedColor else color)
            // The selected icon is used only for the selected item and only when it is non-empty;
            // otherwise the normal icon is used.
            val path = if (on && !item.selectedIconPath.isNullOrEmpty()) item.selectedIconPath else item.iconPath
            // With no path, the icon is left as it was.
            if (!path.isNullOrEmpty()) item.icon.setImageDrawable(loadIcon(path))
        }
    }

    private fun loadIcon(path: String): Drawable? {
        // App-relative paths are resolved through the app's resources; when no app is found, the
        // path is used as given.
        val full = UniAppManager.findApp(appid)?.appResource?.convertFullPath(path) ?: path
        return DHFile.getResInputStream(context, full.removePrefix("file://"))?.use { Drawable.createFromStream(it, path) }
    }

    /** hideTabBar */
    fun a(op: Map<String, Any?>) {
        (customBar ?: bar).visibility = GONE
        // The border is hidden along with whichever bar is in use.
        border.visibility = GONE
    }

    /** showTabBar */
    fun e(op: Map<String, Any?>) {
        (customBar ?: bar).visibility = VISIBLE
        // The border belongs to the built bar, so it comes back only when no custom bar is set.
        if (customBar == null) border.visibility = VISIBLE
    }

    fun setTabBarBadge(op: Map<String, Any?>) {
        val item = itemAt(op) ?: return
        item.badge.text = UniUtil.getString(op["text"]) ?: ""
        // Keeps a text badge at least 16 units wide.
        item.badge.minWidth = UniUtil.value2px(16).toInt()
        item.badge.visibility = VISIBLE
    }

    /** removeTabBarBadge */
    fun d(op: Map<String, Any?>) {
        itemAt(op)?.badge?.visibility = GONE
    }

    /** showTabBarRedDot: an empty badge drawn as a small dot. */
    fun f(op: Map<String, Any?>) {
        val item = itemAt(op) ?: return
        // Empty text with an 8 by 8 minimum size draws the dot.
        item.badge.text = ""
        item.badge.minWidth = UniUtil.value2px(8).toInt()
        item.badge.minHeight = UniUtil.value2px(8).toInt()
        item.badge.visibility = VISIBLE
    }

    /** hideTabBarRedDot */
    fun b(op: Map<String, Any?>) {
        itemAt(op)?.badge?.visibility = GONE
    }

    /**
     * A missing or non-numeric index becomes -1 and matches no item, so the call does nothing.
     */
    private fun itemAt(op: Map<String, Any?>): Item? = items.getOrNull(UniUtil.getInt(op["index"], -1))

    fun setTabBarStyle(op: Map<String, Any?>) {
        applyStyle(op)
        refreshItems()
    }

    private fun applyStyle(style: Map<String, Any?>) {
        // Only keys present as strings change a value; the others keep theirs.
        UniUtil.getString(style["color"])?.let { color = ResourceUtils.getColor(it) }
        UniUtil.getString(style["selectedColor"])?.let { selectedColor = ResourceUtils.getColor(it) }
        UniUtil.getString(style["backgroundColor"])?.let { bar.setBackgroundColor(ResourceUtils.getColor(it)) }
        // black and white are translucent presets; any other value is parsed as a colour.
        UniUtil.getString(style["borderStyle"])?.let {
            border.setBackgroundColor(
                when (it) {
                    "black" -> Color.parseColor("#33000000")
                    "white" -> Color.parseColor("#33FFFFFF")
                    else -> ResourceUtils.getColor(it)
                }
            )
        }
    }

    private fun setBarHeight(height: String) {
        // The params are reassigned rather than only changed in place, so the new height triggers
        // a layout.
        bar.layoutParams = bar.layoutParams.apply { this.height = UniUtil.value2px(height).toInt() }
    }

    fun setTabBarItem(op: Map<String, Any>) {
        val item = items.getOrNull(UniUtil.getInt(op["index"], -1)) ?: return
        UniUtil.getString(op["text"])?.let {
            // Setting text also shows the label, even one hidden earlier for empty text.
            item.text.text = it
            item.text.visibility = VISIBLE
        }
        UniUtil.getString(op["iconPath"])?.let {
            item.iconPath = it
            item.icon.visibility = if (it.isEmpty()) GONE else VISIBLE
        }
        // Only the path changes here; refreshItems below applies it.
        UniUtil.getString(op["selectedIconPath"])?.let { item.selectedIconPath = it }
        (op["visible"] as? Boolean)?.let { item.view.visibility = if (it) VISIBLE else GONE }
        refreshItems()
    }

    fun setDoubleCallbackListener(callBack: ICallBack?) {
        doubleCallback = callBack
    }

    fun setSingleCallbackListener(callBack: ICallBack?) {
        singleCallback = callBack
    }

    fun setMaskCallbackListener(callBack: ICallBack?) {
        maskCallback = callBack
    }

    fun setMidCallbackListener(callBack: ICallBack?) {
        midCallback = callBack
    }

    /** Lets go of the pages and the listeners. */
    fun a() {
        // The callbacks are cleared and the pages dropped, while the bar's items stay in place.
        singleCallback = null
        doubleCallback = null
        maskCallback = null
        midCallback = null
        pages.clear()
        content.removeAllViews()
    }
}
