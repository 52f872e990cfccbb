/*
 * Wraps a UniEditText as a page input component, so page attributes, styles and events drive a
 * native Android text field. Attribute maps pass through updateComponentAttrs, which handles type,
 * value, selection, placeholder styles and max length before calling super. Single attributes and
 * style properties reach setAttrProperty and setStyleProperty, which call the setters further
 * down. Each text change passes through one dispatcher watcher. It can reformat the text with a
 * regex TextFormatter, writes the value back into componentData, and then fans out to the
 * registered watchers, such as the one that emits "input" events. Editor actions fan out the same
 * way through one listener. setupListener runs each time a host view is created or replaced.
 * onHostViewRecycler and destroy detach what it and initComponentView registered.
 */
package io.dcloud.uniapp.ui.component

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alibaba.fastjson.JSONObject
import io.dcloud.transition.FontStyleSpan
import io.dcloud.transition.KeyboardAdjuster
import io.dcloud.transition.PositionListener
import io.dcloud.transition.TouchEventDispatcher2
import io.dcloud.uniapp.R
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.dom.flexbox.FlexMeasureMode
import io.dcloud.uniapp.dom.flexbox.FlexOutput
import io.dcloud.uniapp.runtime.UniInputConfirmEvent
import io.dcloud.uniapp.runtime.UniInputConfirmEventDetail
import io.dcloud.uniapp.runtime.UniInputEvent
import io.dcloud.uniapp.runtime.UniInputEventDetail
import io.dcloud.uniapp.runtime.UniInputKeyboardHeightChangeEvent
import io.dcloud.uniapp.runtime.UniInputKeyboardHeightChangeEventDetail
import io.dcloud.uniapp.ui.view.input.UniEditText
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.TypeFaceUtil
import io.dcloud.uniapp.util.UniStyleUtil
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.utsMapOf
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

open class InputComponent(proxy: PageProxy, componentData: IComponentData) : BasicComponent<UniEditText>(proxy, componentData) {

    companion object {
        /**
         * Sentinel for "no value": passed as the fallback to ResourceUtils.getColor and
         * UniUtil.getInt, so a parse failure can be told apart from any real color or count, and
         * nothing is applied when it comes back.
         */
        const val UNSET: Int = Int.MIN_VALUE
        /**
         * Attribute name matched in setAttrProperty. setAdjustPosition turns its value into a
         * keyboard resize or pan mode.
         */
        const val ADJUST_POSITION: String = "adjustPosition"
    }

    /**
     * Confirm-type strings accepted by setReturnKeyType. Each one maps to an EditorInfo IME action
     * constant there.
     */
    interface ReturnTypes {
        companion object {
            const val DONE: String = "done"
            const val NEXT: String = "next"
            const val SEARCH: String = "search"
            const val SEND: String = "send"
            const val GO: String = "go"
            const val DEFAULT: String = "default"
        }
    }

    /**
     * Fetched in setupListener. Stays null until then, so earlier show or hide calls are skipped
     * by their null-safe calls.
     */
    var mInputMethodManager: InputMethodManager? = null

    /**
     * Text as of the last input event. On a deletion, the removed characters are read from it to
     * build the event's keyCode, because the new text no longer holds them.
     */
    var mBeforeText = ""
    /**
     * setType returns early when the new type equals this one. A first "text" attribute therefore
     * leaves the EditText's inputType as initComponentView set it.
     */
    var mType: String? = "text"

    /**
     * Set from the "password" attribute. When true it overrides mType, both for inputType and for
     * what KeyboardAdjuster is told on keyboard show.
     */
    var isPassword = false

    /**
     * IME action id set from the confirm type. A "confirm" event fires only when the action the
     * keyboard reports equals this value.
     */
    var mEditorAction = EditorInfo.IME_ACTION_DONE

    var mReturnKeyType: String? = null

    /**
     * Called in order by the single platform OnEditorActionListener that addEditorActionListener
     * installs on the first add.
     */
    var mEditorActionListeners: MutableList<TextView.OnEditorActionListener> = mutableListOf()

    /**
     * Turned on when a "confirm" event is added. Until then, editor actions never emit confirm.
     */
    var mListeningConfirm: Boolean = false

    /**
     * Set by setText when watchers exist. The next onTextChanged in the input watcher then only
     * records the text and sends no "input" event, so programmatic value changes stay silent once.
     */
    var mIgnoreNextOnInputEvent = false

    /**
     * Installed by setTextFormatter. While non-null, every text change is recovered and
     * reformatted in the dispatcher watcher.
     */
    var mFormatter: TextFormatter? = null

    /**
     * Watchers notified by the dispatcher. They are never attached to the EditText directly, so
     * they only see text after any formatting pass has settled.
     */
    var mTextChangedListeners: MutableList<TextWatcher> = mutableListOf()

    /**
     * The one watcher really attached to the EditText. A reference is kept so onHostViewRecycler
     * can remove it.
     */
    var mTextChangedEventDispatcher: TextWatcher? = null

    /**
     * Counts consecutive reformat passes that still change the text. The dispatcher resets it to 0
     * once the formatted text equals the input.
     */
    var mFormatRepeatCount = 0

    /**
     * Upper bound for mFormatRepeatCount. After three reformats in a row that keep changing the
     * text, the text is accepted as it is, which stops the watcher from calling setText forever.
     */
    val MAX_TEXT_FORMAT_REPEAT = 3

    /**
     * Int.MAX_VALUE means unlimited. setText also clamps the cursor to this value.
     */
    var mMaxLength = Int.MAX_VALUE

    val PASSWORD = "password"

    /**
     * Last keyboard height reported by UniEditText, in pixels. It is converted to dip when sent.
     */
    var keyboardHeight = 0f

    /**
     * When true, confirm does not blur the field. Editor actions other than the confirm action are
     * also reported as consumed.
     */
    var isConfirmHold: Boolean = false

    /**
     * Read only in setupListener. A subclass must set it before the host view is created for it to
     * skip the confirm listener.
     */
    var isNeedConfirm: Boolean = true

    /**
     * Makes "autoFocus" one-shot: only its first value is applied, and later updates are ignored.
     */
    var autoFocusSetting = false

    // placeholder 的对齐方式，与 textAlign 分开记录
    var placeholderTextAlign: String? = null

    // 记录上一次的 selectStart 和 selectEnd 值
    var selectionStart = Int.MAX_VALUE
    var selectionEnd = Int.MAX_VALUE

    // 文本对齐方式默认左对齐
    private var textAlign = "left"

    /**
     * Merged from both placeholderClass and placeholderStyle through putAll. Keys are added or
     * overwritten but never removed.
     */
    val placeholderStyle = JSONObject()

    // 记录初始值
    var originalValue: String? = null

    val defaultCursorColor = "#3393E2"

