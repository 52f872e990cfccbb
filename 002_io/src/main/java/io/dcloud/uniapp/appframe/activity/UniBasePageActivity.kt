/*
 * Wraps most Activity callbacks of an AppCompat screen so that hook objects looked up by the
 * screen's route run before and after the framework's own handling. Each override fetches one list
 * from UniActivityCallbackUtil for pageRoute, picking the lifecycle, activity, component, window
 * or key-event list to suit the event. It calls each entry's pre method, then super, then each
 * entry's matching post method with the same arguments. Every hook call gets a newly built
 * UniActivityParams. Where super returns something (a view, an action mode or a Boolean), the post
 * call's params also carry it, and the override returns that value unchanged.
 */
package io.dcloud.uniapp.appframe.activity

import android.app.Activity
import android.app.TaskStackBuilder
import android.app.assist.AssistContent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.util.AttributeSet
import android.view.ActionMode
import android.view.ContextMenu
import android.view.KeyEvent
import android.view.KeyboardShortcutGroup
import android.view.Menu
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import io.dcloud.uniapp.runtime.UniActivityCallback
import io.dcloud.uniapp.runtime.UniActivityCallbackUtil
import io.dcloud.uniapp.runtime.UniActivityComponentCallback
import io.dcloud.uniapp.runtime.UniActivityKeyEventCallback
import io.dcloud.uniapp.runtime.UniActivityLifeCycleCallback
import io.dcloud.uniapp.runtime.UniActivityParams
import io.dcloud.uniapp.runtime.UniActivityWindowCallback

/**
 * Abstract, so only a subclass that supplies pageRoute can be launched. The hooks observe events
 * but cannot stop them: each override calls super whatever the hooks do, and the values produced
 * by map are discarded. Only an exception thrown by a hook skips super and the later hooks,
 * because it propagates out of the override.
 */
abstract class UniBasePageActivity : AppCompatActivity() {
    /**
     * Read at the start of every override, including onCreate before super.onCreate, so the value
     * must exist as soon as the object does. It is read again for each UniActivityParams, so a
     * getter whose value changed mid-call would give the list lookup and the params different
     * routes.
     */
    abstract val pageRoute: String

    override fun onCreate(savedInstanceState: Bundle?) {
        // The list is fetched once and reused for the post pass, so pre and post hooks of one
        // event go to the same list object.
        val lifeCycleCbLs = UniActivityCallbackUtil.getLifeCycleCbLs(pageRoute)
        // map serves only for its side effect, and hooks run in the list's iteration order.
        // savedInstanceState is null on a first launch and non-null on recreation, and both passes
        // get the same Bundle reference.
        lifeCycleCbLs.map { it.onPreCreate(UniActivityParams(pageRoute), savedInstanceState) }
        // Pre hooks run before AppCompat's own onCreate work. Post hooks run after it, which is
        // the first point where that setup is in place.
        super.onCreate(savedInstanceState)
        lifeCycleCbLs.map { it.onCreate(UniActivityParams(pageRoute), savedInstanceState) }
    }

    /**
     * Uses the same lifecycle list as onCreate, so one hook object can follow the whole lifecycle
     * of this route.
     */
    override fun onStart() {
        val lifeCycleCbLs = UniActivityCallbackUtil.getLifeCycleCbLs(pageRoute)
        lifeCycleCbLs.map { it.onPreStart(UniActivityParams(pageRoute)) }
        super.onStart()
        lifeCycleCbLs.map { it.onStart(UniActivityParams(pageRoute)) }
    }

    /**
     * Goes to the activity list, not the lifecycle list. The same possibly null Intent reaches
     * both passes. Nothing here calls setIntent, so getIntent still returns the launching intent
     * unless a hook or subclass changes it.
     */
    override fun onNewIntent(intent: Intent?) {
        val activityCBLs = UniActivityCallbackUtil.getActivityCBLs(pageRoute)
        activityCBLs.map { it.onPreNewIntent(UniActivityParams(pageRoute), intent) }
        super.onNewIntent(intent)
        activityCBLs.map { it.onNewIntent(UniActivityParams(pageRoute), intent) }
    }

    /**
     * Runs only when the activity returns from the stopped state, before onStart. Hooks therefore
     * see onPreRestart/onRestart followed by onPreStart/onStart.
     */
    override fun onRestart() {
        val lifeCycleCbLs = UniActivityCallbackUtil.getLifeCycleCbLs(pageRoute)
        lifeCycleCbLs.map { it.onPreRestart(UniActivityParams(pageRoute)) }
        super.onRestart()
        lifeCycleCbLs.map { it.onRestart(UniActivityParams(pageRoute)) }
    }

