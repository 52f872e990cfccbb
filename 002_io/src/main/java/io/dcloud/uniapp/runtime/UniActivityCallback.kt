/*
 * Each event comes as a pair of open hooks that take UniActivityParams first and then the matching
 * Android callback's arguments, so a subclass can act before the activity's handling, after it, or
 * at both stages. Since every body is empty, overriding one hook leaves the rest inert, and
 * calling super adds nothing.
 */
package io.dcloud.uniapp.runtime

import android.app.Activity
import android.app.TaskStackBuilder
import android.app.assist.AssistContent
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.util.AttributeSet
import android.view.ContextMenu
import android.view.Menu
import android.view.View
import androidx.fragment.app.Fragment
import io.dcloud.uts.IUniActivityCallback

/**
 * Activity event callbacks (results, menus, title, back press...) registered through
 * UTSAndroid.registerActivityCallback; every hook is a no-op, override the ones needed. Each hook
 * has an onPre twin that runs before the activity's own handling.
 */
open class UniActivityCallback : IUniActivityCallback {
    /**
     * intent is nullable here, so check it before reading its action or extras.
     */
    open fun onPreNewIntent(params: UniActivityParams, intent: Intent?) {}
    open fun onNewIntent(params: UniActivityParams, intent: Intent?) {}
    open fun onPreAttachFragment(params: UniActivityParams, fragment: Fragment) {}
    open fun onAttachFragment(params: UniActivityParams, fragment: Fragment) {}
    open fun onPreUserInteraction(params: UniActivityParams) {}
    open fun onUserInteraction(params: UniActivityParams) {}
    open fun onPreUserLeaveHint(params: UniActivityParams) {}
    open fun onUserLeaveHint(params: UniActivityParams) {}
    /**
     * Match requestCode against the code used when the activity was started before reading data,
     * which can be null.
     */
    open fun onPreActivityResult(params: UniActivityParams, requestCode: Int, resultCode: Int, data: Intent?) {}
    open fun onActivityResult(params: UniActivityParams, requestCode: Int, resultCode: Int, data: Intent?) {}
    /**
     * permissions comes as a MutableList rather than an Array; grantResults is aligned with it by
     * index, so grantResults[i] is the outcome for permissions[i].
     */
    open fun onPreRequestPermissionsResult(params: UniActivityParams, requestCode: Int, permissions: MutableList<String>, grantResults: IntArray) {}
    open fun onRequestPermissionsResult(params: UniActivityParams, requestCode: Int, permissions: MutableList<String>, grantResults: IntArray) {}
    /**
     * first tells whether the theme is being applied for the first time, as in Android's
     * onApplyThemeResource.
     */
    open fun onPreApplyThemeResource(params: UniActivityParams, theme: Resources.Theme, resid: Int, first: Boolean) {}
    open fun onApplyThemeResource(params: UniActivityParams, theme: Resources.Theme, resid: Int, first: Boolean) {}
    /**
     * Returns nothing, so unlike the activity's own onCreateView it cannot supply a view; parent
     * may be null.
     */
    open fun onPreCreateView(params: UniActivityParams, parent: View?, name: String, context: Context, attrs: AttributeSet) {}
    open fun onCreateView(params: UniActivityParams, parent: View?, name: String, context: Context, attrs: AttributeSet) {}
    open fun onPreTitleChanged(params: UniActivityParams, title: CharSequence, color: Int) {}
    open fun onTitleChanged(params: UniActivityParams, title: CharSequence, color: Int) {}
    open fun onPreChildTitleChanged(params: UniActivityParams, childActivity: Activity, title: CharSequence) {}
    open fun onChildTitleChanged(params: UniActivityParams, childActivity: Activity, title: CharSequence) {}
    /**
     * Both stages return nothing, so a hook cannot mark the back press as handled through its
     * return value.
     */
    open fun onPreBackPressed(params: UniActivityParams) {}
    open fun onBackPressed(params: UniActivityParams) {}
    open fun onPreContextMenuClosed(params: UniActivityParams, menu: Menu) {}
    open fun onContextMenuClosed(params: UniActivityParams, menu: Menu) {}
    /**
     * menuInfo may be null, as it is for views that give no extra context-menu information.
     */
    open fun onPreCreateContextMenu(params: UniActivityParams, menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {}
    open fun onCreateContextMenu(params: UniActivityParams, menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {}
    open fun onPreOptionsMenuClosed(params: UniActivityParams, menu: Menu) {}
    open fun onOptionsMenuClosed(params: UniActivityParams, menu: Menu) {}
    open fun onPrePrepareNavigateUpTaskStack(params: UniActivityParams, builder: TaskStackBuilder) {}
    open fun onPrepareNavigateUpTaskStack(params: UniActivityParams, builder: TaskStackBuilder) {}
    open fun onPreProvideAssistData(params: UniActivityParams, data: Bundle) {}
    open fun onProvideAssistData(params: UniActivityParams, data: Bundle) {}
    open fun onPreProvideAssistContent(params: UniActivityParams, outContent: AssistContent) {}
    open fun onProvideAssistContent(params: UniActivityParams, outContent: AssistContent) {}
}