    /**
     * A 2px-wide rectangle shared for the cursor. setCursorColor changes its color in place and
     * assigns it again.
     */
    val cursorDrawable = run {
        val colorDrawable = GradientDrawable()
        colorDrawable.shape = GradientDrawable.RECTANGLE
        colorDrawable.setSize(UniUtil.value2px(2).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
        colorDrawable.setColor(Color.parseColor(defaultCursorColor))
        return@run colorDrawable
    }

    /**
     * Kept so destroy can unregister the same instance from the page proxy.
     */
    var activityTouchEventListener: TouchEventDispatcher2? = null

    /**
     * Width is passed through as given. Height is the exact value when the layout fixes it;
     * otherwise it is one line of text measured with the current font style.
     */
    init {
        setMeasureFunction { _, width, _, height, heightMode ->
            val measureHeight = if (heightMode == FlexMeasureMode.EXACTLY) height else getSingleLineHeight()
            return@setMeasureFunction FlexOutput.make(width, measureHeight)
        }
    }


    /**
     * Order matters. The focus listener and keyboard listener need hostView, and the confirm
     * listener is added only when isNeedConfirm is true. It runs again after replaceHostView, so
     * the new view gets the same wiring.
     */
    private fun setupListener() {
        interceptFocusAndBlurEvent()
        mInputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        hostView?.let {
            addTextChangeListener(it)
            addFocusChangeListener(object : OnFocusChangeListener {
                override fun onFocusChange(hasFocus: Boolean) {
                    // Losing focus may mean the keyboard should close. decideSoftKeyboard checks
                    // this after a frame, once focus has settled.
                    if (!hasFocus) {
                        // 失焦时检查是否需要隐藏软键盘
                        decideSoftKeyboard()
                    }
                    // A focused field uses the text alignment. An empty unfocused field shows its
                    // placeholder, so it uses placeholderTextAlign when one was set.
                    if (hasFocus) {
                        setTextAlign(textAlign)
                    } else {
                        val hostView = hostView ?: return
                        if (UniUtil.isEmpty(hostView.text.toString())) {
                            val align = getTextAlign(placeholderTextAlign ?: textAlign)
                            if (align > 0) {
                                hostView.gravity = align or verticalGravity
                            }
                        }
                    }
                }
            })
            addKeyboardListener(it)
            if (isNeedConfirm) {
                addEditorChangeListener()
            }
        }
    }

    /**
     * Reads weight, style and family from the component style, not from a passed value. The
     * observer is registered first, so a family that loads later triggers this method again.
     */
    fun applyFont() {
        val fontWeight = UniStyleUtil.getFontWeight(style)
        val fontStyle = UniStyleUtil.getFontStyle(style)
        val fontFamily = UniStyleUtil.getFontFamily(style)

        registerTypefaceObserver()
        hostView?.paint?.let {
            TypeFaceUtil.apply(it, fontStyle, fontWeight, fontFamily, proxy.pageId)
        }
    }

    /**
     * Builds the EditText with defaults: black text, DONE action, gray hint, 16 font size, single
     * line, and the shared cursor drawable.
     */
    override fun initComponentView(context: Context): UniEditText {
        val editText = UniEditText(context)
        val color = Color.BLACK
        editText.setTextColor(color)
        editText.imeOptions = EditorInfo.IME_ACTION_DONE
        editText.highlightColor = context.resources.getColor(R.color.uniappx_input_high_color)
        // From Android Q the cursor drawable has a public setter. Older versions set the private
        // Editor field by reflection, and any failure there is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            editText.textCursorDrawable = cursorDrawable
        } else {
            try {
                val mEditorField = TextView::class.java.getDeclaredField("mEditor")
                mEditorField.isAccessible = true
                val mEditor = mEditorField.get(editText)

                val mCursorDrawableField = mEditor.javaClass.getDeclaredField("mCursorDrawable")
                mCursorDrawableField.isAccessible = true
                mCursorDrawableField[mEditor] = arrayOf<Drawable>(cursorDrawable, cursorDrawable)

                // 低版本系统需手动设置文本选择手柄资源
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    val mTextSelectHandleResField = TextView::class.java.getDeclaredField("mTextSelectHandleRes")
                    mTextSelectHandleResField.isAccessible = true
                    mTextSelectHandleResField[editText] = R.drawable.uni_app_x_input_handle_drawable
                    val mTextSelectHandleLeftResField = TextView::class.java.getDeclaredField("mTextSelectHandleLeftRes")
                    mTextSelectHandleLeftResField.isAccessible = true
                    mTextSelectHandleLeftResField[editText] = R.drawable.uni_app_x_input_handle_left_drawable
                    val mTextSelectHandleRightResField = TextView::class.java.getDeclaredField("mTextSelectHandleRightRes")
                    mTextSelectHandleRightResField.isAccessible = true
                    mTextSelectHandleRightResField[editText] = R.drawable.uni_app_x_input_handle_right_drawable
                }
            } catch (e: Exception) {
                // 仅设置光标颜色而已，发生故障不必抛出异常。
            }
        }