    override fun onResume() {
        val lifeCycleCbLs = UniActivityCallbackUtil.getLifeCycleCbLs(pageRoute)
        lifeCycleCbLs.map { it.onPreResume(UniActivityParams(pageRoute)) }
        super.onResume()
        lifeCycleCbLs.map { it.onResume(UniActivityParams(pageRoute)) }
    }

    /**
     * Pre hooks run while the activity is still resumed, and post hooks run after super has paused
     * it.
     */
    override fun onPause() {
        val lifeCycleCbLs = UniActivityCallbackUtil.getLifeCycleCbLs(pageRoute)
        lifeCycleCbLs.map { it.onPrePause(UniActivityParams(pageRoute)) }
        super.onPause()
        lifeCycleCbLs.map { it.onPause(UniActivityParams(pageRoute)) }
    }

    override fun onStop() {
        val lifeCycleCbLs = UniActivityCallbackUtil.getLifeCycleCbLs(pageRoute)
        lifeCycleCbLs.map { it.onPreStop(UniActivityParams(pageRoute)) }
        super.onStop()
        lifeCycleCbLs.map { it.onStop(UniActivityParams(pageRoute)) }
    }

    /**
     * Post hooks run after super.onDestroy has returned, so the activity is already destroyed when
     * they see it. The list is still looked up by pageRoute at this point.
     */
    override fun onDestroy() {
        val lifeCycleCbLs = UniActivityCallbackUtil.getLifeCycleCbLs(pageRoute)
        lifeCycleCbLs.map { it.onPreDestroy(UniActivityParams(pageRoute)) }
        super.onDestroy()
        lifeCycleCbLs.map { it.onDestroy(UniActivityParams(pageRoute)) }
    }

    /**
     * The same Fragment instance is passed to both passes.
     */
    override fun onAttachFragment(fragment: Fragment) {
        val activityCBLs = UniActivityCallbackUtil.getActivityCBLs(pageRoute)
        activityCBLs.map { it.onPreAttachFragment(UniActivityParams(pageRoute), fragment) }
        super.onAttachFragment(fragment)
        activityCBLs.map { it.onAttachFragment(UniActivityParams(pageRoute), fragment) }
    }

    /**
     * The framework calls this for each touch or key dispatch, so the list lookup and one params
     * object per hook happen on every input event.
     */
    override fun onUserInteraction() {
        val activityCBLs = UniActivityCallbackUtil.getActivityCBLs(pageRoute)
        activityCBLs.map { it.onPreUserInteraction(UniActivityParams(pageRoute)) }
        super.onUserInteraction()
        activityCBLs.map { it.onUserInteraction(UniActivityParams(pageRoute)) }
    }

    override fun onUserLeaveHint() {
        val activityCBLs = UniActivityCallbackUtil.getActivityCBLs(pageRoute)
        activityCBLs.map { it.onPreUserLeaveHint(UniActivityParams(pageRoute)) }
        super.onUserLeaveHint()
        activityCBLs.map { it.onUserLeaveHint(UniActivityParams(pageRoute)) }
    }

    /**
     * data may be null, for example when the started activity finishes without setting a result.
     * requestCode and resultCode pass through unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val activityCBLs = UniActivityCallbackUtil.getActivityCBLs(pageRoute)
        activityCBLs.map {
            it.onPreActivityResult(
                UniActivityParams(pageRoute),
                requestCode,
                resultCode,
                data
            )
        }
        // FragmentActivity's super also routes the result to fragments, so fragments see it after
        // the pre hooks and before the post hooks.
        super.onActivityResult(requestCode, resultCode, data)
        activityCBLs.map {
            it.onActivityResult(
                UniActivityParams(pageRoute),
                requestCode,
                resultCode,
                data
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        val activityCBLs = UniActivityCallbackUtil.getActivityCBLs(pageRoute)
        // toMutableList builds a new list for every hook in each pass. With two hooks that makes
        // four copies, and edits to a copy reach neither super nor the other hooks. grantResults
        // is the same IntArray throughout, so writes to it are seen by super and by later hooks.
        activityCBLs.map {
            it.onPreRequestPermissionsResult(
                UniActivityParams(pageRoute),
                requestCode,
                permissions.toMutableList(),
                grantResults
            )
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        activityCBLs.map {
            it.onRequestPermissionsResult(
                UniActivityParams(pageRoute),
                requestCode,
                permissions.toMutableList(),
                grantResults
            )
        }
    }

    /**
     * theme, resid and first pass through unchanged. Any change a pre hook makes to the theme is
     * in place when super applies resid.
     */
    override fun onApplyThemeResource(theme: Resources.Theme, resid: Int, first: Boolean) {
        val activityCBLs = UniActivityCallbackUtil.getActivityCBLs(pageRoute)
        activityCBLs.map {
            it.onPreApplyThemeResource(
                UniActivityParams(pageRoute),
                theme,
                resid,
                first
            )
        }
        super.onApplyThemeResource(theme, resid, first)
        activityCBLs.map {
            it.onApplyThemeResource(
                UniActivityParams(pageRoute),
                theme,
                resid,
                first
            )
        }
    }

