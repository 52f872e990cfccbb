/*
 * A RecyclerView adapter that renders navigation bar buttons styled from the NavigationBarStyle it
 * was built with. Binding resolves colours, font size and text: an icon glyph for a known button
 * type, or else the custom text and font. It appends a marker glyph for selected buttons and wires
 * a tap listener that sends an onNavigationBarButtonTap event to the page found through
 * NavigationBarUtil.appId and pageId. After layout it sets the button width. updateData only
 * replaces the list, so the caller must notify the adapter afterwards.
 */
package io.dcloud.uniapp.appframe.ui.navigation

import android.annotation.SuppressLint
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.dcloud.uniapp.R
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.runtime.UniNavigationBarButtonTapEvent
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil

class ButtonsAdapter(private val style: NavigationBarStyle) :
    RecyclerView.Adapter<ButtonsViewHolder>() {
    private val buttons: ArrayList<Button> = ArrayList()

    @SuppressLint("NotifyDataSetChanged")
    fun updateData(data: List<Button>) {
        buttons.clear()
        buttons.addAll(data)
    }

    @SuppressLint("InflateParams")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ButtonsViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.uni_app_x_navigation_bar_buttons_item, parent, false)
        return ButtonsViewHolder(view)
    }

    override fun getItemCount(): Int {
        return buttons.size
    }

    override fun onBindViewHolder(holder: ButtonsViewHolder, position: Int) {
        val button = buttons[position]
        val viewButton = holder.getButton()
        // The text colour falls back from the button's own colour to the style's titleColor, and
        // the pressed colour falls back to a value derived from it. The default font size is 27.
        var color = ResourceUtils.getColor(
            button.color,
            ResourceUtils.getColor(style.titleColor)
        )
        var colorPressed = ResourceUtils.getColor(
            button.colorPressed,
            NavigationBarUtil.changeColorAlpha(color)
        )
        var background: Int? = null
        var fontSize = UniUtil.value2px(button.fontSize, 27f)
        // The transparent style overrides these values with white text and a default size of 22.
        // It is also the only case that sets a ButtonDrawable background, using the button's
        // background or a default colour.
        if (style.type == "transparent") {
            color = Color.WHITE
            colorPressed = NavigationBarUtil.changeColorAlpha(color)
            fontSize = button.fontSize?.run {
                UniUtil.value2px(this)
            } ?: UniUtil.value2px(22)
            background = ResourceUtils.getColor(button.background, Color.parseColor("#7F333333"))
        }
        background?.run {
            viewButton.background = ButtonDrawable(button.width,this)
        }
        viewButton.paint.isFakeBoldText = button.fontWeight == "bold"
        viewButton.setTextColor(NavigationBarUtil.createColorStateList(color, colorPressed))
        viewButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
        // A non-null result from convertButtonType means a built-in icon, shown in the icon
        // typeface. Otherwise the custom font is applied when it resolves, and the button's text
        // is shown.
        NavigationBarUtil.convertButtonType(button.type)?.run {
            viewButton.typeface = NavigationBarUtil.getTypeface(viewButton.context)
            viewButton.text = this
        } ?: kotlin.run {
            val typeface = NavigationBarUtil.convertTypefacePath(button.fontSrc)
            typeface?.run {
                viewButton.typeface = this
            }
            viewButton.text = button.text
        }

        // The span covers only the appended glyph. For the text "Menu" it runs from 4 to 5, giving
        // the glyph size 15 and the button's text colour.
        if (button.select) {
            val spannableStringBuilder = SpannableStringBuilder()
            val textLength = viewButton.text.length
            spannableStringBuilder.append(viewButton.text, "\uE661")
            spannableStringBuilder.setSpan(
                VerticalAlignTextSpan(
                    viewButton.context,
                    UniUtil.value2px(15),
                    color
                ),
                textLength,
                spannableStringBuilder.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            viewButton.text = spannableStringBuilder
        }
        // The event copies the button's fields. index comes from indexOf on style.buttons, which
        // matches by equality, gives -1 when the list is null or lacks the button, and gives the
        // first match when buttons are equal.
        viewButton.setOnClickListener {
            val event = UniNavigationBarButtonTapEvent("onNavigationBarButtonTap")
            event._type = button.type
            event.color = button.color
            event.background = button.background
            event.colorPressed = button.colorPressed
            event.float = button.float
            event.fontWeight = button.fontWeight
            event.fontSize = button.fontSize
            event.fontSrc = button.fontSrc
            event.select = button.select
            event.text = button.text
            event.width = button.width
            event.index = style.buttons?.indexOf(button) ?: -1

            // If the app or the page cannot be found, the tap is dropped.
            UniAppManager.findApp(NavigationBarUtil.appId)?.findPageAllById(
                NavigationBarUtil.pageId
            )
                ?.dispatchPageEvent(event.type, event)
        }
        // Posted so that the width is set after layout, when viewButton.height is known. "auto"
        // wraps the content, and "60px" is converted from 60 through value2px. Null or any other
        // value uses the height, which makes the button square.
        viewButton.post {
            val buttonLayoutParams = viewButton.layoutParams
            buttonLayoutParams?.let {
                val weight = if (button.width == "auto") ViewGroup.LayoutParams.WRAP_CONTENT
                else {
                    (button.width?.run {
                        if (endsWith("px")) {
                            UniUtil.value2px(removeSuffix("px")).toInt()
                        } else {
                            viewButton.height
                        }
                    } ?: viewButton.height)
                }
                it.width = weight
            }
            // Assigning layoutParams again requests a new layout, so the changed width takes
            // effect.
            viewButton.layoutParams = buttonLayoutParams
        }
    }
}
