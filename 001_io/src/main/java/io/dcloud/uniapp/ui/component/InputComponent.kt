/*
 * Implements a single-line text input component on top of a UniEditText. It creates and styles the
 * native edit view, maps incoming attributes and style properties onto it, and reports user
 * activity back as input, focus, blur, change and confirm events. Every edit passes through one
 * dispatcher TextWatcher, which can reformat the text with a regex-based TextFormatter, writes the
 * value back into component data without re-rendering, and then fans out to keyed watchers. Focus
 * and blur events are delayed with posted runnables and deduplicated through lastSentFocusState,
 * and editor actions are multiplexed through one OnEditorActionListener. Listeners are wired in
 * setupListener once a host view exists and are detached in onHostViewRecycler and destroy.
 */
package io.dcloud.uniapp.ui.component

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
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

import androidx.appcompat.widget.AppCompatEditText

import com.alibaba.fastjson.JSONObject

import io.dcloud.animation.ActivityLifecycleHelper
import io.dcloud.animation.ActivityTouchEventListener
import io.dcloud.animation.FontFaceSpan
import io.dcloud.animation.SelectionChangeListener
import io.dcloud.uniapp.R
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.dom.flexbox.FlexMeasureMode
import io.dcloud.uniapp.dom.flexbox.FlexOutput
import io.dcloud.uniapp.runtime.UniInputBlurEvent
import io.dcloud.uniapp.runtime.UniInputBlurEventDetail
import io.dcloud.uniapp.runtime.UniInputChangeEvent
import io.dcloud.uniapp.runtime.UniInputChangeEventDetail
import io.dcloud.uniapp.runtime.UniInputConfirmEvent
import io.dcloud.uniapp.runtime.UniInputConfirmEventDetail
import io.dcloud.uniapp.runtime.UniInputEvent
import io.dcloud.uniapp.runtime.UniInputEventDetail
import io.dcloud.uniapp.runtime.UniInputFocusEvent
import io.dcloud.uniapp.runtime.UniInputFocusEventDetail
import io.dcloud.uniapp.ui.view.input.UniEditText
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.TypeFaceUtil
import io.dcloud.uniapp.util.UniStyleUtil
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.utsMapOf

import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Component whose host view is a UniEditText. Most setters return early while hostView is null, so
 * attribute values that arrive before the view exists are not applied by those setters.
 */
