/*
 * Draws a prebuilt text Layout, shifted by the view's padding, instead of laying out text itself.
 * Whenever textLayout is assigned, its text is copied into contentDescription unless an explicit
 * ARIA label is set. Touches are handled in order: first the gesture dispatcher's pointer check,
 * then a TextTouchHandler span that is found on ACTION_DOWN and kept until UP or CANCEL, then the
 * dispatcher's gestures and hover class. A long press can be enabled to show a one-item popup that
 * copies the text to the clipboard.
 */
package io.dcloud.uniapp.ui.view.text

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Typeface
import android.text.Layout
import android.text.Spanned
import android.text.TextUtils
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.PopupMenu
import io.dcloud.transition.TextTouchHandler
import io.dcloud.uniapp.ui.gesture.GestureDispatcher
import io.dcloud.uniapp.ui.gesture.GestureObservable

open class UniTextView(context: Context) : View(context), GestureObservable {

    /**
     * True while a non-empty label from setAriaLabel is in effect; it stops the textLayout setter
     * from overwriting contentDescription.
     */
    private var hasAriaLabel = false

    var textLayout: Layout? = null
        /**
         * 赋值 TextLayout
         */
        set(value: Layout?) {
            // Only replacing an existing layout requests a redraw; the first assignment from null
            // does not request one here.
            if (null != field) {
                // 原先存在，则尝试重绘布局
                invalidate()
            }
            field = value
            // 更新布局后，尝试同步 desc
            value?.takeIf { !hasAriaLabel }?.apply {
                contentDescription = value.text
            }
        }

    var mGestureDispatcher: GestureDispatcher? = null

    private var touchedSpan: TextTouchHandler? = null

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // save and restore keep the padding translation from affecting whatever is drawn after
        // this view's text.
        canvas.save()
        textLayout?.run {
            canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
            draw(canvas)
        }
        canvas.restore()
    }

    /**
     * 仅获取布局中的文字
     *
     * @return CharSequence?
     */
    fun getText(): CharSequence? {
        return textLayout?.text
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // pointer-events none (a disabled button) passes the touch on, as the other views do
        if (mGestureDispatcher?.dispatchPointerEvent(event) == true) return false
        var retVal = false
        event.apply {
            val action = this.action
            if (MotionEvent.ACTION_DOWN == action) {
                // 按压开始，寻找 TouchRange
                touchedSpan = findTouchedSpan(this)
            }
            // Every event of the gesture is passed to the held span; with no span the result is
            // false.
            retVal = touchedSpan?.handleTouch(this@UniTextView, event) ?: false

            if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
                // 触摸弹起、取消
                touchedSpan = null
            }
        }
        // the component's gestures (click, longpress, touch events) and hover class see every event
        retVal = retVal or (mGestureDispatcher?.onTouchEvent(this, event) == true)
        // Hover class dispatch and super.onTouchEvent run for every event that gets past the
        // pointer check, so the long-click listener still works; the results are combined with or.
        mGestureDispatcher?.dispatchHoverClass(event)
        // 连接父类
        return super.onTouchEvent(event) or retVal
    }


    /**
     * 设置 ARIA label（描述元素的用途或作用）
     *
     * @param label 标签（内容）；null 或 "" 视为取消
     */
    fun setAriaLabel(label: String?) {
        // isEmpty is true for both null and an empty string, so both fall back to the layout's
        // text; with no layout, contentDescription is left unchanged.
        if (TextUtils.isEmpty(label).not()) {
            // 尝试获取字符串设置 label
            hasAriaLabel = true
            contentDescription = label
        } else {
            // 获取字符串无效，使用布局设置默认
            hasAriaLabel = false
            textLayout?.let { contentDescription = it.text }
        }
    }

    /**
     * 赋值字体颜色
     */
    fun setTextColor(color: Int) {
        // Only the paint of the current layout changes, and the view is not invalidated here, so
        // the new color appears on the next redraw.
        textLayout?.apply { paint.color = color }
    }

    fun setTypeface(typeface: Typeface) {
        textLayout?.apply { paint.typeface = typeface }
    }

    /**
     * 是否启用长按事件
     *
     * @param enable true 启用，false 取消
     */
    fun enableLongClickCopy(enable: Boolean) {
        if (enable) {
            // showCopyMenu returns true, so the long click counts as consumed.
            setOnLongClickListener { view: View -> showCopyMenu(view) }
        } else {
            setOnLongClickListener(null)
        }
    }

    override fun registerGesture(gesture: GestureDispatcher?) {
        mGestureDispatcher = gesture
    }

    override fun getGestureDispatcher(): GestureDispatcher? {
        return mGestureDispatcher
    }

    /**
     * 显示复制菜单
     *
     * @param view UniTextView
     * @return 始终返回 true
     */

    private fun showCopyMenu(view: View): Boolean {
        val popupMenu = PopupMenu(context, view)
        // If the resource lookup throws, a literal title is used instead.
        val copyTitle = try {
            context.resources.getString(android.R.string.copy)
        } catch (ignored: Throwable) {
            "Copy"
        }
        popupMenu.menu.add(copyTitle)
        popupMenu.setOnMenuItemClickListener { item: MenuItem ->
            if (copyTitle == item.title) {
                // 点击了复制菜单
                val text = getText().toString()
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The same string serves as both the clip label and its content.
                clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
                return@setOnMenuItemClickListener true
            }
            false
        }
        popupMenu.show()
        return true
    }

    /**
     * 寻找 触发的 Token
     * @param ev MotionEvent
     *
     * @return TextTouchHandler?
     */
    fun findTouchedSpan(ev: MotionEvent): TextTouchHandler? {
        val layout = textLayout ?: return null
        // 获取触摸坐标
        val touchX = ev.x - paddingLeft + scrollX
        val touchY = ev.y - paddingTop + scrollY
        // 当前布局内容是 aSpanned 情况下，才获取文本内容
        val text = layout.text as? Spanned? ?: return null
        var retVal: Array<TextTouchHandler>
        // A one-pass block where break acts as an early exit.
        do {
            // getLineForVertical clamps touches above the text to the first line and touches below
            // it to the last line.
            val line = layout.getLineForVertical(touchY.toInt())
            val touchedLineLeft = layout.getLineLeft(line)
            val touchedLineRight = layout.getLineRight(line)

            // A touch beside the line's text, for example at x 120 on a line spanning 0 to 100,
            // collects every handler on the whole line.
            if (touchX > touchedLineRight || touchedLineLeft > touchX) {
                // 触摸偏离了布局的起始坐标，则获取触发一整行 TextTouchHandler
                retVal = text.getSpans(layout.getLineStart(line), layout.getLineEnd(line), TextTouchHandler::class.java)
                break
            }
            // 正常获取触发的 TextTouchHandler
            val offset = layout.getOffsetForHorizontal(line, touchX)
            // An empty range at offset returns the spans that touch that character position.
            retVal = text.getSpans(offset, offset, TextTouchHandler::class.java)

        } while (false)


        // When several handlers match, the last one in the array is used; an empty array gives
        // null.
        return retVal.takeIf { it.isNotEmpty() }?.run { retVal[retVal.size - 1] }
    }

}
