package io.dcloud.uniapp.ui.view.input

import android.content.Context
import android.graphics.Rect
import android.text.Editable
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText
import io.dcloud.transition.KeyboardAdjuster
import io.dcloud.transition.PositionListener
import io.dcloud.uniapp.ui.gesture.GestureDispatcher
import io.dcloud.uniapp.ui.gesture.GestureObservable

/**
 * The EditText of input and textarea. Besides the text it keeps what the keyboard handling needs:
 * the adjust mode and cursor spacing handed to KeyboardAdjuster on focus, hold-keyboard, and the
 * listener told when the keyboard height changes. Selection moves go to the position listener.
 */
open class UniEditText(context: Context) : AppCompatEditText(context), GestureObservable {

    /** Told by KeyboardAdjuster when the keyboard shows (true) or hides, with its height. */
    interface KeyboardHeightChangeListener {
        fun onKeyboardHeightChanged(visibility: Boolean, height: Int)
    }

    var keyboardHeightChangeListener: KeyboardHeightChangeListener? = null
        private set

    /** With hold-keyboard, a tap outside the field keeps focus and the keyboard. */
    var holdKeyboard: Boolean = false
        private set

    /** The keyboard adjust mode (KeyboardAdjuster's mode names) used while this field has focus. */
    var inputSoftMode: String = KeyboardAdjuster.getModePanName()

    private var cursorSpacing = 0f
    private var allowCopyPaste = true
    private var allowDisableMovement = true
    private var positionListener: PositionListener? = null
    private var mGestureDispatcher: GestureDispatcher? = null

    /** The text, never null: an empty Editable before any is set. */
    override fun getText(): Editable {
        return super.getText() ?: Editable.Factory.getInstance().newEditable("")
    }

    fun setKeyBoardHeightChangeListener(listener: KeyboardHeightChangeListener?) {
        keyboardHeightChangeListener = listener
    }

    fun setMKeyboardHeightChangeListener(listener: KeyboardHeightChangeListener?) {
        keyboardHeightChangeListener = listener
    }

    fun setHoldKeyboard(hold: Boolean) {
        holdKeyboard = hold
    }

    /** The distance in px kept between the cursor and the keyboard. */
    fun setCursorSpacing(spacing: Float) {
        cursorSpacing = spacing
    }

    fun setPositionListener(listener: PositionListener?) {
        positionListener = listener
    }

    /** Without copy-paste, no selection action mode (cut/copy/paste menu) is offered. */
    fun setAllowCopyPaste(allow: Boolean) {
        allowCopyPaste = allow
        customSelectionActionModeCallback = if (allow) null else NoActionMode
        customInsertionActionModeCallback = if (allow) null else NoActionMode
    }

    /**
     * Whether a single-line field may hand its vertical drags to its parents; a textarea keeps
     * them so its own content scrolls.
     */
    fun setAllowDisableMovement(allow: Boolean) {
        allowDisableMovement = allow
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        positionListener?.onPositionChanged(selStart, selEnd)
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        if (focused) {
            KeyboardAdjuster.instance?.setFocusTarget(this, true, inputSoftMode, cursorSpacing)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!allowDisableMovement && event.actionMasked == MotionEvent.ACTION_DOWN) {
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        var result = super.onTouchEvent(event)
        mGestureDispatcher?.let { result = result or it.onTouchEvent(this, event) }
        return result
    }

    override fun registerGesture(gesture: GestureDispatcher?) {
        mGestureDispatcher = gesture
    }

    override fun getGestureDispatcher(): GestureDispatcher? {
        return mGestureDispatcher
    }

    /** Drops the listeners when the component lets go of this view. */
    fun release() {
        keyboardHeightChangeListener = null
        positionListener = null
        mGestureDispatcher = null
        clearFocus()
    }

    private object NoActionMode : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?) = false
        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = false
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = false
        override fun onDestroyActionMode(mode: ActionMode?) = Unit
    }
}
