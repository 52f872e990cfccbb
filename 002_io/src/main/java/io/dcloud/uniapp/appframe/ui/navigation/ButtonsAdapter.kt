/*
 * Binds navigation bar button descriptions to inflated item views in a RecyclerView, styling each
 * button from its own fields with fallbacks from the shared NavigationBarStyle. A tap builds a
 * UniNavigationBarButtonTapEvent that copies the button's fields. The event is dispatched to the
 * page found through NavigationBarUtil's appId and pageId, so NavigationBarUtil.init must run
 * before any button is tapped.
 */
package io.dcloud.uniapp.appframe.ui.navigation

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.dcloud.uniapp.R
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.runtime.UniNavigationBarButtonTapEvent
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil

internal class ButtonsAdapter(private val style: NavigationBarStyle) :
    RecyclerView.Adapter<ButtonsViewHolder>() {

    private val buttons = arrayListOf<Button>()

    /**
     * The list is replaced without any notify call, so the caller must notify the adapter
     * afterwards for the views to refresh.
     */
    fun updateData(data: List<Button>) {
        buttons.clear()
        buttons.addAll(data)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ButtonsViewHolder {
        val buttonView = LayoutInflater.from(parent.context)
            .inflate(R.layout.uni_app_x_navigation_bar_buttons_item, parent, false)
        val buttonsViewHolder = ButtonsViewHolder(buttonView)
        return buttonsViewHolder
    }

    override fun getItemCount(): Int {
        return buttons.size
    }

    override fun onBindViewHolder(holder: ButtonsViewHolder, position: Int) {
        val ele = buttons[position]
        val button = holder.button
        var textColor = ResourceUtils.getColor(ele.color, ResourceUtils.getColor(style.titleColor))
        // Without an explicit pressed color, the pressed color is the text color at 30% of its
        // alpha, so an opaque color gets alpha 76.
        var textColorPressed = ResourceUtils.getColor(ele.colorPressed, NavigationBarUtil.changeColorAlpha(textColor))
        var background: Int? = null
        var textSize = UniUtil.value2px(ele.fontSize, 27f)
        // The transparent style overrides the text colors and default size and is the only case
        // that sets a background drawable. Its fallback is a semi-transparent dark fill.
        if (style.type == "transparent") {
            textColor = Color.WHITE
            textColorPressed = NavigationBarUtil.changeColorAlpha(textColor)
            textSize = ele.fontSize?.let { UniUtil.value2px(it) } ?: UniUtil.value2px(22)
            background = ResourceUtils.getColor(ele.background, Color.parseColor("#7F333333"))
        }
        background?.let {
            button.background = ButtonDrawable(ele.width, it)
        }
        button.paint.isFakeBoldText = ele.fontWeight == "bold"
        button.setTextColor(NavigationBarUtil.createColorStateList(textColor, textColorPressed))
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        // A known built-in type shows its glyph in the internal icon font. Any other type uses the
        // custom font from fontSrc, if it resolves, and the button's plain text.
        NavigationBarUtil.convertButtonType(ele.type)?.let {
            button.typeface = NavigationBarUtil.getTypeface(button.context)
            button.text = it
        } ?: let {
            NavigationBarUtil.convertTypefacePath(ele.fontSrc)?.let { button.typeface = it }
            button.text = ele.text
        }
        if (ele.select) {
            // Appends one glyph after the text. The span covers only that appended character, so
            // it alone is drawn by VerticalAlignTextSpan in the text color.
            val s = SpannableStringBuilder().append(button.text, "\ue661")
            s.setSpan(
                VerticalAlignTextSpan(button.context, UniUtil.value2px(15), textColor),
                button.text.length,
                s.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            button.text = s
        }
        button.setOnClickListener {
            UniNavigationBarButtonTapEvent("onNavigationBarButtonTap").apply {
                _type = ele.type
                color = ele.color
                this.background = ele.background
                colorPressed = ele.colorPressed
                float = ele.float
                fontWeight = ele.fontWeight
                fontSize = ele.fontSize
                fontSrc = ele.fontSrc
                select = ele.select
                text = ele.text
                width = ele.width
                // The index is the button's position in style.buttons found by equality, or -1
                // when the style has no button list.
                index = style.buttons?.indexOf(ele) ?: -1
            }.also { event ->
                val app = UniAppManager.findApp(NavigationBarUtil.appId)
                // If either the app or the page cannot be found, the event is not dispatched.
                val pageById = app?.findPageAllById(NavigationBarUtil.pageId)
                pageById?.dispatchPageEvent(event.type, event)
            }
        }
        // Posted so that it runs after layout, when button.height is known. "auto" wraps its
        // content, "30px" becomes value2px("30"), and anything else makes the button square.
        button.post {
            // The layout params are reassigned so that the new width causes a relayout. If the
            // button has no layout params, nothing changes.
            button.layoutParams = button.layoutParams?.apply {
                val w = if (ele.width == "auto") {
                    ViewGroup.LayoutParams.WRAP_CONTENT
                } else if (ele.width?.endsWith("px") == true) {
                    UniUtil.value2px(ele.width.removeSuffix("px")).toInt()
                } else {
                    button.height
                }
                width = w
            }
        }
    }
}