    override fun onCreateView(
        parent: View?,
        name: String,
        context: Context,
        attrs: AttributeSet
    ): View? {
        // The inflater calls this factory once per inflated tag, so the hooks run per view, not
        // per layout. Pre hooks get no view.
        val activityCBLs = UniActivityCallbackUtil.getActivityCBLs(pageRoute)
        activityCBLs.map {
            it.onPreCreateView(
                UniActivityParams(pageRoute),
                parent,
                name,
                context,
                attrs
            )
        }
        // May be null when super does not build the view. In that case post hooks receive null in
        // params, and the inflater creates the view itself.
        val view = super.onCreateView(parent, name, context, attrs)
        activityCBLs.map {
            it.onCreateView(
                UniActivityParams(pageRoute, view),
                parent,
                name,
                context,
                attrs
            )
        }
        // The local view is returned as is, so hooks cannot substitute a different view through
        // this path.
        return view
    }

    override fun onTitleChanged(title: CharSequence, color: Int) {
        val activityCBLs = UniActivityCallbackUtil.getActivityCBLs(pageRoute)
        activityCBLs.map { it.onPreTitleChanged(UniActivityParams(pageRoute), title, color) }
        super.onTitleChanged(title, color)
        activityCBLs.map { it.onTitleChanged(UniActivityParams(pageRoute), title, color) }
    }

    /**
     * childActivity and title go to both passes unchanged.
     */
    override fun onChildTitleChanged(
        childActivity: Activity,
        title: CharSequence
    ) {
        val activityCBLs = UniActivityCallbackUtil.getActivityCBLs(pageRoute)
        activityCBLs.map {
            it.onPreChildTitleChanged(
                UniActivityParams(pageRoute),
                childActivity,
                title
            )
        }
        super.onChildTitleChanged(childActivity, title)
        activityCBLs.map {
            it.onChildTitleChanged(
                UniActivityParams(pageRoute),
                childActivity,
                title
            )
        }
    }

    /**
     * Pre hooks cannot cancel the back action. super runs regardless and may pop a fragment or
     * finish the activity before the post hooks run.
     */
    override fun onBackPressed() {
        val activityCBLs = UniActivityCallbackUtil.getActivityCBLs(pageRoute)
        activityCBLs.map { it.onPreBackPressed(UniActivityParams(pageRoute)) }
        super.onBackPressed()
        activityCBLs.map { it.onBackPressed(UniActivityParams(pageRoute)) }
    }

    override fun onContextMenuClosed(menu: Menu) {
        val activityCBLs = UniActivityCallbackUtil.getActivityCBLs(pageRoute)
        activityCBLs.map { it.onPreContextMenuClosed(UniActivityParams(pageRoute), menu) }
        super.onContextMenuClosed(menu)
        activityCBLs.map { it.onContextMenuClosed(UniActivityParams(pageRoute), menu) }
    }

    /**
     * menuInfo may be null. The same ContextMenu object reaches both passes, so items a pre hook
     * adds are present when super runs.
     */
    override fun onCreateContextMenu(
        menu: ContextMenu,
        v: View,
        menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        val activityCBLs = UniActivityCallbackUtil.getActivityCBLs(pageRoute)
        activityCBLs.map {
            it.onPreCreateContextMenu(
                UniActivityParams(pageRoute),
                menu,
                v,
                menuInfo
            )
        }
        super.onCreateContextMenu(menu, v, menuInfo)
        activityCBLs.map {
            it.onCreateContextMenu(
                UniActivityParams(pageRoute),
                menu,
                v,
                menuInfo
            )
        }
    }

