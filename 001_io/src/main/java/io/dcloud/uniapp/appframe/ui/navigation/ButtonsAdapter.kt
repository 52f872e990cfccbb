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
        // Falls back to the title colour. The pressed colour defaults to a changeColorAlpha
        // variant of that colour.
        var color = ResourceUtils.getColor(
            button.getColor(),
            ResourceUtils.getColor(style.getTitleColor())
        )
        var colorPressed = ResourceUtils.getColor(
            button.getColorPressed(),
            NavigationBarUtil.changeColorAlpha(color)
        )
        var background: Int? = null
        var fontSize = UniUtil.value2px(button.getFontSize(), 27f)
        // Transparent bars force white text and give each button its own backdrop. Other styles
        // never set a background here.
        if (style.getType() == "transparent") {
            color = Color.WHITE
            colorPressed = NavigationBarUtil.changeColorAlpha(color)
            fontSize = button.getFontSize()?.run {
                UniUtil.value2px(this)
            } ?: UniUtil.value2px(22)
            background = ResourceUtils.getColor(button.getBackground(), Color.parseColor("#7F333333"))
        }
        background?.run {
            viewButton.background = ButtonDrawable(button.getWidth(),this)
        }
        if (button.getFontWeight() == "bold") {
            viewButton.paint.isFakeBoldText = true
        }
        viewButton.setTextColor(NavigationBarUtil.createColorStateList(color, colorPressed))
        viewButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
        // A type that maps to an icon glyph uses the icon typeface. Otherwise the optional custom
        // font and the plain text are used.
        NavigationBarUtil.convertButtonType(button.getType())?.run {
            viewButton.typeface = NavigationBarUtil.getTypeface(viewButton.context)
            viewButton.text = this
        } ?: kotlin.run {
            val typeface = NavigationBarUtil.convertTypefacePath(button.getFontSrc())
            typeface?.run {
                viewButton.typeface = this
            }
            viewButton.text = button.getText()
        }

        if (button.getSelect() == true) {
            val spannableStringBuilder = SpannableStringBuilder()
            // The span starts at the old text length, so it styles only the appended glyph (size
            // 15, text colour).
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
        viewButton.setOnClickListener {
            val event = UniNavigationBarButtonTapEvent("onNavigationBarButtonTap")
            event._type = button.getType()
            event.color = button.getColor()
            event.background = button.getBackground()
            event.colorPressed = button.getColorPressed()
            event.float = button.getFloat()
            event.fontWeight = button.getFontWeight()
            event.fontSize = button.getFontSize()
            event.fontSrc = button.getFontSrc()
            event.select = button.getSelect()
            event.text = button.getText()
            event.width = button.getWidth()
            // The position in style's button list, not the adapter position. It is -1 when that
            // list is null or lacks the button.
            event.index = style.getButtons()?.indexOf(button) ?: -1

            // If the app or page cannot be found, the tap is silently dropped.
            UniAppManager.findApp(NavigationBarUtil.getAppId())?.findPageAllById(
                NavigationBarUtil.getPageId()
            )
                ?.dispatchPageEvent(event.type, event)
        }
        // Posted so viewButton.height is already measured. "auto" wraps content, "30px" gives 30
        // converted to px, and any other value uses the height, which makes the button square.
        viewButton.post {
            val buttonLayoutParams = viewButton.layoutParams
            buttonLayoutParams?.let {
                val weight = if (button.getWidth() == "auto") ViewGroup.LayoutParams.WRAP_CONTENT
                else {
                    (button.getWidth()?.run {
                        if (endsWith("px")) {
                            UniUtil.value2px(removeSuffix("px")).toInt()
                        } else {
                            viewButton.height
                        }
                    } ?: viewButton.height)
                }
                it.width = weight
            }
            // Reassigning the params is what triggers the relayout.
            viewButton.layoutParams = buttonLayoutParams
        }
    }
}
