/*
 * Makes the multi-line variant of the input component: it forces a multi-line, top-aligned edit
 * view, parses CSS-like line-height strings, and can grow its height to fit the text. Height comes
 * from three places. The flex measure function gives the first height, calculateHeight recomputes
 * it after text or attribute changes, and TextareaLineChangeWatcher repeats that computation
 * whenever the line count changes and also sends linechange. Focus goes through
 * TextareaFocusChangeListener, which waits for the keyboard through the companion's retry check.
 * isAutoHeight, isLineChange and currentAutoHeightLines are shared with these helper classes.
 */
package io.dcloud.uniapp.ui.component

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.InputType
import android.view.Gravity
import android.widget.TextView
import io.dcloud.transition.MainThreadHandler
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.dom.flexbox.FlexMeasureMode
import io.dcloud.uniapp.dom.flexbox.FlexOutput
import io.dcloud.uniapp.runtime.UniTextareaFocusEvent
import io.dcloud.uniapp.runtime.UniTextareaFocusEventDetail
import io.dcloud.uniapp.ui.view.input.UniEditText
import io.dcloud.uniapp.util.UniUtil
import kotlin.math.roundToInt

class TextareaComponent(
    proxy: PageProxy,
    componentData: IComponentData,
) : InputComponent(proxy, componentData) {

    /**
     * When false, calculateHeight and the line watcher still compute a height but never apply it.
     */
    internal var isAutoHeight: Boolean = false

    /**
     * Stays false until the autoHeight attribute is first applied. It picks the asynchronous path
     * for that first calculation and controls whether turning autoHeight off restores a height.
     */
    private var isAutoHeightInit = false //是否已经初始化autoHeight

    init {
        // 注册测量函数
        setMeasureFunction(object : ComponentMeasureFunction {
            override fun measure(
                component: IComponent,
                width: Float,
                widthMode: FlexMeasureMode,
                height: Float,
                heightMode: FlexMeasureMode,
            ): Long {
                // 当 textarea 宽度确定之后，重新计算高度
                val autoHeight = component.attrs["autoHeight"]
                // Only an actual Boolean true counts; any other value gets the fixed height of 150
                // converted by value2px. The width is passed through unchanged.
                val calHeight = if (autoHeight is Boolean && autoHeight) {
                    getSingleLineHeight()
                } else {
                    UniUtil.value2px(150)
                }
                return FlexOutput.make(width, calHeight)
            }
        })
    }


    /**
     * Reconfigures the parent's edit view for multi-line text, at most 100 lines tall, with a
     * multi-line text input type.
     */
    override fun initComponentView(context: Context): UniEditText {
        return super.initComponentView(context).apply {
            setSingleLine(false)
            setMinLines(1)
            setMaxLines(100)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            isVerticalScrollBarEnabled = true
            // The EditText's style gives no scrollbar drawable, which a scrollbar that doesn't fade
            // draws at once: it gets a thumb (API 29; before that the scrollbar fades as a View's).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setVerticalScrollbarThumbDrawable(ColorDrawable(0x66000000))
                setScrollbarFadingEnabled(false)
            }
        }
    }

    /**
     * Replaces the parent's focus listener so that focus events carry the keyboard height.
     */
    override val mOnFocusChangeListener: OnFocusChangeListener = TextareaFocusChangeListener(this)

    override fun setFocusAndBlur() {
        // The guard keeps repeated calls from attaching the listener twice, which would send
        // duplicate focus and blur events.
        if (!ismHasFocusChangeListener(mOnFocusChangeListener)) {
            addFocusChangeListener(mOnFocusChangeListener)
        }
    }

    /**
     * Anchors text to the top of the box, so added lines grow downward.
     */
    override val verticalGravity: Int get() = Gravity.TOP
    override fun setStyleProperty(key: String?, value: Any?): Boolean {
        // lineHeight is handled entirely here and returns true, so it never reaches the parent.
        if (key == "lineHeight") {
            val lineHeight = UniUtil.getString(value, "")!!
            setLineHeight(lineHeight)
            return true
        }
        return super.setStyleProperty(key, value)
    }

    internal var isLineChange = false

    override fun addEvent(type: String) {
        super.addEvent(type)
        // The line watcher reads this flag and sends linechange only when it is set.
        if (type == "linechange") {
            isLineChange = true
        }
    }

    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        when (key) {
            "value" -> {
                // setText also schedules a height recalculation after the next layout.
                this.setText(UniUtil.getString(value))
                return true
            }

            "confirmHold" -> {
                isConfirmHold = UniUtil.getBoolean(value, true)
            }

            "autoHeight" -> {
                isAutoHeight = UniUtil.getBoolean(value, false)
                if(isAutoHeight){
                    // The first assignment waits for a layout pass, because the text layout may
                    // not exist yet; later toggles compute at once from the current layout. The
                    // scrollbar is hidden because the box grows to fit the text.
                    calculateHeight(!isAutoHeightInit)
                    hostView?.let { editText ->
                        editText.isVerticalScrollBarEnabled = false
                    }
                } else {
                    if(isAutoHeightInit){
                        // 恢复初始高度
                        val originalHeight = componentData.getOriginalStyleValue("height") ?: "150px"
                        componentData.setStyleHeightValue(originalHeight)
                    }
                    hostView?.let { editText ->
                        editText.isVerticalScrollBarEnabled = true
                    }
                }
                // Set after either branch, so only the first autoHeight assignment is asynchronous
                // and the restore runs only on later assignments.
                isAutoHeightInit = true
                return true
            }
        }
        return super.setAttrProperty(key, value)
    }

    //重写父类方法，textarea不支持修改输入类型
    override fun setType(type: String?) {
        // The requested type is ignored: any type other than mType resets the view to multi-line
        // text input, so a textarea never switches to a single-line type.
        hostView?.let { editText ->
            type?.let {
                if(it == mType){
                    return
                } else{
                    editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                }
            }
        }
    }

    /**
     * Holds the last line count seen; the watcher compares against it so that resizing and
     * linechange run only when the count changes.
     */
    internal var currentAutoHeightLines = 0
    /**
     * Height is the top and bottom padding plus the top of the line after the last one, which is
     * the full text height. Example: 3 lines of 20px with 8px padding on each side gives 16 + 60 =
     * 76. With zero padding in auto-height mode, it uses the last line's top plus one single-line
     * height instead.
     */
    private fun calculateHeight(async: Boolean = true) {
        hostView?.let { textarea ->
            val runnable = Runnable {
                val paddingSpace = textarea.extendedPaddingTop + textarea.extendedPaddingBottom
                var result = (paddingSpace + textarea.layout.getLineTop(textarea.lineCount)).toFloat()
                if(paddingSpace == 0 && isAutoHeight){
                    result = textarea.layout.getLineTop(textarea.lineCount - 1) + getSingleLineHeight()
                }
                if (isAutoHeight && result > 0) {
                    setStyleHeight(result)
                    proxy.notifyLayout()
                }
                currentAutoHeightLines = textarea.lineCount
            }
            // 需要等待 doc 更新布局后才能获取最新的文本高度信息
            if (async) {
                // The listener removes itself after running once, so each call here schedules
                // exactly one recalculation.
                textarea.viewTreeObserver?.addOnGlobalLayoutListener(
                    TextareaGlobalLayoutListener(
                        runnable,
                        this
                    )
                )
            } else {
                runnable.run()
            }
        }
    }

    override fun setText(value: String?) {
        super.setText(value)
        // Runs asynchronously so the new text is laid out before it is measured.
        calculateHeight()
    }

    /**
     * Converts a CSS line-height to pixels. px and rpx go through value2px, while em, % and
     * unitless values multiply the font size. Example: "150%" gives a ratio of 1.5, so a 16px font
     * yields 24px.
     */
    fun setLineHeight(value: String) {
        var result: Float = -1f
        if (value.endsWith("px", true) || value.endsWith("rpx", true)) {
            result = UniUtil.value2px(value)
        } else {
            var baseValue: Float
            if (value.endsWith("em", true)) {
                baseValue = UniUtil.getFloat(value, 1f)
            } else if (value.endsWith('%', true)) {
                baseValue = 1f
                val index = value.lastIndexOf('%')
                if (index != -1) {
                    val ratioStr = value.substring(0, index)
                    if (ratioStr.isNotEmpty()) {
                        baseValue = UniUtil.getFloat(ratioStr, 1f) / 100f
                    }
                }
            } else {
                baseValue = UniUtil.getFloat(value, 1f)
            }
            hostView?.let { textarea ->
                if (baseValue != -1f) {
                    result = textarea.textSize * baseValue
                }
            }
        }
        hostView?.let { textarea ->
            if (result != -1f) {
                // TextView.setLineHeight only exists from API 28. Earlier versions add the target
                // minus the font's recommended line spacing as extra spacing, for example 24 - 19
                // = 5px.
                if (Build.VERSION.SDK_INT >= 28) {
                    textarea.lineHeight = result.roundToInt()
                } else {
                    textarea.setLineSpacing(result - textarea.paint.getFontMetricsInt(null), 1f)
                }
            }
        }
    }




    override fun onHostViewInitialized(view: UniEditText) {
        isNeedConfirm = true
        view.setAllowDisableMovement(false)
        super.onHostViewInitialized(view)
        // 在主线程中延后注册行数监听
        MainThreadHandler.post {
            watchLine()
        }
    }

    /**
     * Every request, including true, keeps the view multi-line.
     */
    override fun setSingleLine(singleLine: Boolean) {
        hostView?.let { textarea ->
            textarea.setSingleLine(false)
        }
    }

    fun watchLine() {
        addTextChangedListener(TextareaLineChangeWatcher(this))
    }

    companion object {
        /**
         * Polls until a keyboard height is known. Each check that finds zero height increments
         * retryCount and schedules another check 200 ms later. The fourth such check pushes the
         * count past 3, so focus is sent anyway with height 0, roughly 800 ms after focus, and the
         * count is reset.
         */
        fun checkKeyboardAndSendFocus(
            component: TextareaComponent,
            listener: TextareaFocusChangeListener,
            textarea: TextView,
        ) {
            if (component.keyboardHeight == 0f) {
                listener.let {
                    it.retryCount++
                    if (it.retryCount > 3) {
                        it.retryCount = 0
                        component.sendEvent(
                            "focus", UniTextareaFocusEvent(
                                "focus",
                                UniTextareaFocusEventDetail(
                                    UniUtil.value2dip(component.keyboardHeight),
                                    textarea.text.toString()
                                )
                            )
                        )
                    } else {
                        // 如果键盘尚未弹出，继续尝试
                        listener.scheduleFocusCheck(textarea)
                    }
                }
            } else {
                listener.let {
                    // Cleared before the event is sent.
                    it.retryCount = 0
                    component.sendEvent(
                        "focus", UniTextareaFocusEvent(
                            "focus",
                            UniTextareaFocusEventDetail(
                                UniUtil.value2dip(component.keyboardHeight),
                                textarea.text.toString()
                            )
                        )
                    )
                }
            }
        }
    }

}