    /**
     * Post hooks run after super has handled the closed options menu, and they receive the same
     * Menu instance.
     */
    override fun onOptionsMenuClosed(menu: Menu) {
        val activityCBLs = UniActivityCallbackUtil.getActivityCBLs(pageRoute)
        activityCBLs.map { it.onPreOptionsMenuClosed(UniActivityParams(pageRoute), menu) }
        super.onOptionsMenuClosed(menu)
        activityCBLs.map { it.onOptionsMenuClosed(UniActivityParams(pageRoute), menu) }
    }

    /**
     * The builder is mutable and shared. Intents a pre hook adds are present for super, and post
     * hooks see whatever super added.
     */
    override fun onPrepareNavigateUpTaskStack(builder: TaskStackBuilder) {
        val activityCBLs = UniActivityCallbackUtil.getActivityCBLs(pageRoute)
        activityCBLs.map {
            it.onPrePrepareNavigateUpTaskStack(
                UniActivityParams(pageRoute),
                builder
            )
        }
        super.onPrepareNavigateUpTaskStack(builder)
        activityCBLs.map { it.onPrepareNavigateUpTaskStack(UniActivityParams(pageRoute), builder) }
    }


    /**
     * The Bundle is filled in place, so keys written by pre hooks are visible to super and post
     * hooks, and super may overwrite them.
     */
    override fun onProvideAssistData(data: Bundle) {
        val activityCBLs = UniActivityCallbackUtil.getActivityCBLs(pageRoute)
        activityCBLs.map { it.onPreProvideAssistData(UniActivityParams(pageRoute), data) }
        super.onProvideAssistData(data)
        activityCBLs.map { it.onProvideAssistData(UniActivityParams(pageRoute), data) }
    }

    /**
     * outContent is an out-parameter shared by all three steps. The last writer of a field decides
     * its value.
     */
    override fun onProvideAssistContent(outContent: AssistContent) {
        val activityCBLs = UniActivityCallbackUtil.getActivityCBLs(pageRoute)
        activityCBLs.map { it.onPreProvideAssistContent(UniActivityParams(pageRoute), outContent) }
        super.onProvideAssistContent(outContent)
        activityCBLs.map { it.onProvideAssistContent(UniActivityParams(pageRoute), outContent) }
    }

    /**
     * Goes to the component list. It runs only for configuration changes the activity handles
     * itself, not for ones that recreate it.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        val componentCBLs = UniActivityCallbackUtil.getComponentCBLs(pageRoute)
        componentCBLs.map { it.onPreConfigurationChanged(UniActivityParams(pageRoute), newConfig) }
        super.onConfigurationChanged(newConfig)
        componentCBLs.map { it.onConfigurationChanged(UniActivityParams(pageRoute), newConfig) }
    }

    override fun onLowMemory() {
        val componentCBLs = UniActivityCallbackUtil.getComponentCBLs(pageRoute)
        componentCBLs.map { it.onPreLowMemory(UniActivityParams(pageRoute)) }
        super.onLowMemory()
        componentCBLs.map { it.onLowMemory(UniActivityParams(pageRoute)) }
    }

    /**
     * level is a ComponentCallbacks2 trim constant, passed unchanged to both passes.
     */
    override fun onTrimMemory(level: Int) {
        val componentCBLs = UniActivityCallbackUtil.getComponentCBLs(pageRoute)
        componentCBLs.map { it.onPreTrimMemory(UniActivityParams(pageRoute), level) }
        super.onTrimMemory(level)
        componentCBLs.map { it.onTrimMemory(UniActivityParams(pageRoute), level) }
    }

    /**
     * Window events go to the window list, which is separate from the activity list used above.
     */
    override fun onDetachedFromWindow() {
        val windowCBLs = UniActivityCallbackUtil.getWindowCBLs(pageRoute)
        windowCBLs.map { it.onPreDetachedFromWindow(UniActivityParams(pageRoute)) }
        super.onDetachedFromWindow()
        windowCBLs.map { it.onDetachedFromWindow(UniActivityParams(pageRoute)) }
    }

    /**
     * The framework calls this after the content view is replaced, for example by setContentView.
     */
    override fun onContentChanged() {
        val windowCBLs = UniActivityCallbackUtil.getWindowCBLs(pageRoute)
        windowCBLs.map { it.onPreContentChanged(UniActivityParams(pageRoute)) }
        super.onContentChanged()
        windowCBLs.map { it.onContentChanged(UniActivityParams(pageRoute)) }
    }