        // Horizontal gravity comes from textAlign, combined with verticalGravity, which is center
        // by default.
        editText.gravity = getTextAlign(style["textAlign"] as String?) or verticalGravity
        val hintColor = ResourceUtils.getColor("#999999")
        if (hintColor != UNSET) {
            editText.setHintTextColor(hintColor)
        }
        val fontSize = UniUtil.value2px(style["fontSize"], 16f)
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
        editText.isSingleLine = true
        // On ACTION_DOWN outside the visible rect of this focused input, focus is cleared unless
        // holdKeyboard is set. The render container is first made focusable ahead of its
        // descendants and requests focus, so focus moves to it.
        activityTouchEventListener = object : TouchEventDispatcher2 {
            override fun dispatchTouchEvent(context: Any, event: MotionEvent?) {
                val currentFocus = when (context) {
                    is Activity -> context.currentFocus
                    is Dialog -> context.currentFocus
                    else -> null
                }
                // The check runs only when this very view is the window's current focus, so each
                // input component reacts only to its own focus.
                if (event != null && event.action == MotionEvent.ACTION_DOWN && currentFocus != null && currentFocus === hostView) {
                    val r = Rect()
                    val hostView = currentFocus as UniEditText
                    hostView.getGlobalVisibleRect(r)
                    if (!r.contains(event.rawX.toInt(), event.rawY.toInt())) {
                        if (hostView.holdKeyboard) {
                            return
                        }
                        if (hostView.hasFocus()) {
                            val render = proxy.getRenderContainerView()
                            if (render != null) {
                                render.isFocusable = true
                                render.isFocusableInTouchMode = true
                                render.descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
                                render.requestFocus()
                            }
                            hostView.clearFocus()
                        }
                    }
                }
            }
        }
        proxy.registerActivityTouchEventListener(activityTouchEventListener!!)
        // Mirrors caret and selection changes back into componentData without re-rendering. It
        // does this only for attributes the page has set. The cursor is written only when the
        // selection is collapsed.
        editText.setPositionListener(object : PositionListener {
            override fun onPositionChanged(selStart: Int, selEnd: Int) {
                if (attrs.has("cursor") && selStart == selEnd) {
                    componentData.updateAttrsWithoutRender(
                        utsMapOf("cursor" to selStart)
                    )
                }
                if (attrs.has("selectionStart")) {
                    componentData.updateAttrsWithoutRender(
                        utsMapOf("selectionStart" to selStart)
                    )
                }
                if (attrs.has("selectionEnd")) {
                    componentData.updateAttrsWithoutRender(
                        utsMapOf("selectionEnd" to selEnd)
                    )
                }
            }

        })
        return editText
    }

    override fun createComponentHostView() {
        super.createComponentHostView()
        setupListener()
    }

    /**
     * Runs before super, so type, value, selection and placeholder style are in place when single
     * properties are later applied.
     */
    override fun updateComponentAttrs(attrs: Map<String, Any?>) {
        if (attrs.isNotEmpty()) {
            // When "type" is absent, mType is passed again, and setType returns early because it
            // equals mType.
            val type = if (attrs.containsKey("type")) {
                attrs["type"].toString()
            } else mType
            setType(type)

            // Confirm type is applied only for "text" inputs. For any other type the keyboard
            // keeps its current action.
            if (mType != null && mType == "text" && attrs.containsKey("confirmType")) {
                val confirmType = if (attrs.containsKey("confirmType")) {
                    attrs["confirmType"].toString()
                } else mReturnKeyType ?: "done"
                setReturnKeyType(confirmType)
            }

            if (attrs.containsKey("value")) {
                val value = UniUtil.getString(attrs["value"])

                // Only the first value ever received is kept. reset restores it.
                if (originalValue == null) {
                    originalValue = value
                }
                setText(value)
            }

            // Stored only here. The selection is applied later through setAttrProperty or
            // focusAfterLayout, and those need both ends.
            if (attrs.containsKey("selectionStart")) {
                selectionStart = UniUtil.getInt(attrs["selectionStart"], Int.MAX_VALUE)
            }

            if (attrs.containsKey("selectionEnd")) {
                selectionEnd = UniUtil.getInt(attrs["selectionEnd"], Int.MAX_VALUE)
            }

            if (attrs.containsKey("placeholderClass")) {
                val placeholderClass = attrs["placeholderClass"]
                if (placeholderClass is Map<*, *>) {
                    placeholderStyle.putAll(placeholderClass as Map<String, Any?>)
                }
            }

            if (attrs.containsKey("placeholderStyle")) {
                val placeholderStyle = attrs["placeholderStyle"]
                if (placeholderStyle is Map<*, *>) {
                    this.placeholderStyle.putAll(placeholderStyle as Map<String, Any?>)
                }
            }

            // "maxlength" wins when both spellings exist. A missing or non-numeric value becomes
            // -1, which setMaxLength turns into no limit.
            if (attrs.containsKey("maxLength") || attrs.containsKey("maxlength")) {
                val maxLength = if (attrs.containsKey("maxlength")) attrs["maxlength"] else attrs["maxLength"]
                setMaxLength(UniUtil.getInt(maxLength, -1))
            }
        }
        super.updateComponentAttrs(attrs)
    }

    /**
     * fontStyle, fontWeight and fontFamily all re-read the whole style through applyFont. Empty
     * color, align and size values are ignored, and every name listed here returns true without
     * calling super.
     */
    override fun setStyleProperty(name: String?, value: Any?): Boolean {
        when (name) {
            "fontStyle" -> {
                applyFont()
                return true
            }

            "fontFamily" -> {
                hostView?.let {
                    applyFont()
                }
                return true
            }

            "textAlign" -> {
                val align = UniUtil.getString(value, "")
                if (!TextUtils.isEmpty(align)) {
                    setTextAlign(align)
                }
                return true
            }

            "fontWeight" -> {
                applyFont()
                return true
            }

            "color" -> {
                val color = UniUtil.getString(value, "")
                if (!TextUtils.isEmpty(color)) {
                    setColor(color)
                }
                return true
            }

            "lines" -> {
                // A value that does not parse gives UNSET, so the line count stays as it is.
                val lines = UniUtil.getInt(value, UNSET)
                if (lines != UNSET) {
                    setLines(lines)
                }
                return true
            }

            "fontSize" -> {
                val fontSize = UniUtil.getString(value, "")
                if (!TextUtils.isEmpty(fontSize)) {
                    setFontSize(fontSize)
                }
                return true
            }
        }
        return super.setStyleProperty(name, value)
    }

    /**
     * Cases that return true stop here. confirmHold, selectionStart, selectionEnd, cursorColor and
     * holdKeyboard fall through to super.setAttrProperty after being handled.
     */
    override fun setAttrProperty(name: String?, value: Any?): Boolean {
        when (name) {
            "disabled" -> {
                // Disabling removes focusability and hides the cursor. The text itself stays as it
                // is.
                val disable = UniUtil.getBoolean(value, false)
                val editText = hostView ?: return true
                editText.isFocusable = !disable
                editText.isFocusableInTouchMode = !disable
                editText.isCursorVisible = !disable
                return true
            }

            "placeholder" -> {
                val hint = UniUtil.getString(value, "")
                setPlaceholder(hint)
                return true
            }

            "placeholderColor" -> {
                val hintColor = UniUtil.getString(value, "")
                if (!TextUtils.isEmpty(hintColor)) {
                    setPlaceholderColor(hintColor)
                }
                return true
            }

            "autoFocus" -> {
                // The first autoFocus value is applied and later ones are ignored. "focus" below
                // has no such guard and applies every time.
                if (autoFocusSetting) {
                    return true
                }
                autoFocusSetting = true
                setAutofocus(UniUtil.getBoolean(value, false))
                return true
            }

            "focus" -> {
                setAutofocus(UniUtil.getBoolean(value, false))
                return true
            }

            "singleline" -> {
                val singleline = UniUtil.getBoolean(value, false)
                setSingleLine(singleline)
                return true
            }

            "max", "min" -> {
                // 暂不实现
                return true
            }

            "returnKeyType" -> {
                setReturnKeyType(value.toString())
                return true
            }

            "keepSelectionIndex" -> {
                return true
            }

            "allowCopyPaste" -> {
                val allowCopyPaste = UniUtil.getBoolean(value, true)
                val editText = hostView
                editText?.setAllowCopyPaste(allowCopyPaste)
                return true
            }

            "cursor" -> {
                // Zero or negative leaves the selection unchanged. A value past the end clamps to
                // the end: with text "abc" and cursor 5, the caret goes to 3.
                val cursor = UniUtil.getInt(value, 0)
                val editText = hostView
                if (editText != null) {
                    if (cursor > 0 && cursor <= editText.text.length) {
                        editText.setSelection(cursor)
                    } else if (cursor > editText.text.length) {
                        editText.setSelection(editText.text.length)
                    }
                }
                return true
            }

            "confirmHold" -> {
                isConfirmHold = UniUtil.getBoolean(value, false)
            }

            "selectionStart" -> {
                // Uses the stored other end, so setting one end alone does nothing until the other
                // end is known.
                selectionStart = UniUtil.getInt(value, Int.MAX_VALUE)
                setSelectionRange(selectionStart, selectionEnd)
            }

            "selectionEnd" -> {
                selectionEnd = UniUtil.getInt(value, Int.MAX_VALUE)
                setSelectionRange(selectionStart, selectionEnd)
            }

            // Reads the stored attribute rather than value. The selection is saved and restored
            // around the inputType change. A non-password field with a null mType returns without
            // changes.
            PASSWORD -> {
                val editText = hostView ?: return true
                val end = editText.selectionEnd
                val start = editText.selectionStart
                isPassword = UniUtil.getBoolean(attrs[PASSWORD], false)
                val type = if (isPassword) PASSWORD else mType ?: return true
                editText.setInputType(getInputType(type))
                setSelectionRange(start, end)
                return true
            }

            ADJUST_POSITION -> {
                setAdjustPosition(value)
                return true
            }

            "placeholderStyle", "placeholderClass" -> {
                // Rebuilds the styled hint from the merged placeholderStyle that
                // updateComponentAttrs filled in.
                setPlaceholderStyle()
                return true
            }

            "cursorSpacing" -> {
                setCursorSpacing(UniUtil.getString(value))
                return true
            }

            "cursorColor" -> {
                setCursorColor(UniUtil.getString(value))
            }

            "holdKeyboard" -> {
                setHoldKeyboard(UniUtil.getBoolean(value, false))
            }
        }
        return super.setAttrProperty(name, value)
    }

    /**
     * The "input" watcher goes into mTextChangedListeners, so it fires from the dispatcher after
     * formatting has settled. "focus" and "blur" share one focus listener.
     */
    override fun addEvent(type: String) {
        if (hostView == null || TextUtils.isEmpty(type)) {
            return
        }
        if (type == "input") {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    if (mIgnoreNextOnInputEvent) {
                        mIgnoreNextOnInputEvent = false
                        mBeforeText = s.toString()
                        return
                    }
                    val hostView = hostView ?: return
                    val value = s.toString()
                    val cursor = hostView.selectionEnd
                    var keyCode = 0
                    // For an insertion, keyCode is the last inserted code point: typing "b" after
                    // "a" gives start 1, count 1, subText "b", keyCode 98. For a deletion it comes
                    // from mBeforeText. For a replacement it stays 0.
                    if (before == 0 && count != 0) {
                        try {
                            val subText = s.subSequence(start, start + count).toString()
                            keyCode = Character.codePointAt(subText, subText.length - 1)
                        } catch (ex: Exception) {
                        }
                    } else if (before != 0 && count == 0) {
                        try {
                            // The deleted text no longer exists in s. Deleting "b" from "ab" gives
                            // start 1 and before 1, so mBeforeText "ab" yields "b".
                            val subText = mBeforeText.subSequence(start, start + before).toString()
                            keyCode = Character.codePointAt(subText, subText.length - 1)
                        } catch (ex: Exception) {
                        }
                    }
                    mBeforeText = s.toString()
                    val event = UniInputEvent("input", UniInputEventDetail(value, cursor, keyCode))
                    sendEvent("input", event)
                }

                override fun afterTextChanged(s: Editable) {
                }
            })
        }
        if ("confirm" == type) {
            mListeningConfirm = true
        }
        if (type == "focus" || type == "blur") {
            setFocusAndBlur()
        }
        super.addEvent(type)
    }

    /**
     * The single watcher attached to the EditText. Every text change passes through it: optional
     * formatting, then the value written back into componentData, then fan-out to the registered
     * watchers.
     */
    open fun addTextChangeListener(editText: UniEditText) {
        val textWatcher: TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                for (listener in mTextChangedListeners) {
                    listener.beforeTextChanged(s, start, count, after)
                }
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (mFormatter != null) {
                    val formatter = mFormatter!!
                    // The current text is recovered to raw form and then formatted again. A
                    // mismatch means the visible text is not yet in formatted form.
                    val format: String = formatter.format(formatter.recover(s.toString()))

                    if (format != s.toString() && mFormatRepeatCount < MAX_TEXT_FORMAT_REPEAT) {
                        ++mFormatRepeatCount
                        // The caret is placed by formatting only the text before the caret. For
                        // example, with a rule that adds a space after four digits, "12345" with
                        // the caret at 5 formats its prefix to "1234 5", so the caret goes to 6.
                        val consumed: Int = formatter.format(formatter.recover(s.subSequence(0, editText.selectionStart).toString())).length

                        // setText re-enters this watcher. The outer call returns so watchers never
                        // see the unformatted text, and the nested call dispatches the final text.
                        editText.setText(format)
                        editText.setSelection(consumed)
                        return
                    }
                    mFormatRepeatCount = 0
                }
                componentData.updateAttrsWithoutRender(
                    utsMapOf("value" to s.toString())
                )
                for (listener in mTextChangedListeners) {
                    listener.onTextChanged(s, start, before, count)
                }
            }

            public override fun afterTextChanged(s: Editable) {
                for (listener in mTextChangedListeners) {
                    listener.afterTextChanged(s)
                }
            }
        }
        mTextChangedEventDispatcher = textWatcher
        editText.addTextChangedListener(textWatcher)
    }

    /**
     * Emits "confirm" with the current text and blurs unless confirm is held. Returning true marks
     * the action as consumed.
     */
    fun addEditorChangeListener() {
        addEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (mListeningConfirm && actionId == mEditorAction) {
                    sendEvent(
                        "confirm",
                        UniInputConfirmEvent(
                            "confirm", UniInputConfirmEventDetail(
                                v.text.toString()
                            )
                        )
                    )
                    if (!isConfirmHold) {
                        blur()
                    }
                    return true
                }
                return isConfirmHold
            }

        })
    }

    /**
     * Subclasses can override the vertical part that is combined with every horizontal alignment
     * set here.
     */
    open val verticalGravity: Int
        get() = Gravity.CENTER_VERTICAL

    /**
     * Null or unknown values fall back to START, or END in RTL layouts. "center" maps to
     * Gravity.CENTER, which also carries vertical centering.
     */
    fun getTextAlign(textAlign: String?): Int {
        val defaultGravity = if (isLayoutRTL) Gravity.END else Gravity.START
        if (textAlign == null) {
            return defaultGravity
        }
        return when (textAlign) {
            "center" -> Gravity.CENTER
            "right" -> Gravity.END
            "left" -> Gravity.START

            else -> defaultGravity
        }
    }

    // 注册焦点监听些事件
    open fun setFocusAndBlur() {
        // Both "focus" and "blur" events call this. The check keeps the shared listener from being
        // added twice.
        if (!ismHasFocusChangeListener(mOnFocusChangeListener)) {
            addFocusChangeListener(mOnFocusChangeListener)
        }
    }

    open val mOnFocusChangeListener: OnFocusChangeListener = InputFocusListener(this)

    var mTypefaceObserver: BroadcastReceiver? = null

    /**
     * Registered at most once per component and unregistered in destroy. When a
     * "type_face_available" broadcast names a family, the text font, the placeholder font, or both
     * are applied again where that family is in use.
     */
    fun registerTypefaceObserver() {
        if (mTypefaceObserver != null) {
            return
        }
        val observer: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val fontFamily = intent.getStringExtra("fontFamily")
                if (fontFamily == null) {
                    return
                }
                hostView ?: return
                val currentFontFamily = UniStyleUtil.getFontFamily(style)
                val currentPlaceholderFontFamily = UniStyleUtil.getFontFamily(placeholderStyle)
                val applyFont: () -> Unit = { applyFont() }
                val setPlaceholderStyle: () -> Unit = { setPlaceholderStyle() }
                if (currentFontFamily == fontFamily && currentPlaceholderFontFamily == fontFamily) {
                    applyFont.invoke()
                    setPlaceholderStyle.invoke()
                } else {
                    if (currentFontFamily == fontFamily) {
                        applyFont.invoke()
                    } else if (currentPlaceholderFontFamily == fontFamily) {
                        setPlaceholderStyle.invoke()
                    }
                }
            }
        }
        LocalBroadcastManager.getInstance(proxy.context).registerReceiver(observer, IntentFilter("type_face_available"))
        mTypefaceObserver = observer
    }

    // 设置 keyboard 右下角功能键样式
    fun setReturnKeyType(type: String) {
        // Without a host view, the type is not recorded, so a later call with the same type is not
        // skipped.
        hostView ?: return
        if (type == mReturnKeyType) {
            return
        }
        mReturnKeyType = type
        // An unknown type is still recorded in mReturnKeyType, but mEditorAction keeps its
        // previous action.
        when (type) {
            ReturnTypes.SEARCH -> mEditorAction = EditorInfo.IME_ACTION_SEARCH
            ReturnTypes.DONE -> mEditorAction = EditorInfo.IME_ACTION_DONE
            ReturnTypes.GO -> mEditorAction = EditorInfo.IME_ACTION_GO
            ReturnTypes.SEND -> mEditorAction = EditorInfo.IME_ACTION_SEND
            ReturnTypes.NEXT -> mEditorAction = EditorInfo.IME_ACTION_NEXT
            ReturnTypes.DEFAULT -> mEditorAction = EditorInfo.IME_ACTION_UNSPECIFIED
        }
        // Blurs first. A focused field loses focus and its keyboard, and the new imeOptions apply
        // when it is focused again.
        blur()
        hostView?.imeOptions = mEditorAction
    }

    fun setPlaceholder(placeholder: String?) {
        if (placeholder == null || hostView == null) {
            return
        }
        hostView?.hint = placeholder
        // Setting a plain hint drops any spans, so the styled hint is rebuilt whenever placeholder
        // styles exist.
        if (placeholderStyle.isNotEmpty()) {
            setPlaceholderStyle()
        }
    }

    fun setPlaceholderColor(hintColor: String?) {
        if (hintColor == null || hostView == null || TextUtils.isEmpty(hintColor)) {
            return
        }
        // Also becomes the default placeholder color in setPlaceholderStyle, which reads
        // currentHintTextColor.
        val pColor = ResourceUtils.getColor(hintColor, UNSET)
        if (pColor != UNSET) {
            hostView?.setHintTextColor(pColor)
        }
    }

    open fun setType(type: String?) {
        // Repeating the current type is a no-op. "date" and "time" also make the field unfocusable
        // through getInputType.
        if (type == null || hostView == null || mType == type) {
            return
        }
        mType = type
        hostView?.inputType = getInputType(mType!!)
    }

    /**
     * Set to true only by focusAfterLayout. Until then, setAutofocus defers focus or blur until
     * layout is done.
     */
    val isLayoutFinished = AtomicBoolean(false)

    var mFrameViewEventListener: PageProxy.FrameViewEventListener? = null
    /**
     * Before the first layout, a visible frame waits for the next global layout and then queues
     * focus on the UI queue. Otherwise a frame listener replaces any earlier one. After layout,
     * focus or blur is applied at once.
     */
    fun setAutofocus(focus: Boolean) {
        hostView ?: return
        val inputView: EditText = hostView ?: return
        if (!isLayoutFinished.get()) {
            if (proxy.isFrameViewShow) {
                hostView?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        UniSDKEngine.queueManager.runOnUIQueue {
                            focusAfterLayout(focus, this@InputComponent, inputView)
                        }
                        // Removed after the first callback, so focus is applied only once per
                        // request.
                        hostView?.getViewTreeObserver()?.removeOnGlobalLayoutListener(this)
                    }
                })
            } else {
                mFrameViewEventListener?.let {
                    proxy.removeFrameViewEventListener(it)
                }
                mFrameViewEventListener = LayoutFinishedListener(focus, this, inputView)
                proxy.addFrameViewEventListener(mFrameViewEventListener!!)
            }
        } else {
            if (focus) {
                hostViewFocus(inputView)
            } else {
                blur()
            }
        }
    }

    /**
     * Also applies the stored selection, because a selection set before layout could not be placed
     * until now.
     */
    private fun focusAfterLayout(focus: Boolean, inputComponent: InputComponent, inputView: EditText) {
        if (focus) {
            inputComponent.hostViewFocus(inputView)
            inputComponent.setSelectionRange(selectionStart, selectionEnd)
        } else {
            inputComponent.blur()
        }
        inputComponent.isLayoutFinished.set(true)
    }

    fun setAdjustPosition(value: Any?) {
        hostView?.let {
            // Missing or true values select resize mode; false selects pan mode.
            val mode = if (UniUtil.getBoolean(value, true)) {
                KeyboardAdjuster.getModeResize()
            } else {
                KeyboardAdjuster.getModePanName()
            }
            it.inputSoftMode = mode
        }
    }

    /**
     * Unlike focus, this requests focus even when already focused and does not call
     * parent.ignoreFocus.
     */
    fun hostViewFocus(inputView: EditText?) {
        inputView?.isFocusable = true
        inputView?.isFocusableInTouchMode = true
        inputView?.isCursorVisible = true
        inputView?.requestFocus()
        showSoftKeyboard()
    }

    /**
     * Equal text returns early, so no event fires and the caret is not moved. The new text still
     * passes through the dispatcher, which writes it back to componentData.
     */
    open fun setText(value: String?) {
        val hostView = hostView ?: return
        if (TextUtils.equals(hostView.text, value)) {
            return
        }
        val text = value ?: ""
        // The flag is set only when watchers exist. The first onTextChanged in the input watcher
        // then clears it and sends no event.
        mIgnoreNextOnInputEvent = mTextChangedListeners.isNotEmpty()

        hostView.setText(text)
        // cursor 有值则优先设置
        val cursor = UniUtil.getInt(attrs["cursor"], 0).takeIf { it > 0 } ?: text.length
        hostView.setSelection(minOf(mMaxLength, minOf(cursor, text.length)))
    }

    fun setColor(colorText: String?) {
        if (colorText == null || hostView == null || TextUtils.isEmpty(colorText)) {
            return
        }
        val color = ResourceUtils.getColor(colorText, UNSET)
        if (color != UNSET) {
            hostView?.setTextColor(color)
        }
    }

    fun setFontSize(fontSize: String?) {
        val hostView = hostView ?: return
        if (fontSize != null) {
            // Parsed with value2px, falling back to 16, and applied in pixels.
            hostView.setTextSize(TypedValue.COMPLEX_UNIT_PX, UniUtil.value2px(fontSize, 16f))
        }
    }

    /**
     * Builds the hint as a SpannableString. It uses the current text size and hint color as
     * defaults, overrides them from placeholderStyle, and adds background and font spans only when
     * given.
     */
    fun setPlaceholderStyle() {
        hostView ?: return
        if (placeholderStyle.isEmpty()) {
            return
        }
        // If the view has no hint yet, the "placeholder" attribute is used, and then an empty
        // string, so spans always have a string to cover.
        var hint: CharSequence? = hostView?.hint
        if (hint == null && attrs.containsKey("placeholder")) {
            hint = UniUtil.getString(attrs["placeholder"], "")
        }
        if (hint == null) {
            hint = ""
        }
        val ss = SpannableString(hint)
        var absoluteSizeSpan = AbsoluteSizeSpan(hostView?.textSize!!.toInt())
        var foregroundColorSpan = ForegroundColorSpan(
            hostView?.currentHintTextColor!!
        )
        var backgroundColorSpan: BackgroundColorSpan? = null
        var fontStyleSpan: FontStyleSpan? = null
        var fontStyleAdded = false
        for ((key, value) in placeholderStyle) {
            when (key) {
                "fontSize", "font-size" -> {
                    var size = value.toString()
                    // A "px" or "wx" suffix is stripped before conversion. A value that cannot be
                    // converted falls back to 16 converted to pixels.
                    if (size.endsWith("px")) {
                        size = size.replace("px".toRegex(), "")
                    } else if (size.endsWith("wx")) {
                        size = size.replace("wx".toRegex(), "")
                    }
                    absoluteSizeSpan = AbsoluteSizeSpan(
                        UniUtil.getInt(UniUtil.value2px(size, 16f), UniUtil.value2px(16f).toInt())
                    )
                }

                "color" -> {
                    val color = value.toString()
                    val colorInt = ResourceUtils.getColor(color, UNSET)
                    if (colorInt != UNSET) {
                        foregroundColorSpan = ForegroundColorSpan(
                            colorInt
                        )
                    }
                }

                "backgroundColor", "background-color" -> {
                    val backgroundColor = value.toString()
                    val bgColorInt = ResourceUtils.getColor(backgroundColor, UNSET)
                    if (bgColorInt != UNSET) {
                        backgroundColorSpan = BackgroundColorSpan(bgColorInt)
                    }
                }

                "fontWeight", "fontFamily", "fontStyle",
                "font-weight", "font-family", "font-style" -> {
                    // Any one font key builds the span once from the whole style map, so the
                    // remaining font keys add nothing.
                    if (!fontStyleAdded) {
                        val style = placeholderStyle.toMap()
                        val fontWeight = UniStyleUtil.getFontWeight(style)
                        val fontStyle = UniStyleUtil.getFontStyle(style)
                        val fontFamily = UniStyleUtil.getFontFamily(style)

                        registerTypefaceObserver()
                        fontStyleAdded = true
                        fontStyleSpan = FontStyleSpan(fontStyle, fontWeight, fontFamily, proxy.pageId)
                    }
                }

                "textAlign", "text-align" -> {
                    // Also stored, so the blur handler in setupListener can restore this alignment
                    // for an empty field.
                    placeholderTextAlign = value.toString()
                    val gravity = getTextAlign(placeholderTextAlign)
                    if (gravity > 0) {
                        hostView?.gravity = gravity or verticalGravity
                    }
                }
            }
        }

        // Every span covers the whole hint. The foreground color is set last.
        ss.setSpan(absoluteSizeSpan, 0, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        backgroundColorSpan?.let {
            ss.setSpan(it, 0, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        fontStyleSpan?.let {
            ss.setSpan(it, 0, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        ss.setSpan(foregroundColorSpan, 0, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        hostView?.hint = ss
    }

    fun setTextAlign(align: String?) {
        // Returns before recording when no host view exists, so the value is not stored for later.
        hostView ?: return
        align ?: return
        textAlign = align
        val gravity = getTextAlign(textAlign)
        if (gravity > 0) {
            hostView?.gravity = gravity or verticalGravity
        }
    }

    open fun setSingleLine(singleline: Boolean) {
        hostView ?: return
        hostView?.isSingleLine = singleline
    }

    fun setLines(lines: Int) {
        hostView ?: return
        hostView?.setLines(lines)
    }

    /**
     * Negative means unlimited: -1 becomes Int.MAX_VALUE. All existing input filters are replaced
     * by this single LengthFilter.
     */
    fun setMaxLength(maxLength: Int) {
        hostView ?: return
        mMaxLength = if (maxLength < 0) Int.MAX_VALUE else maxLength
        hostView?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(mMaxLength))
    }

    /**
     * Besides returning the type, it changes the view: "date" and "time" make it unfocusable and
     * return 0, and "password" sets a password transformation. Any other string maps to plain
     * text.
     */
    fun getInputType(type: String): Int {
        var inputType: Int
        inputType = when (type) {
            "number" -> InputType.TYPE_CLASS_NUMBER
            "digit" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            "email" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            "url" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            "datetime" -> InputType.TYPE_CLASS_DATETIME
            "date" -> {
                hostView?.isFocusable = false
                0
            }

            "time" -> {
                hostView?.isFocusable = false
                0
            }

            "password" -> {
                hostView?.transformationMethod = PasswordTransformationMethod.getInstance()
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }

            "tel" -> InputType.TYPE_CLASS_PHONE
            else -> InputType.TYPE_CLASS_TEXT
        }
        return inputType
    }

    fun setCursorSpacing(v: String?) {
        hostView?.let {
            // A null spacing becomes 0.
            it.setCursorSpacing(v?.toFloat() ?: 0f)
        }
    }

    /**
     * Invalid or empty colors are ignored. The shared cursor drawable is recolored and assigned
     * again, by reflection below API 29, with failures only logged.
     */
    fun setCursorColor(color: String?) {
        hostView ?: return
        if (color == null || TextUtils.isEmpty(color)) {
            return
        }
        val newColor = ResourceUtils.getColor(color, UNSET)
        if (newColor == UNSET) {
            return
        }

        cursorDrawable.setColor(newColor)
        hostView?.let {
            if (Build.VERSION.SDK_INT >= 29) {
                it.textCursorDrawable = cursorDrawable
            } else {
                try {
                    val editorField = TextView::class.java.getDeclaredField("mEditor")
                    editorField.isAccessible = true
                    val editor = editorField[it]

                    val cursorDrawableField = editor.javaClass.getDeclaredField("mCursorDrawable")
                    cursorDrawableField.isAccessible = true
                    cursorDrawableField[editor] = arrayOf<Drawable>(cursorDrawable, cursorDrawable)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * UniEditText keeps this flag. The activity touch listener reads it and then keeps focus on
     * taps outside.
     */
    fun setHoldKeyboard(hold: Boolean) {
        hostView?.setHoldKeyboard(hold)
    }

    /**
     * The keyboard request is posted 100ms later, after the focus request, and uses SHOW_IMPLICIT.
     */
    fun showSoftKeyboard() {
        hostView ?: return
        val that: InputComponent = this
        hostView?.postDelayed({
            mInputMethodManager?.showSoftInput(that.hostView, InputMethodManager.SHOW_IMPLICIT)

        }, 100L)
    }

    // 隐藏软键盘
    fun hideSoftKeyboard() {
        // Delayed by 16ms so the hide runs after the focus change is processed.
        hostView ?: return
        hostView?.postDelayed(
            {
                mInputMethodManager?.hideSoftInputFromWindow(hostView?.windowToken, 0)
            },
            16L
        )
    }

    /**
     * Does nothing unless the field has focus. The parent is told to intercept focus before it is
     * cleared, and the keyboard is then hidden.
     */
    fun blur() {
        hostView?.let {
            if (it.hasFocus()) {
                parent?.interceptFocus()
                it.clearFocus()
                hideSoftKeyboard()
            }
        }

    }

    /**
     * Reads the value the dispatcher keeps in sync with typing. It returns an empty string when no
     * value is stored.
     */
    fun getValue(): String {
        val value = componentData.attrsMap["value"] ?: ""
        return value as String
    }

    fun setValue(innerText: String?) {
        // Unlike the dispatcher, which writes without render, this update goes through the normal
        // attribute path.
        componentData.updateAttrs(utsMapOf("value" to innerText))
    }

    /**
     * Only acts when the field is not already focused. The parent is told to ignore the focus
     * before the request.
     */
    fun focus() {
        hostView?.let { editText ->
            if (!editText.hasFocus()) {
                parent?.ignoreFocus()
                editText.requestFocus()
                editText.isFocusable = true
                editText.isFocusableInTouchMode = true
                showSoftKeyboard()
            }
        }
    }

    /**
     * Empty fontSize resets to 16 and empty color resets to black. For any other name super is
     * called, but null is returned.
     */
    override fun convertEmptyProperty(propName: String?, originalValue: Any?): Any? {
        if (propName == "fontSize") {
            return 16f
        }
        if (propName == "color") {
            return "black"
        }
        super.convertEmptyProperty(propName, originalValue)
        return null
    }

    /**
     * After one frame, the keyboard is hidden only when focus did not move to another EditText.
     * Moving between inputs therefore keeps it open.
     */
    fun decideSoftKeyboard() {
        val hostView = hostView ?: return
        val context = context
        if (context is Activity) {
            hostView.postDelayed({
                val currentFocus: View? = context.currentFocus
                // 说明当前界面已经没有输入控件// 界面已经切换// 输入法需要隐藏
                if (currentFocus !is EditText) {
                    mInputMethodManager?.hideSoftInputFromWindow(this@InputComponent.hostView?.windowToken, 0)
                }
            }, 16L)
        }
    }

    /**
     * Ignored when either end is unset (Int.MAX_VALUE) or start is greater than end. Otherwise
     * both ends are clamped to [0, length]: with length 5, (-2, 8) becomes (0, 5).
     */
    fun setSelectionRange(selStart: Int, selEnd: Int) {
        hostView?.let {
            if (selEnd == Int.MAX_VALUE) {
                return
            }
            if (selStart == Int.MAX_VALUE) {
                return
            }
            val length = it.length()
            if (selStart > selEnd) {
                return
            }
            it.setSelection(
                if (selStart < 0) 0 else if (selStart > length) length else selStart,
                if (selEnd > length) length else if (selEnd < 0) 0 else selEnd,
            )
        }
    }

    /**
     * Reports 0 for both ends when the field is not focused. The map stays empty when no host view
     * exists.
     */
    fun getSelectionRange(callback: (Map<String, Any>) -> Unit) {
        val res = Map<String, Any>(2)
        hostView?.let {
            val selectionStart = it.selectionStart
            val selectionEnd = it.selectionEnd
            res["selectionStart"] = if (it.hasFocus()) selectionStart else 0
            res["selectionEnd"] = if (it.hasFocus()) selectionEnd else 0
        }
        callback.invoke(res)
    }

    fun getCursor(callback: (Map<String, Any>) -> Unit) {
        val res = Map<String, Any>(1)
        val editText = hostView
        if (editText != null && editText.isFocused) {
            res["cursor"] = editText.selectionEnd
        } else {
            // 未获焦时 cursor 返回 0
            res["cursor"] = 0
        }
        callback.invoke(res)
    }

    /**
     * Reads four string keys. The formatter is replaced only when both rules parse; otherwise the
     * previous formatter stays.
     */
    fun setTextFormatter(params: JSONObject) {
        try {
            val formatRule = params.getString("formatRule")
            val formatReplace = params.getString("formatReplace")
            val recover = params.getString("recoverRule")
            val rReplace = params.getString("recoverReplace")

            val format = parseToPattern(formatRule, formatReplace)
            val recoverPattern = parseToPattern(recover, rReplace)

            if (format != null && recoverPattern != null) {
                mFormatter = TextFormatter(format, recoverPattern)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun addEditorActionListener(listener: TextView.OnEditorActionListener?) {
        val view = hostView
        if (listener == null || view == null) {
            return
        }
        // The platform listener is installed once. It calls every registered listener and returns
        // true only if all of them do, because the non-short-circuit "and" still calls the later
        // listeners after a false.
        if (mEditorActionListeners.size == 0) {
            view.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                var allConsumed: Boolean = true
                override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                    allConsumed = true
                    for (l in mEditorActionListeners) {
                        allConsumed = allConsumed and
                                l.onEditorAction(v, actionId, event)
                    }
                    return allConsumed
                }
            })
        }
        mEditorActionListeners.add(listener)
    }

    fun addTextChangedListener(watcher: TextWatcher) {
        mTextChangedListeners.add(watcher)
    }

    /**
     * Works only for Activity contexts. Each height change sends "keyboardheightchange" in dip,
     * clamped at 0.
     */
    fun addKeyboardListener(host: UniEditText) {
        val context = host.context
        if (context !is Activity || hostView == null) {
            return
        }
        hostView?.setKeyBoardHeightChangeListener(object : UniEditText.KeyboardHeightChangeListener {
            override fun onKeyboardHeightChanged(visibility: Boolean, height: Int) {
                keyboardHeight = height.toFloat()
                sendEvent(
                    "keyboardheightchange", UniInputKeyboardHeightChangeEvent(
                        "keyboardheightchange", UniInputKeyboardHeightChangeEventDetail(
                            Math.max(0f, UniUtil.value2dip(keyboardHeight)), 0
                        )
                    )
                )

                val text = host
                // When the keyboard becomes visible on this focused field, KeyboardAdjuster
                // receives the effective type, where password overrides mType.
                if (text.isFocused) {
                    val inputType = if (isPassword) PASSWORD else mType
                    if (visibility && inputType != null) {
                        KeyboardAdjuster.instance!!.setInputType(inputType)
                    }
                }
            }

        })
    }

    /**
     * Restores the first value received, or an empty string when none came. It goes through
     * setValue, so the change is rendered.
     */
    fun reset() {
        originalValue?.also {
            setValue(originalValue!!)
        } ?: run {
            setValue("")
        }
    }

    /**
     * Clears listener lists and unregisters the touch listener and the typeface receiver before
     * super runs.
     */
    override fun destroy() {
        mEditorActionListeners.clear()
        mTextChangedListeners.clear()

        activityTouchEventListener?.let {
            proxy.unregisterActivityTouchEventListener(it)
        }

        mTextChangedEventDispatcher = null

        hostView?.let {
            it.release()
        }
        mTypefaceObserver?.let {
            LocalBroadcastManager.getInstance(proxy.context).unregisterReceiver(it)
        }

        super.destroy()
    }

    /**
     * Both methods use replaceAll for global rules and replaceFirst otherwise. A missing pattern
     * or replacement gives "". Any exception returns the input unchanged. Replacements use
     * java.util.regex syntax.
     */
    class TextFormatter(@JvmField val formatRule: RegexRule, @JvmField val recoverRule: RegexRule) {
        fun format(src: String): String {
            try {
                if (formatRule.isGlobal) {
                    return formatRule.replacement?.let { formatRule.pattern?.matcher(src)?.replaceAll(it) } ?: ""
                }
                return formatRule.replacement?.let { formatRule.pattern?.matcher(src)?.replaceFirst(it) } ?: ""
            } catch (e: Throwable) {
                return src
            }
        }

        fun recover(formatted: String): String {
            try {
                if (recoverRule.isGlobal) {
                    return recoverRule.replacement?.let { recoverRule.pattern?.matcher(formatted)?.replaceAll(it) } ?: ""
                }
                return recoverRule.replacement?.let { recoverRule.pattern?.matcher(formatted)?.replaceFirst(it) } ?: ""
            } catch (e: Throwable) {
                return formatted
            }
        }
    }


    /**
     * A parsed JavaScript-style regex: the compiled pattern, its replacement string, and whether
     * the "g" flag was present.
     */
    class RegexRule {
        var pattern: Pattern? = null
        var replacement: String? = null
        var isGlobal: Boolean = false
    }

    /**
     * Accepts "/body/flags" with no whitespace, and only flags i, m, g in that order. For
     * "/a+b/ig", the body is "a+b", matching is case-insensitive, and the rule is global. "/a/gi"
     * is rejected.
     */
    fun parseToPattern(jsPattern: String?, replace: String?): RegexRule? {
        if (jsPattern == null || replace == null) {
            return null
        }
        val jsPatternRegex = "/[\\S]+/[i]?[m]?[g]?"
        if (!Pattern.compile(jsPatternRegex).matcher(jsPattern).matches()) {
            return null
        }
        var flag = 0
        // The body lies between the first and the last slash, so slashes inside it are kept.
        val modeStr = jsPattern.substring(jsPattern.lastIndexOf("/") + 1)
        val pattern = jsPattern.substring(jsPattern.indexOf("/") + 1, jsPattern.lastIndexOf("/"))
        if (modeStr.contains("i")) {
            flag = flag or Pattern.CASE_INSENSITIVE
        }
        if (modeStr.contains("m")) {
            // Here the m flag maps to Pattern.MULTILINE.
            flag = flag or Pattern.MULTILINE
        }
        val isGlobal = modeStr.contains("g")

        // A body that does not compile returns null, the same as a malformed literal.
        var compiled: Pattern? = null
        try {
            compiled = Pattern.compile(pattern, flag)
        } catch (e: PatternSyntaxException) {
        }
        if (compiled == null) {
            return null
        }
        val regexRule = RegexRule()
        regexRule.isGlobal = isGlobal
        regexRule.pattern = compiled
        regexRule.replacement = replace
        return regexRule
    }

    /**
     * Listeners are detached before setText(""). With the dispatcher removed, clearing the text
     * writes nothing back into componentData and sends no event.
     */
    override fun onHostViewRecycler() {
        super.onHostViewRecycler()
        // 释放 hostView 相关内存
        val hostView: UniEditText = this.hostView ?: return
        mEditorActionListeners.clear()
        mTextChangedListeners.clear()

        if (mTextChangedEventDispatcher != null) {
            hostView.removeTextChangedListener(mTextChangedEventDispatcher!!)
        }
        hostView.setMKeyboardHeightChangeListener(null)
        hostView.setOnEditorActionListener(null)
        setText("")
    }

    /**
     * The new view gets the focus, text, keyboard and editor listeners that setupListener
     * installs.
     */
    override fun replaceHostView(hostView: View?) {
        super.replaceHostView(hostView)
        setupListener()
    }


    /**
     * Created on the first measurement and reused on later ones, with its size and typeface
     * updated each time.
     */
    var textPaint: TextPaint? = null
    /**
     * Uses the style font size, 16 by default, and the style typeface. Returns the paint's line
     * spacing, or fontSize × 1.17 when no app context is available: a 20px font gives 23.4px.
     */
    fun getSingleLineHeight(): Float {
        val context = UTSAndroid.getAppContext()
        if (textPaint == null) {
            textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
            if (context != null) {
                textPaint?.density = context.resources.displayMetrics.density
            }
        }
        val size = UniUtil.getString(style["fontSize"], "")
        var fontSize = UniUtil.value2px(16f)
        if (!TextUtils.isEmpty(size)) {
            fontSize = UniUtil.value2px(size, 16f)
        }
        textPaint?.textSize = fontSize

        val fontWeight = UniStyleUtil.getFontWeight(style)
        val fontStyle = UniStyleUtil.getFontStyle(style)
        val fontFamily = UniStyleUtil.getFontFamily(style)
        textPaint?.let {
            TypeFaceUtil.apply(it, fontStyle, fontWeight, fontFamily, proxy.pageId)
        }
        return if (context == null) (fontSize * 1.17f) else {
            textPaint!!.getFontMetricsInt(null).toFloat()
        }
    }

}
