/*
 * Each window event maps to an open pre hook and an open post hook that take UniActivityParams
 * before the Android callback's arguments. A subclass overrides only the stages it needs, and the
 * ones it leaves alone stay empty.
 */
package io.dcloud.uniapp.runtime

import android.view.ActionMode
import android.view.KeyEvent
import android.view.KeyboardShortcutGroup
import android.view.Menu
import android.view.WindowManager
import io.dcloud.uts.IUniActivityCallback

/**
 * Window callbacks of the page activity (focus, attach, action modes, search, key dispatch);
 * every hook is a no-op. The post hooks get the activity's own result in params.
 */
open class UniActivityWindowCallback : IUniActivityCallback {
    open fun onPreDetachedFromWindow(params: UniActivityParams) {}
    open fun onDetachedFromWindow(params: UniActivityParams) {}
    open fun onPreContentChanged(params: UniActivityParams) {}
    open fun onContentChanged(params: UniActivityParams) {}
    /**
     * attrs holds the window's new layout parameters.
     */
    open fun onPreWindowAttributesChanged(params: UniActivityParams, attrs: WindowManager.LayoutParams) {}
    open fun onWindowAttributesChanged(params: UniActivityParams, attrs: WindowManager.LayoutParams) {}
    /**
     * hasFocus is true when the activity's window gains focus and false when it loses it.
     */
    open fun onPreWindowFocusChanged(params: UniActivityParams, hasFocus: Boolean) {}
    open fun onWindowFocusChanged(params: UniActivityParams, hasFocus: Boolean) {}
    open fun onPreAttachedToWindow(params: UniActivityParams) {}
    open fun onAttachedToWindow(params: UniActivityParams) {}
    open fun onPrePanelClosed(params: UniActivityParams, featureId: Int, menu: Menu) {}
    open fun onPanelClosed(params: UniActivityParams, featureId: Int, menu: Menu) {}
    open fun onPreSearchRequested(params: UniActivityParams) {}
    open fun onSearchRequested(params: UniActivityParams) {}
    /**
     * Returns nothing, so a hook cannot supply its own ActionMode the way Window.Callback can; it
     * only observes the request.
     */
    open fun onPreWindowStartingActionMode(params: UniActivityParams, callback: ActionMode.Callback?) {}
    open fun onWindowStartingActionMode(params: UniActivityParams, callback: ActionMode.Callback?) {}
    /**
     * type is ActionMode.TYPE_PRIMARY or ActionMode.TYPE_FLOATING, as in the matching
     * Window.Callback overload.
     */
    open fun onPreWindowStartingActionMode(params: UniActivityParams, callback: ActionMode.Callback?, type: Int) {}
    open fun onWindowStartingActionMode(params: UniActivityParams, callback: ActionMode.Callback?, type: Int) {}
    open fun onPreActionModeStarted(params: UniActivityParams, mode: ActionMode?) {}
    open fun onActionModeStarted(params: UniActivityParams, mode: ActionMode?) {}
    open fun onPreActionModeFinished(params: UniActivityParams, mode: ActionMode?) {}
    open fun onActionModeFinished(params: UniActivityParams, mode: ActionMode?) {}
    /**
     * data and menu are nullable here, so check them before adding shortcut groups or reading menu
     * items.
     */
    open fun onPreProvideKeyboardShortcuts(params: UniActivityParams, data: MutableList<KeyboardShortcutGroup>?, menu: Menu?, deviceId: Int) {}
    open fun onProvideKeyboardShortcuts(params: UniActivityParams, data: MutableList<KeyboardShortcutGroup>?, menu: Menu?, deviceId: Int) {}
    open fun onPrePointerCaptureChanged(params: UniActivityParams, hasCapture: Boolean) {}
    open fun onPointerCaptureChanged(params: UniActivityParams, hasCapture: Boolean) {}
    /**
     * Unlike the other pairs, the pre stage here is named dispatchPreKeyEvent rather than onPre
     * followed by the event name, so look for it under that name.
     */
    open fun dispatchPreKeyEvent(params: UniActivityParams, event: KeyEvent?) {}
    open fun dispatchKeyEvent(params: UniActivityParams, event: KeyEvent?) {}
}