    /**
     * The same LayoutParams object reaches both passes, so a pre hook's edits are what super sees.
     */
    override fun onWindowAttributesChanged(params: WindowManager.LayoutParams) {
        val windowCBLs = UniActivityCallbackUtil.getWindowCBLs(pageRoute)
        windowCBLs.map { it.onPreWindowAttributesChanged(UniActivityParams(pageRoute), params) }
        super.onWindowAttributesChanged(params)
        windowCBLs.map { it.onWindowAttributesChanged(UniActivityParams(pageRoute), params) }
    }

    /**
     * hasFocus is true when the window gains focus and false when it loses it. Both passes get the
     * same value.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        val windowCBLs = UniActivityCallbackUtil.getWindowCBLs(pageRoute)
        windowCBLs.map { it.onPreWindowFocusChanged(UniActivityParams(pageRoute), hasFocus) }
        super.onWindowFocusChanged(hasFocus)
        windowCBLs.map { it.onWindowFocusChanged(UniActivityParams(pageRoute), hasFocus) }
    }

    override fun onAttachedToWindow() {
        val windowCBLs = UniActivityCallbackUtil.getWindowCBLs(pageRoute)
        windowCBLs.map { it.onPreAttachedToWindow(UniActivityParams(pageRoute)) }
        super.onAttachedToWindow()
        windowCBLs.map { it.onAttachedToWindow(UniActivityParams(pageRoute)) }
    }

    /**
     * featureId identifies the closed panel and passes through unchanged.
     */
    override fun onPanelClosed(featureId: Int, menu: Menu) {
        val windowCBLs = UniActivityCallbackUtil.getWindowCBLs(pageRoute)
        windowCBLs.map { it.onPrePanelClosed(UniActivityParams(pageRoute), featureId, menu) }
        super.onPanelClosed(featureId, menu)
        windowCBLs.map { it.onPanelClosed(UniActivityParams(pageRoute), featureId, menu) }
    }

    override fun onSearchRequested(): Boolean {
        val windowCBLs = UniActivityCallbackUtil.getWindowCBLs(pageRoute)
        windowCBLs.map { it.onPreSearchRequested(UniActivityParams(pageRoute)) }
        // true means a search was started. Only post hooks see it, through params.
        val onSearchRequested = super.onSearchRequested()
        windowCBLs.map {
            it.onSearchRequested(
                UniActivityParams(
                    pageRoute,
                    onSearchRequested
                )
            )
        }
        return onSearchRequested
    }

    /**
     * This one-argument overload has its own pair of hook calls, separate from the typed overload
     * below. A hook must handle both to see every request.
     */
    override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? {
        val windowCBLs = UniActivityCallbackUtil.getWindowCBLs(pageRoute)
        windowCBLs.map { it.onPreWindowStartingActionMode(UniActivityParams(pageRoute), callback) }
        val mode = super.onWindowStartingActionMode(callback)
        // mode may be null when super starts no action mode. Post hooks get it through params, and
        // the same reference is returned.
        windowCBLs.map { it.onWindowStartingActionMode(UniActivityParams(pageRoute, mode), callback) }
        return mode
    }

    /**
     * type is one of the ActionMode type constants, passed through to both passes.
     */
    override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? {
        val windowCBLs = UniActivityCallbackUtil.getWindowCBLs(pageRoute)
        windowCBLs.map { it.onPreWindowStartingActionMode(UniActivityParams(pageRoute), callback, type) }
        val mode = super.onWindowStartingActionMode(callback, type)
        windowCBLs.map { it.onWindowStartingActionMode(UniActivityParams(pageRoute, mode), callback, type) }
        return mode
    }

    /**
     * mode is nullable here, matching the signature, and both passes get the same reference.
     */
    override fun onActionModeStarted(mode: ActionMode?) {
        val windowCBLs = UniActivityCallbackUtil.getWindowCBLs(pageRoute)
        windowCBLs.map { it.onPreActionModeStarted(UniActivityParams(pageRoute), mode) }
        super.onActionModeStarted(mode)
        windowCBLs.map { it.onActionModeStarted(UniActivityParams(pageRoute), mode) }
    }

    override fun onActionModeFinished(mode: ActionMode?) {
        val windowCBLs = UniActivityCallbackUtil.getWindowCBLs(pageRoute)
        windowCBLs.map { it.onPreActionModeFinished(UniActivityParams(pageRoute), mode) }
        super.onActionModeFinished(mode)
        windowCBLs.map { it.onActionModeFinished(UniActivityParams(pageRoute), mode) }
    }

