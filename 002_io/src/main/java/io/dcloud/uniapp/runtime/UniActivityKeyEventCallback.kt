package io.dcloud.uniapp.runtime

import android.view.KeyEvent
import io.dcloud.uts.IUniActivityCallback

/**
 * Key callbacks of the page activity; every hook is a no-op. The post hooks get the activity's
 * own result in params; they cannot change it.
 */
open class UniActivityKeyEventCallback : IUniActivityCallback {
    open fun onPreKeyUp(params: UniActivityParams, keyCode: Int, event: KeyEvent?) {}
    open fun onKeyUp(params: UniActivityParams, keyCode: Int, event: KeyEvent?) {}
    open fun onPreKeyDown(params: UniActivityParams, keyCode: Int, event: KeyEvent?) {}
    open fun onKeyDown(params: UniActivityParams, keyCode: Int, event: KeyEvent?) {}
    open fun onPreKeyLongPress(params: UniActivityParams, keyCode: Int, event: KeyEvent?) {}
    open fun onKeyLongPress(params: UniActivityParams, keyCode: Int, event: KeyEvent?) {}
    open fun onPreKeyMultiple(params: UniActivityParams, keyCode: Int, repeatCount: Int, event: KeyEvent?) {}
    open fun onKeyMultiple(params: UniActivityParams, keyCode: Int, repeatCount: Int, event: KeyEvent?) {}
}
