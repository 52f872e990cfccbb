/*
 * Declares what an app object exposes beyond UniNativeApp: its DOM and page managers, Android
 * application context, configuration, resources, key and app event helpers, scheme and fonts, plus
 * lifecycle hooks. addAppEventListener returns a UniCallbackWrapper, which the caller keeps and
 * later passes to the remove methods to unregister.
 */
package io.dcloud.uniapp.appframe

import android.app.Application
import android.graphics.Typeface
import io.dcloud.transition.AppEventHelper
import io.dcloud.animation.EventManager
import io.dcloud.uniapp.interfaces.IDomManager
import io.dcloud.uniapp.runtime.UniAppEvent
import io.dcloud.uniapp.runtime.UniNativeApp
import io.dcloud.uts.UniCallbackWrapper

interface IUniNativeApp: UniNativeApp {
    val domManager: IDomManager
    override val pageManager: IUniNativePageManager

    val context: Application
    val appConfig: AppConfig
    val appResource: UniAppResource
    val keyEventHelper: EventManager
    val appEventHelper: AppEventHelper
    val appScheme: String?
    val fonts: Map<String, Typeface?>

    fun restartApp()
    fun onBackPressed(): Boolean
    fun onShow()
    fun onHide()
    fun onClosed()

    fun addAppEventListener(
        event: String,
        function: Function1<*, *>
    ): UniCallbackWrapper
    fun removeKeyEventListener(keyEvent: String, keyEventCallbackWrapper: UniCallbackWrapper)
    fun removeEventListener(callbackWrapper: UniCallbackWrapper)
    fun removeKeyEventListener(keyEventCallbackWrapper: UniCallbackWrapper)

    companion object {
        const val APP_RUNNING_MODE = 1
    }
}