    /**
     * data may be null. When it is not, shortcut groups added by pre hooks are in the list super
     * receives, and post hooks see the final list.
     */
    override fun onProvideKeyboardShortcuts(
        data: MutableList<KeyboardShortcutGroup>?,
        menu: Menu?,
        deviceId: Int
    ) {
        val windowCBLs = UniActivityCallbackUtil.getWindowCBLs(pageRoute)
        windowCBLs.map {
            it.onPreProvideKeyboardShortcuts(
                UniActivityParams(pageRoute),
                data,
                menu,
                deviceId
            )
        }
        super.onProvideKeyboardShortcuts(data, menu, deviceId)
        windowCBLs.map {
            it.onProvideKeyboardShortcuts(
                UniActivityParams(pageRoute),
                data,
                menu,
                deviceId
            )
        }
    }

    /**
     * hasCapture is passed unchanged to both passes.
     */
    override fun onPointerCaptureChanged(hasCapture: Boolean) {
        val windowCBLs = UniActivityCallbackUtil.getWindowCBLs(pageRoute)
        windowCBLs.map { it.onPrePointerCaptureChanged(UniActivityParams(pageRoute), hasCapture) }
        super.onPointerCaptureChanged(hasCapture)
        windowCBLs.map { it.onPointerCaptureChanged(UniActivityParams(pageRoute), hasCapture) }
    }

    /**
     * Key callbacks go to the key-event list. The Boolean from super means handled and is what the
     * framework acts on, regardless of what hooks do with params.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        val keyEventCBLs = UniActivityCallbackUtil.getKeyEventCBLs(pageRoute)
        keyEventCBLs.map { it.onPreKeyUp(UniActivityParams(pageRoute), keyCode, event) }
        val onKeyUp = super.onKeyUp(keyCode, event)
        keyEventCBLs.map { it.onKeyUp(UniActivityParams(pageRoute, onKeyUp), keyCode, event) }
        return onKeyUp
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val keyEventCBLs = UniActivityCallbackUtil.getKeyEventCBLs(pageRoute)
        keyEventCBLs.map { it.onPreKeyDown(UniActivityParams(pageRoute), keyCode, event) }
        val onKeyDown = super.onKeyDown(keyCode, event)
        keyEventCBLs.map { it.onKeyDown(UniActivityParams(pageRoute, onKeyDown), keyCode, event) }
        return onKeyDown
    }

    /**
     * Post hooks receive super's handled flag through params, and that same flag is returned.
     */
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        val keyEventCBLs = UniActivityCallbackUtil.getKeyEventCBLs(pageRoute)
        keyEventCBLs.map { it.onPreKeyLongPress(UniActivityParams(pageRoute), keyCode, event) }
        val onKeyLongPress = super.onKeyLongPress(keyCode, event)
        keyEventCBLs.map {
            it.onKeyLongPress(
                UniActivityParams(
                    pageRoute,
                    onKeyLongPress
                ), keyCode, event
            )
        }
        return onKeyLongPress
    }

    /**
     * Goes to the window list, not the key-event list. super.dispatchKeyEvent may call onKeyDown
     * or onKeyUp above when the view hierarchy does not consume the event. In that case one key
     * press runs in this order: dispatchPreKeyEvent, then onPreKeyDown, then onKeyDown, then
     * dispatchKeyEvent.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        val windowCBLs = UniActivityCallbackUtil.getWindowCBLs(pageRoute)
        windowCBLs.map { it.dispatchPreKeyEvent(UniActivityParams(pageRoute), event) }
        val dispatchKeyEvent = super.dispatchKeyEvent(event)
        windowCBLs.map { it.dispatchKeyEvent(UniActivityParams(pageRoute, dispatchKeyEvent), event) }
        return dispatchKeyEvent
    }

    /**
     * repeatCount is passed unchanged next to keyCode. Post hooks also get super's handled flag
     * through params.
     */
    override fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent?): Boolean {
        val keyEventCBLs = UniActivityCallbackUtil.getKeyEventCBLs(pageRoute)
        keyEventCBLs.map { it.onPreKeyMultiple(UniActivityParams(pageRoute), keyCode, repeatCount, event) }
        val onKeyMultiple = super.onKeyMultiple(keyCode, repeatCount, event)
        keyEventCBLs.map {
            it.onKeyMultiple(
                UniActivityParams(pageRoute, onKeyMultiple), keyCode, repeatCount, event
            )
        }
        return onKeyMultiple
    }
}