open class InputComponent(proxy: PageProxy, componentData: IComponentData) :
    BasicComponent<UniEditText>(proxy, componentData) {
    /**
     * String values accepted by setReturnKeyType. Each maps to an EditorInfo action; "return" and
     * "default" both map to IME_ACTION_UNSPECIFIED.
     */
    interface ReturnTypes {
        companion object {
            const val DONE: String = "done";
            const val GO: String = "go";
            const val NEXT: String = "next";
            const val SEARCH: String = "search";
            const val SEND: String = "send";
            const val RETURN: String = "return";
            const val DEFAULT: String = "default";
        }
    }

    companion object {
        /**
         * Sentinel default for UniUtil.getInt on the "lines" style, so a missing or unparseable
         * value leaves the line count untouched.
         */
        const val UNSET: Int = Int.MIN_VALUE;
        /**
         * Attribute key routed by setAttrProperty to setAdjustPosition.
         */
        const val ADJUST_POSITION: String = "adjustPosition"
        /**
         * Key under which the "input" event watcher is stored in mTextChangedListeners;
         * registering the event again replaces that watcher rather than adding a second one.
         */
        const val TEXT_CHANGED_LISTENER_KEY_EXTERNAL: String = "external"
    }

    /**
     * Filled in setupListener; show and hide calls use safe calls, so they do nothing until then.
     */
    var mInputMethodManager: InputMethodManager? = null;
    /**
     * Text as it was after the last input event. On a deletion, the removed characters are read
     * back from here to compute the keyCode reported in the event.
     */
    var mBeforeText = "";
    /**
     * Last applied input type. setType returns early when the new type equals this, so the initial
     * "text" means an explicit "text" attribute does not reapply the input type.
     */
    var mType: String? = "text";
    var isPassword = false;

    /**
     * 键盘回车按钮监听
     */
    open var mEditorAction: Int = EditorInfo.IME_ACTION_DONE;
    /**
     * Last applied confirm/return key string; setReturnKeyType skips a repeated value.
     */
    var mReturnKeyType: String? = null
    var mEditorActionListeners: MutableList<TextView.OnEditorActionListener> = ArrayList();
    /**
     * Turned on when a "confirm" event is registered; the confirm event is only sent while this is
     * true.
     */
    var mListeningConfirm: Boolean = false;
    /**
     * One-shot flag raised by setText when keyed watchers exist. The first onTextChanged that
     * reads it clears it and skips its own work for that change.
     */
    var mIgnoreNextOnInputEvent = false;
    /**
     * Stays null until setTextFormatter parses both rules successfully; while null, text passes
     * through the dispatcher unformatted.
     */
    var mFormatter: TextFormatter? = null
    var mTextChangedListeners: MutableMap<String, TextWatcher> =
        LinkedHashMap<String, TextWatcher>()
    var mTextChangedEventDispatcher: TextWatcher? = null
    /**
     * Counts consecutive reformat passes. MAX_TEXT_FORMAT_REPEAT caps them at 3, so a formatter
     * whose output changes on every pass cannot keep re-entering setText.
     */
    var mFormatRepeatCount = 0
    val MAX_TEXT_FORMAT_REPEAT = 3;
    /**
     * Int.MAX_VALUE means no limit. setText also uses this value to clamp the cursor.
     */
    var mMaxLength = Int.Companion.MAX_VALUE;
    val PASSWORD: String = "password"
    /**
     * When true, a matching confirm action does not blur the input, and this value is returned for
     * actions that do not match.
     */
    var isConfirmHold: Boolean = false
    /**
     * Read once in setupListener to decide whether the confirm editor-action listener is
     * installed.
     */
    var isNeedConfirm = true

    /**
     * Width is passed through unchanged. Height is replaced by one text line whenever the layout
     * does not fix it exactly; for example, in AT_MOST mode with a height of 300 the result is
     * getSingleLineHeight() for the current font.
     */
    init {
        setMeasureFunction(object : ComponentMeasureFunction {
            override fun measure(
                component: IComponent,
                width: Float,
                widthMode: FlexMeasureMode,
                height: Float,
                heightMode: FlexMeasureMode
            ): Long {
                var height = height
                if (heightMode != FlexMeasureMode.EXACTLY) {
                    height = getSingleLineHeight()
                }
                return FlexOutput.make(width, height)
            }
        })
    }

    /**
     * Focus and blur interception runs first. Every other listener is attached only when a host
     * view exists, because each one hooks into that view.
     */
    private fun setupListener() {
        interceptFocusAndBlurEvent()
        // Unchecked cast: the context is expected to return an InputMethodManager for
        // INPUT_METHOD_SERVICE.
        mInputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val hostView = hostView
        if (hostView != null) {
            addTextChangeListener(hostView)
            // Internal focus listener, separate from the one that sends events. On blur it decides
            // whether to hide the keyboard, realigns the text so the hint can use its own
            // alignment, and sends "change" when the user edited the value.
            addFocusChangeListener(object : OnFocusChangeListener {
                override fun onFocusChange(hasFocus: Boolean) {
                    if (!hasFocus) {
                        decideSoftKeyboard();
                    }
                    if (hasFocus) {
                        // Content alignment is restored on focus, because the placeholder
                        // alignment may have replaced it while the input was empty.
                        setTextAlign(textAlign)
                    } else {
                        val currentHostView = this@InputComponent.hostView
                        if (currentHostView != null) {
                            // An empty input shows the hint, so placeholderTextAlign wins if it
                            // was set; otherwise the content textAlign is used.
                            if (UniUtil.isEmpty(currentHostView.text.toString())) {
                                val hintStyleTextAlign =
                                    if (placeholderTextAlign == null) textAlign else placeholderTextAlign!!
                                val textAlign =
                                    getTextAlign(hintStyleTextAlign);
                                // Only positive gravity values are applied.
                                if (textAlign > 0)
                                    currentHostView.gravity =
                                        textAlign or getVerticalGravity();
                            }
                        }
                    }

                    val host = this@InputComponent.hostView;
                    if (host != null) {
                        val text = host.text.toString();
                        if (hasFocus) {
                            // Baseline text for the "change" comparison made on blur.
                            originalValueWhenFocus = text;
                        } else {
                            // Both conditions must hold. For example, focusing on "ab", typing "c"
                            // and then deleting it sets valueChangedByUserInput, but the text
                            // equals the baseline, so no change event is sent.
                            if (originalValueWhenFocus != text && valueChangedByUserInput) {
                                sendEvent(
                                    "change",
                                    UniInputChangeEvent(
                                        "change",
                                        UniInputChangeEventDetail(text)
                                    )
                                )
                            }
                            // Reset so the next focus cycle starts clean, whether or not an event
                            // was sent.
                            originalValueWhenFocus = "";
                            valueChangedByUserInput = false;
                        }
                    }
                }
            })

            addKeyboardListener(hostView)

            if (isNeedConfirm) {
                addEditorChangeListener()
            }
        }
    }

    /**
     * Reads weight, style and family from the merged style and applies them to the view's paint.
     * It also starts the font-available observer once, so fonts that load later can be applied.
     */
    fun applyFont() {
        val mixed = this.getStyle();
        val fontWeight = UniStyleUtil.getFontWeight(mixed);
        val fontStyle = UniStyleUtil.getFontStyle(mixed);
        val fontFamily = UniStyleUtil.getFontFamily(mixed);

        registerTypefaceObserver()
        this.hostView?.let { textView ->
            TypeFaceUtil.apply(
                textView.paint,
                fontStyle,
                fontWeight,
                fontFamily,
                proxy.pageId
            )
        }
    }

    /**
     * Builds the edit view with defaults: black text, the DONE action (matching the initial
     * mEditorAction), highlight colour, custom cursor, gravity from style, grey hint, font size
     * from style (default 16) and single line. It also installs the touch and selection listeners.
     */
    override fun initComponentView(context: Context): UniEditText {
        val editText = UniEditText(context);
        editText.setTextColor(Color.BLACK)
        editText.imeOptions = EditorInfo.IME_ACTION_DONE;
        val color = context.resources.getColor(R.color.uniappx_input_high_color)
        editText.setHighlightColor(color);

        // From Android Q a public API sets the cursor drawable. Older versions write the two-entry
        // mCursorDrawable array inside TextView's editor through reflection. Any exception is
        // swallowed and the platform cursor stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            editText.setTextCursorDrawable(cursorDrawable)
        } else {
            try {
                val textView = TextView::class.java
                val mEditorFile = textView.getDeclaredField("mEditor")
                mEditorFile.setAccessible(true)
                val mEditor = mEditorFile.get(editText)
                val mCursorDrawableFile = mEditor.javaClass.getDeclaredField("mCursorDrawable")
                mCursorDrawableFile.setAccessible(true)
                mCursorDrawableFile.set(mEditor, arrayOf<Drawable>(cursorDrawable, cursorDrawable))
                // Below Lollipop the three selection-handle resource ids are set the same way.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    val mTextSelectHandleRes = TextView::class.java.getDeclaredField("mTextSelectHandleRes");
                    mTextSelectHandleRes.setAccessible(true);
                    mTextSelectHandleRes.set(
                        editText,
                        R.drawable.uni_app_x_input_handle_drawable
                    );
                    val mTextSelectHandleLeftRes =
                        TextView::class.java.getDeclaredField("mTextSelectHandleLeftRes");
                    mTextSelectHandleLeftRes.setAccessible(true);
                    mTextSelectHandleLeftRes.set(
                        editText,
                        R.drawable.uni_app_x_input_handle_left_drawable
                    );
                    val mTextSelectHandleRightRes =
                        TextView::class.java.getDeclaredField("mTextSelectHandleRightRes");
                    mTextSelectHandleRightRes.setAccessible(true);
                    mTextSelectHandleRightRes.set(
                        editText,
                        R.drawable.uni_app_x_input_handle_right_drawable
                    );
                }
            } catch (e: Exception) {
            }
        }
        // Horizontal alignment from the style's textAlign combined with the vertical gravity,
        // which subclasses can override.
        editText.setGravity(
            getTextAlign(getStyle()["textAlign"] as String?) or getVerticalGravity()
        );
        val placeholderStyle = "#999999";
        // A result of Int.MIN_VALUE is treated as "unresolved", and the hint colour is left at its
        // default.
        var placeholderStyleColor = ResourceUtils.getColor(placeholderStyle);
        if (placeholderStyleColor != Int.MIN_VALUE) {
            editText.setHintTextColor(placeholderStyleColor);
        }
        editText.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            UniUtil.value2px(getStyle()["fontSize"], 16f)
                .toFloat()
        );
        editText.setSingleLine(true);
        // Registered with the page so that every touch reaches it. On ACTION_UP outside this
        // input's visible rectangle, while the input is focused and holdKeyboard is off, focus
        // moves to the render container and the input drops focus.
        val activityLifecycleListener = object : ActivityTouchEventListener {
            override fun dispatchTouchEvent(activity: Any, event: MotionEvent?) {
                val currentFocus = when (activity) {
                    is Activity -> activity.currentFocus
                    is Dialog -> activity.currentFocus
                    else -> null
                }
                if (event == null) {
                    return
                }
                if (event.action == MotionEvent.ACTION_UP) {
                    // Only the input that currently holds focus reacts; other inputs on the page
                    // ignore the touch.
                    if (currentFocus != null && currentFocus == this@InputComponent.hostView) {
                        val currentView = currentFocus as UniEditText
                        val outR = Rect()
                        currentView.getGlobalVisibleRect(outR)

                        if (!outR.contains(event.rawX.toInt(), event.rawY.toInt())) {
                            // 如果当前输入框的属性设置了有软键盘时不自动失焦
                            if (!currentView.getHoldKeyboard() && currentView.hasFocus()) {
                                // The container is made focusable and set to
                                // FOCUS_BEFORE_DESCENDANTS before requestFocus, so it takes the
                                // focus itself instead of passing it to a child.
                                val opView = this@InputComponent.proxy.getRenderContainerView();
                                if (opView != null) {
                                    opView.isFocusable = true
                                    opView.isFocusableInTouchMode = true
                                    val container = opView as ViewGroup;
                                    container.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS)
                                    opView.requestFocus()
                                }
                                currentView.clearFocus()
                            }
                        }
                    }
                }
            }
        };
        // Kept so destroy can unregister the same listener instance.
        this.activityTouchEventListener = activityLifecycleListener;
        proxy.registerActivityTouchEventListener(activityLifecycleListener);
        // Mirrors native selection changes into the attributes without re-rendering. Only keys
        // already present in attrs are updated, and "cursor" is updated only for a collapsed
        // selection, where start equals end.
        editText.setSelectionChangeListener(object : SelectionChangeListener() {
            override fun onSelectionChanged(newStart: Int, newEnd: Int) {
                if (attrs.has("cursor") && newStart == newEnd) {
                    this@InputComponent.componentData.updateAttrsWithoutRender(
                        utsMapOf("cursor" to newStart)
                    )
                }
                if (attrs.has("selectionStart")) {
                    this@InputComponent.componentData.updateAttrsWithoutRender(
                        utsMapOf("selectionStart" to newStart)
                    )
                }
                if (attrs.has("selectionEnd")) {
                    this@InputComponent.componentData.updateAttrsWithoutRender(
                        utsMapOf("selectionEnd" to newEnd)
                    )
                }
            }

        })
        return editText;
    }

    /**
     * Listeners need the host view, so setupListener runs after the superclass creates it.
     */
    override fun createComponentHostView() {
        super.createComponentHostView()
        setupListener();
    }

    /**
     * Order matters here. The type is applied before confirmType, which is honoured only for
     * "text". maxLength comes before value, because setText clamps the cursor with mMaxLength. The
     * value comes before the selection fields.
     */
    override fun updateComponentAttrs(attrs1: io.dcloud.uts.Map<String, Any>) {
        if (!attrs1.isEmpty()) {
            // Without a "type" key the current mType is passed, and setType returns early because
            // nothing changed.
            val type = if (attrs1.containsKey("type")) attrs1.get("type").toString() else mType
            setType(type)

            if (mType == "text" && attrs1.containsKey("confirmType")) {
                val confirmType = if (attrs1.containsKey("confirmType")) {
                    attrs1.get("confirmType").toString()
                } else {
                    this.mReturnKeyType ?: ReturnTypes.DONE
                }
                setReturnKeyType(confirmType)
            }

            if (attrs1.containsKey("maxLength") || attrs1.containsKey("maxlength")) {
                // When both spellings are present, "maxlength" wins. An unparseable value becomes
                // -1, which setMaxLength treats as no limit.
                var maxLength = if (attrs1.containsKey("maxlength")) attrs1.get("maxlength") else attrs1.get("maxLength");
                setMaxLength(UniUtil.getInt(maxLength, -1))
            }

            if (attrs1.containsKey("value")) {
                val value = attrs1["value"]
                val content = UniUtil.getString(value)
                // Only the first value received is remembered; reset restores it.
                if (originalValue == null) {
                    originalValue = content
                }
                setText(content)
            }

            if (attrs1.containsKey("selectionStart")) {
                // Only stored here. Int.MAX_VALUE marks an unset end, and setSelectionRange
                // ignores the range until both ends are real.
                selectionStart = UniUtil.getInt(attrs1["selectionStart"], Int.Companion.MAX_VALUE)
            }
            if (attrs1.containsKey("selectionEnd")) {
                selectionEnd = UniUtil.getInt(attrs1["selectionEnd"], Int.Companion.MAX_VALUE)
            }

            // Both maps are merged into one placeholderStyle JSON object. placeholderStyle is
            // merged after placeholderClass, so for a key in both, the inline style value wins.
            if (attrs1.containsKey("placeholderClass")) {
                val placeholderClass = attrs1["placeholderClass"] as? io.dcloud.uts.Map<String, Any>
                if (placeholderClass != null) {
                    placeholderStyle.putAll(placeholderClass)
                }
            }
            if (attrs1.containsKey("placeholderStyle")) {
                val placeholderStyle = attrs1["placeholderStyle"] as? io.dcloud.uts.Map<String, Any>
                if (placeholderStyle != null) {
                    this.placeholderStyle.putAll(placeholderStyle)
                }
            }

            // autoFocus counts once per component (autoFocusSetting), while focus is reapplied on
            // every update that carries it. When both first arrive together they are ORed:
            // autoFocus false with focus true still focuses.
            if (attrs1.has("autoFocus") && attrs1.has("focus") && !this.autoFocusSetting) {
                this.autoFocusSetting = true
                val autoFocus = UniUtil.getBoolean(attrs1.get("autoFocus"), false)
                val focus = UniUtil.getBoolean(attrs1.get("focus"), false)
                setAutofocus(autoFocus || focus)
            } else if (attrs1.has("autoFocus") && !this.autoFocusSetting) {
                this.autoFocusSetting = true
                val autoFocus = UniUtil.getBoolean(attrs1.get("autoFocus"), false)
                setAutofocus(autoFocus)
            } else if (attrs1.has("focus")) {
                setAutofocus(UniUtil.getBoolean(attrs1.get("focus"), false))
            }

        }
        // The superclass runs after the local handling, so values set above are already on the
        // view.
        super.updateComponentAttrs(attrs1)
    }

    /**
     * Handled keys return true, so the superclass does not also process them. An empty string
     * value is consumed without changing the view.
     */
    override fun setStyleProperty(property: String?, value: Any?): Boolean {
        if (property != null) {
            when (property) {
                "color" -> {
                    val color = UniUtil.getString(value, "");
                    if (!TextUtils.isEmpty(color)) {
                        setColor(color);
                    }
                    return true
                }

                "fontSize" -> {
                    val fontSize = UniUtil.getString(value, "");
                    if (!TextUtils.isEmpty(fontSize)) {
                        setFontSize(fontSize)
                    }
                    return true
                }

                "fontWeight" -> {
                    // Any font property change re-resolves all three font properties from the full
                    // style, not only the one that changed.
                    applyFont()
                    return true
                }

                "fontStyle" -> {
                    applyFont()
                    return true
                }

                "fontFamily" -> {
                    if (this.hostView != null) {
                        applyFont()
                    }
                    return true
                }

                "textAlign" -> {
                    val textAlign = UniUtil.getString(value, "");
                    if (!TextUtils.isEmpty(textAlign)) {
                        setTextAlign(textAlign);
                    }
                    return true
                }

                "lines" -> {
                    // Only an explicit integer changes the line count.
                    val lines = UniUtil.getInt(value, UNSET);
                    if (lines != UNSET) {
                        this.setLines(lines);
                    }
                    return true
                }
            }
        }

        return super.setStyleProperty(property, value)
    }


    /**
     * Most keys return true here. confirmHold, selectionStart, selectionEnd, cursorColor and
     * holdKeyboard fall through, so the superclass also sees them.
     */
    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        when (key) {
            "disabled" -> {
                // A disabled input cannot take focus by key or touch, and its cursor is hidden.
                val disabled = UniUtil.getBoolean(value, false)
                hostView?.also { textView ->
                    textView.setFocusable(!disabled)
                    textView.setFocusableInTouchMode(!disabled)
                    textView.setCursorVisible(!disabled)
                }
                return true
            }

            "placeholder" -> {
                val placeholder = UniUtil.getString(value, "");
                setPlaceholder(placeholder)
                return true
            }

            "placeholderColor" -> {
                val placeholderStyle = UniUtil.getString(value, "");
                if (!TextUtils.isEmpty(placeholderStyle)) {
                    setPlaceholderColor(placeholderStyle)
                }
                return true
            }

            "singleline" -> {
                setSingleLine(UniUtil.getBoolean(value, false))
                return true;
            }

            "max", "min" -> {
                return true
            }

            "returnKeyType" -> {
                setReturnKeyType(value.toString());
                return true
            }

            "keepSelectionIndex" -> {
                return true
            }

            "allowCopyPaste" -> {
                val allowCopyPaste = UniUtil.getBoolean(value, true);
                hostView?.also { textView ->
                    textView.setAllowCopyPaste(allowCopyPaste);
                }
                return true
            }

            "cursor" -> {
                // Values of 0 or less leave the selection alone; values past the end clamp to the
                // end. For example, with text "abc", a cursor of 5 selects position 3.
                val cursor = UniUtil.getInt(value, 0);
                hostView?.also { textView ->
                    val text = textView.text
                    if (cursor > 0 && cursor <= text.length) {
                        textView.setSelection(cursor);
                    } else if (cursor > text.length) {
                        textView.setSelection(text.length);
                    }
                }
                return true
            }

            "confirmHold" -> {
                this.isConfirmHold = UniUtil.getBoolean(value, false)
            }

            "selectionStart" -> {
                // The end already stored is reused, so the range is applied only once both ends
                // hold real values.
                val selectionStart = UniUtil.getInt(value, Int.Companion.MAX_VALUE)
                this.selectionStart = selectionStart
                setSelectionRange(selectionStart, this.selectionEnd)
            }

            "selectionEnd" -> {
                val selectionEnd = UniUtil.getInt(value, Int.Companion.MAX_VALUE)
                this.selectionEnd = selectionEnd
                setSelectionRange(this.selectionStart, selectionEnd)
            }

            // The flag is read from attrs rather than value. The current selection is captured
            // first and restored after the input type changes.
            PASSWORD -> {
                val textView = this.hostView;
                if (textView != null) {
                    val selectionEnd = textView.selectionEnd
                    val selectionStart = textView.selectionStart
                    this.isPassword = UniUtil.getBoolean(this.attrs.get(PASSWORD), false);
                    val type = if (this.isPassword) "password" else mType
                    // Without a known type nothing is applied, but the key still counts as
                    // handled.
                    if (type == null) return true;
                    textView.setInputType(getInputType(type))
                    setSelectionRange(selectionStart, selectionEnd)
                }
                return true;
            }

            ADJUST_POSITION -> {
                setAdjustPosition(value);
                return true;
            }

            "placeholderStyle", "placeholderClass" -> {
                setPlaceholderStyle()
                return true
            }

            "cursorSpacing" -> {
                val cursorSpacing = UniUtil.getString(value);
                setCursorSpacing(cursorSpacing);
                return true;
            }

            "cursorColor" -> {
                val cursorColor = UniUtil.getString(value);
                setCursorColor(cursorColor)
            }

            "holdKeyboard" -> {
                val holdKeyboard = UniUtil.getBoolean(value, false);
                setHoldKeyboard(holdKeyboard);
            }
        }
        return super.setAttrProperty(key, value)
    }

    /**
     * Events are only wired when a host view exists. "input" installs the external watcher,
     * "confirm" enables confirm dispatch, and "focus" or "blur" adds the event-sending focus
     * listener once.
     */
    override fun addEvent(type: String) {
        val hostView = this.hostView
        if (hostView == null || TextUtils.isEmpty(type)) {
            return
        }
        if (type == "input") {
            // The keyCode is the last code point of the inserted text, or of the removed text read
            // from mBeforeText. A replacement, where before and count are both non-zero, reports
            // 0. For example, typing "c" after "ab" gives start 2, before 0, count 1, so the
            // keyCode is 99; deleting the "b" of "ab" gives start 1, before 1, so the keyCode is
            // 98.
            setExternalTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // A change caused by setText is swallowed here, but the snapshot is still
                    // updated so the next deletion reads the right characters.
                    if (this@InputComponent.mIgnoreNextOnInputEvent) {
                        this@InputComponent.mIgnoreNextOnInputEvent = false;
                        this@InputComponent.mBeforeText = s.toString()
                        return;
                    }
                    val textView = this@InputComponent.hostView;
                    if (textView == null) {
                        return;
                    }
                    val value = s.toString();
                    // The reported cursor is the selection end after the change.
                    val cursor = textView.selectionEnd;
                    var keyCode = 0;
                    if (before == 0 && count != 0) {
                        // 添加操作
                        try {
                            val currentValue = s.subSequence(start, start + count).toString()
                            keyCode = Character.codePointAt(currentValue, currentValue.length - 1)
                        } catch (e: Exception) {
                        }
                    } else if (before != 0 && count == 0) {
                        // 删除操作
                        try {
                            val previousValue =
                                this@InputComponent.mBeforeText.subSequence(start, start + before)
                                    .toString()
                            keyCode =
                                Character.codePointAt(previousValue, previousValue.length - 1)
                        } catch (e: Exception) {
                        }
                    }
                    // The snapshot is updated before sending, so listeners that react
                    // synchronously see consistent state.
                    this@InputComponent.mBeforeText = s.toString()
                    val inputEvent = UniInputEvent(
                        "input",
                        UniInputEventDetail(value, cursor, keyCode)
                    )
                    sendEvent("input", inputEvent)
                }

                override fun afterTextChanged(s: Editable) {
                }
            })
        }
        if ("confirm" == type) {
            this.mListeningConfirm = true;
        }
        if (type == "focus" || type == "blur") {
            // setFocusAndBlur checks whether the listener is already present, so registering both
            // events installs it once.
            setFocusAndBlur();
        }

        super.addEvent(type);
    }

    /**
     * Installs the single TextWatcher on the view. It forwards before/after callbacks to every
     * keyed watcher in insertion order, and in onTextChanged it reformats, syncs the value
     * attribute and marks user edits.
     */
    open fun addTextChangeListener(editText: UniEditText) {
        mTextChangedEventDispatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                for (watcher in mTextChangedListeners.values) {
                    watcher.beforeTextChanged(s, start, count, after)
                }
            }

            // With a formatter, the text is first recovered and then formatted. If the result
            // differs and the repeat cap is not reached, the view is reset to the formatted text,
            // which re-enters this method. The early return keeps the unformatted text out of
            // attrs and away from watchers.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val formatter = mFormatter
                if (formatter != null) {
                    val editText = editText
                    val firstText = formatter.formatText(formatter.recoverText(s.toString()))
                    if (firstText != s.toString() && mFormatRepeatCount < MAX_TEXT_FORMAT_REPEAT) {
                        mFormatRepeatCount++
                        val lastText =
                            formatter.formatText(
                                formatter.recoverText(
                                    s.subSequence(
                                        0,
                                        editText.selectionStart
                                    ).toString()
                                )
                            )
                        val lastCursor = lastText.length
                        editText.setText(firstText)
                        editText.setSelection(lastCursor)
                        return
                    } else {
                        // A stable text resets the counter, so the next edit again gets up to
                        // three reformat passes.
                        mFormatRepeatCount = 0
                    }
                }

                // attrs track the typed text without a re-render, which would push the value back
                // into the view.
                this@InputComponent.componentData.updateAttrsWithoutRender(
                    utsMapOf("value" to s.toString())
                )
                for (watcher in mTextChangedListeners.values) {
                    watcher.onTextChanged(s, start, before, count)
                }
                // 判断我们是否需要触发input事件，我们一般情况下都需要触发，除非我们在onTextChanged里面给EditTextView设置value
                if (this@InputComponent.mIgnoreNextOnInputEvent) {
                    this@InputComponent.mIgnoreNextOnInputEvent = false;
                    return;
                }
                // Makes the blur handler send "change" if the text differs from its focus-time
                // value.
                valueChangedByUserInput = true;
            }

            override fun afterTextChanged(s: Editable) {
                for (watcher in mTextChangedListeners.values) {
                    watcher.afterTextChanged(s)
                }
            }
        }
        editText.addTextChangedListener(mTextChangedEventDispatcher)
    }

    /**
     * Sends "confirm" only when confirm is registered and the action matches mEditorAction. A
     * textarea with IME_NULL returns false so the editor keeps its default handling; otherwise the
     * input blurs unless confirmHold is set.
     */
    fun addEditorChangeListener() {
        addEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (mListeningConfirm && actionId == mEditorAction) {
                    sendEvent(
                        "confirm",
                        UniInputConfirmEvent(
                            "confirm",
                            UniInputConfirmEventDetail(textView.text.toString())
                        )
                    )

                    val hostView = this@InputComponent.hostView
                    if (this@InputComponent is TextareaComponent && hostView != null && hostView.imeOptions == EditorInfo.IME_NULL) {
                        return false
                    } else if (!isConfirmHold) {
                        blur()
                    }
                    return true
                }
                // For actions that do not match, the result is isConfirmHold, which tells the
                // multiplexer whether this listener consumed the action.
                return this@InputComponent.isConfirmHold
            }
        })
    }

    /**
     * Subclasses override this to change vertical placement; every alignment setter ORs it in.
     */
    open fun getVerticalGravity(): Int {
        return Gravity.CENTER_VERTICAL;
    }

    /**
     * Unknown or null values keep the direction default: START for left-to-right layouts, END for
     * right-to-left. For example, "justify" in a left-to-right layout gives START.
     */
    fun getTextAlign(textAlign: String?): Int {
        var gravity = if (this.isLayoutRTL) Gravity.END else Gravity.START
        when (textAlign) {
            "left" -> gravity = Gravity.START;
            "center" -> gravity = Gravity.CENTER;
            "right" -> gravity = Gravity.END;
        }
        return gravity;
    }

    /**
     * Value first received from attributes; reset restores it, falling back to an empty string.
     */
    var originalValue: String? = null;
    /**
     * Adds the event-sending focus listener only if it is not already registered, so repeated
     * focus or blur registrations do not duplicate events.
     */
    open fun setFocusAndBlur() {
        if (!ismHasFocusChangeListener(getMOnFocusChangeListener())) {
            addFocusChangeListener(getMOnFocusChangeListener());
        }
    }

    /**
     * Open so subclasses can supply a different event-sending focus listener.
     */
    open fun getMOnFocusChangeListener(): OnFocusChangeListener {
        return mOnFocusChangeListener
    }

    val defaultCursorColor: String = "#3393E2"
    /**
     * One drawable shared by both cursor slots. setCursorColor recolours it in place and reassigns
     * it.
     */
    val cursorDrawable: GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setSize(UniUtil.value2px(2).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
        setColor(Color.parseColor(defaultCursorColor))
    };
    var activityTouchEventListener: ActivityTouchEventListener? = null
    /**
     * Text at focus time, compared on blur to decide whether to send "change".
     */
    private var originalValueWhenFocus = "";
    /**
     * Set by the text dispatcher on real edits, and cleared after each blur.
     */
    private var valueChangedByUserInput = false;
    private var pendingBlurRunnable: Runnable? = null
    private var pendingFocusRunnable: Runnable? = null
    /**
     * Last focus state actually sent (true, false, or null when nothing has been sent). It
     * suppresses a repeated focus event when blur and refocus happen close together.
     */
    private var lastSentFocusState: Boolean? = null
    /**
     * Blur is posted 100 ms later and dropped if focus comes back first. Focus is posted 200 ms
     * later and sent only if the view still has focus. For example, blur followed by refocus
     * within 100 ms cancels the blur, and because lastSentFocusState is still true, no second
     * focus event is sent.
     */
    private val mOnFocusChangeListener: OnFocusChangeListener = object : OnFocusChangeListener {

        override fun onFocusChange(hasFocus: Boolean) {
            val hostView = this@InputComponent.hostView ?: return

            if (!hasFocus) {
                // A focus event still waiting is cancelled, so a quick focus-then-blur sends only
                // blur.
                pendingFocusRunnable?.let {
                    hostView.removeCallbacks(it)
                    pendingFocusRunnable = null
                }

                pendingBlurRunnable = Runnable {
                    pendingBlurRunnable = null;
                    val currentHostView = this@InputComponent.hostView
                    // Focus came back before the delay ran out, so the blur is dropped.
                    if (currentHostView != null && currentHostView.hasFocus()) {
                        return@Runnable;
                    }
                    lastSentFocusState = false
                    sendEvent(
                        "blur", UniInputBlurEvent(
                            "blur", UniInputBlurEventDetail(
                                hostView.text.toString(), hostView.selectionStart
                            )
                        )
                    )
                }.also {
                    hostView.postDelayed(it, 100L)
                }
            } else {
                pendingBlurRunnable?.let {
                    hostView.removeCallbacks(it)
                    pendingBlurRunnable = null
                }

                if (lastSentFocusState == true) {
                    return;
                }
                scheduleFocus(hostView);
            }
        }

        private fun scheduleFocus(hostView: UniEditText) {
            pendingFocusRunnable = Runnable {
                pendingFocusRunnable = null
                val currentHostView = this@InputComponent.hostView
                if (currentHostView != null) {
                    if (currentHostView.hasFocus()) {
                        lastSentFocusState = true;
                        // The keyboard height is read when the runnable runs and is reported in
                        // dip together with the current text.
                        val activity = ActivityLifecycleHelper.getInstance().getKeyboardHeight()
                        sendEvent(
                            "focus", UniInputFocusEvent(
                                "focus", UniInputFocusEventDetail(
                                    UniUtil.value2dip(activity), hostView.text.toString()
                                )
                            )
                        )
                    }
                }
            }
            // Posted on the current host view; if the view is gone, the runnable is never posted.
            this@InputComponent.hostView?.postDelayed(pendingFocusRunnable!!, 200L)
        }
    }


    /**
     * Main-thread scope for font collection. SupervisorJob keeps one failed child from cancelling
     * the scope, and destroy cancels it.
     */
    private val componentScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var fontCollectionJob: Job? = null

    /**
     * Idempotent: at most one collection job per component. Font-available events are handed to a
     * TypefaceFlowCollector bound to this component.
     */
    fun registerTypefaceObserver() {
        if (fontCollectionJob != null) {
            return
        }
        fontCollectionJob = componentScope.launch {
            TypeFaceUtil.getFontFaceAvailableEvent()
                .collect(TypefaceFlowCollector(this@InputComponent))
        }
    }

    /**
     * Set after the first autofocus pass that ran after a global layout; later setAutofocus calls
     * act immediately.
     */
    val isLayoutFinished = AtomicBoolean(false)
    var mFrameViewEventListener: PageProxy.FrameViewEventListener? = null;
    /**
     * A repeated value is skipped. An unrecognised string is still recorded in mReturnKeyType, but
     * mEditorAction keeps its previous action. The input is blurred before the new imeOptions is
     * assigned.
     */
    fun setReturnKeyType(returnKeyType: String) {
        if (this.hostView == null) {
            return;
        }
        if (returnKeyType == mReturnKeyType) {
            return;
        }
        mReturnKeyType = returnKeyType;
        when (returnKeyType) {
            ReturnTypes.DONE -> mEditorAction = EditorInfo.IME_ACTION_DONE;
            ReturnTypes.GO -> mEditorAction = EditorInfo.IME_ACTION_GO;
            ReturnTypes.NEXT -> mEditorAction = EditorInfo.IME_ACTION_NEXT;
            ReturnTypes.SEARCH -> mEditorAction = EditorInfo.IME_ACTION_SEARCH;
            ReturnTypes.SEND -> mEditorAction = EditorInfo.IME_ACTION_SEND;
            ReturnTypes.RETURN -> mEditorAction = EditorInfo.IME_ACTION_UNSPECIFIED;
            ReturnTypes.DEFAULT -> mEditorAction = EditorInfo.IME_ACTION_UNSPECIFIED;
        }
        blur();
        this.hostView?.imeOptions = mEditorAction
    }

    /**
     * Sets the plain hint first, then rebuilds the styled hint when a placeholder style exists.
     */
    fun setPlaceholder(value: String?) {
        if (value == null) return;
        if (this.hostView == null) return;
        this.hostView?.hint = value

        if (placeholderStyle.isNotEmpty()) {
            setPlaceholderStyle()
        }
    }

    /**
     * Empty or unresolvable colours leave the hint colour unchanged.
     */
    fun setPlaceholderColor(value: String?) {
        val hostView = this.hostView;
        if (hostView == null) {
            return;
        }

        if (TextUtils.isEmpty(value)) {
            return;
        }
        var color = ResourceUtils.getColor(value!!, Int.MIN_VALUE);
        if (color == Int.MIN_VALUE) {
            return;
        }
        hostView.setHintTextColor(color)
    }

    /**
     * Content alignment, remembered so the focus listener can restore it after the placeholder
     * alignment was used.
     */
    private var textAlign: String = "left";

    /**
     * "none" only disables the soft keyboard on focus and keeps the input type. Other types set
     * the input type and a default action: "url" gives GO, "search" gives SEARCH, and anything
     * else gives DONE.
     */
    open fun setType(type: String?) {
        if (type == null) {
            return;
        }
        if (this.hostView == null) {
            return;
        }
        if (this.mType == type) return;

        this.mType = type;
        if (type == "none") {
            this.hostView?.showSoftInputOnFocus = false;
        } else {
            this.hostView?.showSoftInputOnFocus = true;
            this.hostView?.setInputType(getInputType(mType!!));
            mEditorAction =
                when (mType) {
                    "url" -> EditorInfo.IME_ACTION_GO
                    "search" -> EditorInfo.IME_ACTION_SEARCH
                    else -> EditorInfo.IME_ACTION_DONE
                }
            this.hostView?.imeOptions = mEditorAction;
        }
    }

    var autoFocusSetting = false;
    /**
     * There are three paths. After the first layout, focus or blur happens at once. While the
     * frame view is hidden, a FrameViewListener replaces any earlier pending one. Otherwise the
     * work waits for the next global layout, runs on the UI queue, applies the stored selection
     * and marks layout as finished.
     */
    fun setAutofocus(autoFocus: Boolean) {
        val v = this.hostView
        if (v == null) {
            return;
        }
        if (isLayoutFinished.get()) {
            if (autoFocus) {
                hostViewFocus(v);
            } else {
                blur();
            }
            return;
        } else if (!proxy.isFrameViewShow) {
            mFrameViewEventListener?.let {
                proxy.removeFrameViewEventListener(it)
            }
            val listener = FrameViewListener(autoFocus, this, v)
            mFrameViewEventListener = listener
            proxy.addFrameViewEventListener(listener)
            return
        }
        this.hostView?.viewTreeObserver?.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                UniSDKEngine.getQueueManager().runOnUIQueue({
                    run {
                        if (autoFocus) {
                            hostViewFocus(v);
                            setSelectionRange(this@InputComponent.selectionStart, this@InputComponent.selectionEnd)
                        } else {
                            blur()
                        }
                        isLayoutFinished.set(true);
                    }
                })
                // The listener removes itself, so the autofocus work runs for the first layout
                // only.
                this@InputComponent.hostView?.viewTreeObserver?.removeOnGlobalLayoutListener(this);
            }
        })
    }

    /**
     * adjustPosition属性变化是，重新设置SoftInputMode
     */
    fun setAdjustPosition(value: Any?) {
        val hostView = this.hostView ?: return
        if (UniUtil.getBoolean(value, true)) {
            hostView.setInputSoftMode(ActivityLifecycleHelper.getAdjustPositionMode())
        } else {
            hostView.setInputSoftMode(ActivityLifecycleHelper.getNoAdjustMode())
        }
    }


    /**
     * 视图获得焦点
     *
     * @param inputView
     */
    fun hostViewFocus(inputView: EditText?) {
        inputView?.isFocusable = true
        inputView?.isFocusableInTouchMode = true
        inputView?.isCursorVisible = true
        inputView?.requestFocus()
        showSoftKeyboard()
    }

    /**
     * Int.MAX_VALUE marks an end that has not been set; setSelectionRange ignores ranges that
     * contain it.
     */
    var selectionStart = Int.Companion.MAX_VALUE;
    var selectionEnd = Int.Companion.MAX_VALUE;
    /**
     * Equal text is skipped, so no cursor jump and no watcher callbacks happen. A cursor attribute
     * of 0 or less puts the cursor at the end. The position is clamped to mMaxLength because the
     * length filter can shorten the text that is set. For example, "hello" with maxLength 4 and
     * cursor 0 gives min(4, 5) = 4.
     */
    open fun setText(value: String?) {
        val input = this.hostView;

        if (input != null && !TextUtils.equals(input.text, value)) {
            var newText = value ?: ""
            mIgnoreNextOnInputEvent = mTextChangedListeners.isNotEmpty()
            input.setText(newText);
            var cursorRaw = UniUtil.getInt(this.attrs.get("cursor"), 0);
            val cursor =
                if (cursorRaw <= 0) newText.length else cursorRaw;
            input.setSelection(Math.min(mMaxLength, Math.min(cursor, newText.length)));
        }
    }

    /**
     * Unresolvable colours leave the text colour unchanged.
     */
    fun setColor(color: String?) {
        val hostView = this.hostView ?: return
        if (TextUtils.isEmpty(color)) return

        val colorRes = ResourceUtils.getColor(color!!, Int.MIN_VALUE)
        if (colorRes != Int.MIN_VALUE) {
            hostView.setTextColor(colorRes);
        }
    }

    /**
     * The size is converted to pixels with 16 as the fallback.
     */
    fun setFontSize(fontSize: String?) {
        if (this.hostView == null || fontSize == null) {
            return;
        }
        this.hostView?.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            UniUtil.value2px(fontSize, 16f)
                .toFloat()
        );
    }

    /**
     * Rebuilds the hint as a SpannableString covering the whole hint. It starts from the view's
     * text size and current hint colour, and each recognised key in placeholderStyle overrides one
     * span. All font keys together build a single FontFaceSpan from the whole map, built once.
     */
    fun setPlaceholderStyle() {
        if (this.hostView == null || placeholderStyle.isEmpty()) {
            return;
        }
        // If no hint is set yet, the "placeholder" attribute text is used, or an empty string.
        var originalHintText: CharSequence? = hostView!!.hint;
        if (originalHintText == null) {
            originalHintText = if (attrs.containsKey("placeholder")) UniUtil.getString(attrs.get("placeholder"), "") else "";
        }
        val fontStyle = SpannableString(originalHintText)
        var fontSizeStyle =
            AbsoluteSizeSpan(hostView!!.textSize.toInt());
        var foregroundStyle = ForegroundColorSpan(
            hostView!!.currentHintTextColor
        );
        var backgroundStyle: BackgroundColorSpan? = null;
        var fontFamilyStyle: FontFaceSpan? = null;
        var fontStyleLoaded = false;
        for ((key, propertyValue) in placeholderStyle) {
            if (key == null) {
                continue;
            }
            when (key) {
                "font-size", "fontSize" -> {
                    // A trailing "px" or "wx" unit is stripped before the value is converted to
                    // pixels; an unparseable size falls back to 16.
                    var fontSize = propertyValue.toString();
                    if (fontSize.endsWith("px")) {
                        fontSize = fontSize.replace(Regex("px"), "");
                    } else if (fontSize.endsWith("wx")) {
                        fontSize = fontSize.replace(Regex("wx"), "");
                    }
                    fontSizeStyle = AbsoluteSizeSpan(
                        UniUtil.getInt(
                            UniUtil.value2px(
                                fontSize, 16f
                            ), UniUtil.value2px(16f).toInt()
                        )
                    );
                }

                "textAlign", "text-align" -> {
                    // Stored for the blur handler and also applied now, so an empty input shows
                    // the hint with this alignment.
                    placeholderTextAlign = propertyValue.toString();
                    val textAlign = getTextAlign(propertyValue.toString());
                    if (textAlign > 0 && hostView != null) {
                        hostView!!.gravity =
                            textAlign or getVerticalGravity();
                    }
                }

                "color" -> {
                    val color = propertyValue.toString()
                    val colorInt = ResourceUtils.getColor(color, Int.MIN_VALUE)
                    if (colorInt != Int.MIN_VALUE) {
                        foregroundStyle = ForegroundColorSpan(colorInt)
                    }
                }

                "background-color", "backgroundColor" -> {
                    val bgColor = propertyValue.toString()
                    val colorInt = ResourceUtils.getColor(bgColor, Int.MIN_VALUE)
                    if (colorInt != Int.MIN_VALUE) {
                        backgroundStyle = BackgroundColorSpan(colorInt)
                    }
                }

                "font-style", "fontStyle", "fontFamily", "font-weight", "font-family", "fontWeight" -> {
                    if (!fontStyleLoaded) {
                        val placeholderUts = placeholderStyle.toMap();
                        val fontWeight = UniStyleUtil.getFontWeight(placeholderUts);
                        val fontStyle = UniStyleUtil.getFontStyle(placeholderUts);
                        val fontFamily = UniStyleUtil.getFontFamily(placeholderUts);
                        registerTypefaceObserver()
                        fontFamilyStyle = FontFaceSpan(
                            fontStyle,
                            fontWeight,
                            fontFamily,
                            proxy.pageId
                        );
                        fontStyleLoaded = true;
                    }
                }
            }
        }
        fontStyle.setSpan(fontSizeStyle, 0, fontStyle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (backgroundStyle != null) {
            fontStyle.setSpan(
                backgroundStyle, 0,
                fontStyle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
        if (fontFamilyStyle != null) {
            fontStyle.setSpan(fontFamilyStyle, 0, fontStyle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        fontStyle.setSpan(
            foregroundStyle,
            0,
            fontStyle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        // The hint is replaced by the styled copy; the spans are applied in a fixed order, with
        // the foreground colour last.
        hostView!!.hint = fontStyle;
    }

    open fun setSingleLine(singleLine: Boolean) {
        val view = this.hostView ?: return
        view.setSingleLine(singleLine)
    }

    fun setLines(lines: Int) {
        this.hostView?.setLines(lines)
    }

    /**
     * Stores the alignment for focus restoration and applies it together with the vertical
     * gravity.
     */
    fun setTextAlign(textAlign: String?) {
        if (this.hostView == null) {
            return;
        }

        if (textAlign == null) {
            return;
        }
        this.textAlign = textAlign;
        val newGravity = getTextAlign(textAlign);
        val hostView = this.hostView;
        if (newGravity > 0 && hostView != null) {
            hostView.gravity = (newGravity or getVerticalGravity());
        }
    }

    /**
     * Negative values mean no limit. The view's filters are replaced by this single LengthFilter,
     * which drops any other filter on the view.
     */
    fun setMaxLength(maxLength: Int) {
        if (this.hostView == null) {
            return;
        }
        mMaxLength = if (maxLength < 0) Int.Companion.MAX_VALUE else maxLength;
        this.hostView?.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(mMaxLength)))
    }

    /**
     * Unknown types give plain text. "date" and "time" make the view unfocusable and return 0.
     * "password" also installs the password transformation as a side effect.
     */
    fun getInputType(type: String): Int {
        var inputType = InputType.TYPE_CLASS_TEXT;
        when (type) {
            "number" -> inputType = InputType.TYPE_CLASS_NUMBER;
            "digit" -> inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL;
            "tel" -> inputType = InputType.TYPE_CLASS_PHONE;
            "date", "time" -> {
                this.hostView?.setFocusable(false)
                return 0
            }

            "datetime" -> inputType = InputType.TYPE_CLASS_DATETIME;
            "email" -> inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            "url" -> inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI;
            "password" -> {
                inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                hostView?.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }
        return inputType;
    }

    fun setCursorSpacing(cursorSpacing: String?) {
        if (this.hostView != null) {
            // A null spacing becomes 0.
            val spacing = cursorSpacing?.toFloat() ?: 0f;
            hostView!!.setCursorSpacing(spacing);
        }
    }

    /**
     * Recolours the shared cursor drawable and reassigns it, through the public API from Android Q
     * and through reflection below that, matching initComponentView.
     */
    fun setCursorColor(value: String?) {
        if (this.hostView == null) {
            return;
        }

        if (TextUtils.isEmpty(value)) {
            return;
        }
        var color = ResourceUtils.getColor(value!!, Int.MIN_VALUE);
        if (color == Int.MIN_VALUE) {
            return;
        }
        cursorDrawable.setColor(color);
        val hostView = this.hostView as AppCompatEditText;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hostView.setTextCursorDrawable(cursorDrawable);
        } else {
            try {
                // 更改光标
                val textView = TextView::class.java
                val editorField = textView.getDeclaredField("mEditor")
                editorField.isAccessible = true
                val editor = editorField.get(hostView)
                val cursorDrawableField =
                    editor.javaClass.getDeclaredField("mCursorDrawable")
                cursorDrawableField.isAccessible = true
                cursorDrawableField[editor] = arrayOf<Drawable>(cursorDrawable, cursorDrawable)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun setHoldKeyboard(hold: Boolean) {
        this.hostView?.setHoldKeyboard(hold)
    }

    /**
     * 显示软键盘
     */
    fun showSoftKeyboard() {
        if (this.mType == "none") {
            return;
        }
        val view = this.hostView ?: return
        view.postDelayed({
            mInputMethodManager?.showSoftInput(hostView, InputMethodManager.SHOW_IMPLICIT)
        }, 100L)
    }

    /**
     * Posted 16 ms later, with the window token of the host view current at that time.
     */
    fun hideSoftKeyboard() {
        val view = this.hostView ?: return
        view.postDelayed({
            mInputMethodManager?.hideSoftInputFromWindow(hostView?.windowToken, 0);
        }, 16L)
    }

    /**
     * Only a focused input reacts. The parent intercepts focus before clearFocus, and the keyboard
     * is hidden afterwards.
     */
    fun blur() {
        val input = this.hostView;
        if (input != null && input.hasFocus()) {
            this.parent?.interceptFocus();
            input.clearFocus()
            hideSoftKeyboard();
        }
    }

    /**
     * Reads the value attribute, which the text dispatcher keeps in step with typing.
     */
    fun getValue(): String {
        return (componentData.attrsMap["value"] ?: "") as String
    }

    /**
     * Unlike the dispatcher's updateAttrsWithoutRender, this update goes through the normal
     * attribute path.
     */
    fun setValue(value: String?) {
        componentData.updateAttrs(utsMapOf("value" to value))
    }

    /**
     * The parent is told to ignore the focus change before the request. The view is then made
     * focusable and the keyboard is shown.
     */
    fun focus() {
        val input = this.hostView;
        if (input != null && !input.hasFocus()) {
            this.parent?.ignoreFocus();
            input.requestFocus();
            input.setFocusable(true);
            input.setFocusableInTouchMode(true);
            showSoftKeyboard();
        }
    }

    /**
     * An emptied fontSize resets to 16 and an emptied color to black; every other property yields
     * null.
     */
    override fun convertEmptyProperty(propName: String?, originalValue: Any?): Any? {
        if (propName == "fontSize") {
            return 16f;
        } else if (propName == "color") {
            return "black";
        }
        super.convertEmptyProperty(propName, originalValue)
        return null;
    }

    /**
     * After 16 ms the keyboard is hidden only if the focused view is not an EditText, so moving
     * focus straight to another input keeps the keyboard up.
     */
    fun decideSoftKeyboard() {
        val host = this.hostView;
        val context = this.context;
        if (host != null && context is Activity) {
            host.postDelayed({
                if (context.currentFocus !is EditText) {
                    mInputMethodManager?.hideSoftInputFromWindow(hostView?.windowToken, 0);
                }
            }, 16L)
        }
    }

    /**
     * Does nothing if either end is unset (Int.MAX_VALUE) or start is greater than end; otherwise
     * both ends are clamped to the text length. For example, with length 5, (2, 10) becomes (2, 5)
     * and (-3, 2) becomes (0, 2).
     */
    fun setSelectionRange(start: Int, end: Int) {
        val hostViewNonNull = hostView;
        if (hostViewNonNull != null) {
            if (end == Int.Companion.MAX_VALUE || start == Int.Companion.MAX_VALUE) {
                return;
            }
            val maxLength = hostViewNonNull.length();
            if (start > end) {
                return;
            }
            var fixedEnd = Math.min(end, maxLength)
            var fixedStart = Math.min(start, maxLength);
            if (fixedStart < 0) {
                fixedStart = 0;
            }
            if (fixedEnd > maxLength) {
                fixedEnd = maxLength;
            }
            if (fixedEnd < 0) {
                fixedEnd = 0;
            }
            hostViewNonNull.setSelection(fixedStart, fixedEnd);
        }
    }

    /**
     * An unfocused view reports 0 and 0; without a host view the callback receives an empty map.
     */
    fun getSelectionRange(callback: (io.dcloud.uts.Map<String, Any>) -> Unit) {
        val jsonObject = io.dcloud.uts.Map<String, Any>(2);
        this.hostView?.let { hostView ->
            var selectionEnd = hostView.selectionEnd;
            var selectionStart = hostView.selectionStart;
            if (!hostView.hasFocus()) {
                selectionEnd = 0;
                selectionStart = 0;
            }
            jsonObject.put("selectionStart", selectionStart);
            jsonObject.put("selectionEnd", selectionEnd);
        }
        callback.invoke(jsonObject);
    }

    /**
     * Reports the selection end only while the view is focused, and 0 otherwise or without a view.
     */
    fun getCursor(callback: (io.dcloud.uts.Map<String, Any>) -> Unit) {
        val jsonObject = io.dcloud.uts.Map<String, Any>(1);
        this.hostView?.let { hostView ->
            if (hostView.isFocused) {
                jsonObject.put("cursor", hostView.selectionEnd);
            } else {
                jsonObject.put("cursor", 0);
            }
        } ?: run {
            jsonObject.put("cursor", 0);
        }
        callback.invoke(jsonObject);
    }

    /**
     * Parsed regex with its replacement string; global chooses replaceAll over replaceFirst.
     */
    class PatternRule {
        var pattern: Pattern? = null;
        var replacement: String? = null;
        var global = false;
    }

    /**
     * Two rules: recover turns formatted text back into raw text and format produces the displayed
     * form. Any exception returns the input unchanged, but a missing pattern or replacement yields
     * an empty string.
     */
    class TextFormatter(val format: PatternRule, val recover: PatternRule) {
        fun formatText(src: String): String {
            val result = try {
                if (format.global) {
                    format.replacement?.let { format.pattern?.matcher(src)?.replaceAll(it) }
                } else {
                    format.replacement?.let { format.pattern?.matcher(src)?.replaceFirst(it) }
                }
            } catch (e: Throwable) {
                src
            }
            return result ?: ""
        }

        fun recoverText(formattedText: String): String {
            val result = try {
                if (recover.global) {
                    recover.replacement?.let { recover.pattern?.matcher(formattedText)?.replaceAll(it) }
                } else {
                    recover.replacement?.let { recover.pattern?.matcher(formattedText)?.replaceFirst(it) }
                }
            } catch (e: Throwable) {
                formattedText
            }
            return result ?: ""
        }
    }


    /**
     * Expects the keys formatRule, formatReplace, recoverRule and recoverReplace. Both rules must
     * parse; otherwise the previous formatter is kept.
     */
    fun setTextFormatter(params: JSONObject) {
        try {
            val formatRule = params.getString("formatRule")
            val replacement = params.getString("formatReplace")
            val recoverRule = params.getString("recoverRule")
            val recoverReplacement = params.getString("recoverReplace")
            val formatPattern = parseToPattern(formatRule, replacement)
            val recoverPattern = parseToPattern(recoverRule, recoverReplacement)

            if (formatPattern != null && recoverPattern != null) {
                mFormatter = TextFormatter(formatPattern, recoverPattern)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * The first listener installs one multiplexer on the view, and later ones are only appended.
     * The result is the AND of every listener's result; Kotlin's infix `and` does not
     * short-circuit, so every listener runs.
     */
    fun addEditorActionListener(listener: TextView.OnEditorActionListener?) {
        val textView = this.hostView;
        if (listener != null && textView != null) {
            if (mEditorActionListeners.size == 0) {
                textView.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                    var allHandled = true
                    override fun onEditorAction(
                        v: TextView,
                        actionId: Int,
                        event: KeyEvent?
                    ): Boolean {
                        allHandled = true
                        for (listener in mEditorActionListeners) {
                            allHandled = allHandled and listener.onEditorAction(v, actionId, event)
                        }
                        return allHandled
                    }
                })
            }

            mEditorActionListeners.add(listener)
        }
    }

    /**
     * Null removes the external watcher; other keyed watchers stay.
     */
    fun setExternalTextChangedListener(watcher: TextWatcher?) {
        if (watcher != null) {
            mTextChangedListeners[TEXT_CHANGED_LISTENER_KEY_EXTERNAL] = watcher
        } else {
            mTextChangedListeners.remove(TEXT_CHANGED_LISTENER_KEY_EXTERNAL)
        }
    }

    /**
     * Same key replaces the watcher. The LinkedHashMap keeps insertion order for dispatch.
     */
    fun addTextChangedListener(key: String, watcher: TextWatcher) {
        mTextChangedListeners[key] = watcher
    }

    var placeholderTextAlign: String? = null
    /**
     * Merged placeholderClass and placeholderStyle entries, read by setPlaceholderStyle.
     */
    val placeholderStyle: JSONObject = JSONObject()

    /**
     * The keyboard-height listener is installed only when the view belongs to an Activity.
     */
    fun addKeyboardListener(host: UniEditText) {
        val activity = host.context
        val hostView = this.hostView;
        if (activity is Activity && hostView != null) {
            hostView.setKeyBoardHeightChangeListener(KeyboardHeightListener(this, host))
        }
    }

    /**
     * Restores the first value received, or an empty string when none was received.
     */
    fun reset() {
        if (originalValue == null) {
            this.setValue("");
        } else {
            this.setValue(this.originalValue!!);
        }
    }

    /**
     * Listener lists are cleared and pending focus or blur runnables removed before the view is
     * released, so no event is sent after teardown. The coroutine scope is cancelled last, before
     * the superclass.
     */
    override fun destroy() {
        mEditorActionListeners.clear()
        mTextChangedListeners.clear()
        if (activityTouchEventListener != null)
            proxy.unregisterActivityTouchEventListener(activityTouchEventListener!!)
        mTextChangedEventDispatcher = null

        val hostView = this.hostView
        if (hostView != null) {
            pendingBlurRunnable?.let {
                hostView.removeCallbacks(it)
            }
            pendingFocusRunnable?.let {
                hostView.removeCallbacks(it)
            }
        }

        pendingBlurRunnable = null
        pendingFocusRunnable = null
        lastSentFocusState = null

        this.hostView?.release()


        componentScope.cancel()
        super.destroy()
    }

    /**
     * Accepts a JavaScript-style literal "/body/flags" with flags i, m, g, each optional and in
     * that order, and no whitespace. The body spans from the first to the last slash. For example,
     * "/(\d{4})/g" gives the body "(\d{4})" with global set. A body that does not compile returns
     * null.
     */
    fun parseToPattern(jsPattern: String?, replace: String?): PatternRule? {
        if (jsPattern == null || replace == null) {
            return null
        }
        val pattern =
            Pattern.compile("/[\\S]+/[i]?[m]?[g]?")
        val matcher = pattern.matcher(jsPattern)
        if (!matcher.matches()) {
            return null
        }
        val flag = jsPattern.substring(jsPattern.lastIndexOf("/") + 1)
        val regular =
            jsPattern.substring(jsPattern.indexOf("/") + 1, jsPattern.lastIndexOf("/"))
        var patternFlag = 0
        if (flag.contains("i")) {
            patternFlag = patternFlag or Pattern.CASE_INSENSITIVE
        }
        if (flag.contains("m")) {
            // The "m" flag maps to MULTILINE.
            patternFlag = patternFlag or Pattern.MULTILINE
        }
        val isGlobal = flag.contains("g")
        var jPattern: Pattern? = null
        try {
            jPattern = Pattern.compile(regular, patternFlag)
        } catch (e: PatternSyntaxException) {
        }
        // 容错 js正则没写对的情况
        if (jPattern == null) {
            return null
        }
        val result = PatternRule()
        result.global = isGlobal
        result.pattern = jPattern
        result.replacement = replace
        return result
    }

    /**
     * Detaches every listener from the recycled view, drops pending runnables and the sent focus
     * state, and clears the text so a reused view starts empty.
     */
    override fun onHostViewRecycler() {
        super.onHostViewRecycler()
        val v = this.hostView
        if (v != null) {
            mEditorActionListeners.clear()
            mTextChangedListeners.clear()
            if (mTextChangedEventDispatcher != null) {
                v.removeTextChangedListener(mTextChangedEventDispatcher)
            }
            v.setMKeyboardHeightChangeListener(null)
            v.setOnEditorActionListener(null)

            pendingBlurRunnable?.let {
                v.removeCallbacks(it)
            }
            pendingFocusRunnable?.let {
                v.removeCallbacks(it)
            }

            pendingBlurRunnable = null
            pendingFocusRunnable = null
            lastSentFocusState = null
            setText("")
        }
    }

    /**
     * The new view has none of this component's listeners, so they are wired again.
     */
    override fun replaceHostView(view: View?) {
        super.replaceHostView(view)
        setupListener()
    }

    var textPaint: TextPaint? = null

    /**
     * The paint is created lazily with the screen density. Font size (default 16) and typeface
     * come from the style, and getFontMetricsInt(null) returns the recommended line spacing.
     * Without an app context the height is estimated as 1.17 times the size; for example, a size
     * of 40 px gives 46.8.
     */
    fun getSingleLineHeight(): Float {
        val context: Context? = UTSAndroid.getAppContext()
        if (textPaint == null) {
            textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
            if (context != null) {
                textPaint!!.density = context.getResources().getDisplayMetrics().density
            }
        }
        val fontSizeRaw = UniUtil.getString(getStyle()["fontSize"], "")
        var size = UniUtil.value2px(16f)
        if (!TextUtils.isEmpty(fontSizeRaw)) {
            size = UniUtil.value2px(fontSizeRaw, 16f)
        }
        textPaint!!.textSize = size
        val mixed = getStyle();
        val fontWeight = UniStyleUtil.getFontWeight(mixed);
        val fontStyle = UniStyleUtil.getFontStyle(mixed);
        val fontFamily = UniStyleUtil.getFontFamily(mixed);
        TypeFaceUtil.apply(
            textPaint!!,
            fontStyle,
            fontWeight,
            fontFamily,
            proxy.pageId
        );
        return if (context == null) size * 1.17f else textPaint!!.getFontMetricsInt(null)
            .toFloat()
    }
}
