/*
 * Shows a uni-app page inside a PageDialog attached to an activity, and dismisses it again,
 * sending onShow and onUnload page events. showDialogOnUI queues showDialog on the UI queue. If
 * the owning native page has no activity yet, showDialog waits for that page's onShow event and
 * then retries. hideDialog sends onUnload, decides whether to animate, then queues the dismissal.
 * The four window-styling overrides ignore their Window argument and target the dialog's window
 * instead.
 */
package io.dcloud.transition

import android.content.Context
import android.content.DialogInterface
import android.view.Window
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.IUniNativeApp
import io.dcloud.uniapp.appframe.IUniNativePage
import io.dcloud.uniapp.appframe.UniAppFramePage
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.appframe.activity.UniPageActivity
import io.dcloud.uniapp.appframe.ui.PageFrameView
import io.dcloud.uniapp.runtime.UniNativePage
import io.dcloud.uniapp.util.EventDataHelper
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.Map
import io.dcloud.uts.UniCallbackWrapper

/**
 * style and pageExtras are cast to nullable-value maps for the superclass. page, when it is an
 * IUniNativePage, supplies the activity the dialog attaches to.
 */
class DialogPage(app: IUniNativeApp, pageUrl: String, pageId: String, style: Map<String, Any>, page: UniNativePage?, options: Map<String, Any>?, pageExtras: Map<String, Any>? = null) : UniAppFramePage(app, pageUrl, pageId, style as Map<String, Any?>, pageExtras as Map<String, Any?>?) {

    private val nativePage: UniNativePage? = page
    private val pageType2 = "dialog"
    /**
     * Set by showDialog and cleared by dismissDialog. While it is null, the styling overrides pass
     * a null window to the superclass.
     */
    private var dialog: PageDialog? = null
    /**
     * Handle of the onShow listener that showDialog registers on the native page while it waits
     * for an activity. It is removed when the listener fires or in destroy.
     */
    private var unloadListener: UniCallbackWrapper? = null

    private fun unloadListenerOf(): UniCallbackWrapper? {
        return unloadListener
    }
    /**
     * A new value reapplies the navigation colour to the dialog's window; assigning the same value
     * does nothing.
     */
    private var displayMode: Int = 0
        set(value) {
            if (field != value) {
                field = value
                val dialogWindow = dialog?.window
                applyWindowNavigationColor(dialogWindow)
            }
        }

    var statusBarColorValue: Int
        get() = displayMode
        set(color) {
            // Writes go through the displayMode setter, so its change check and window update
            // apply.
            this.displayMode = color
        }

    override val type: String get() {
        return pageType2
    }

    fun showDialogOnUI(show: Map<String, Any>?, callback: Function0<Unit>?) {
        // Android dialogs must be created and shown on the UI thread, so showDialog is queued
        // rather than called directly.
        UniSDKEngine.getQueueManager().runOnUIQueue {
            showDialog(this, show, callback)
        }
    }

    override fun destroy() {
        super.destroy()
        // Drops a still-pending onShow listener so it cannot show the dialog after this page is
        // destroyed.
        this.unloadListenerOf()?.let {
            if (nativePage is IUniNativePage) {
                nativePage.removeEventListener(it)
            }
        }
        this.unloadListener = null
    }

    private fun getDialog(): PageDialog? {
        return this.dialog
    }

    /**
     * Called when the dialog is cancelled; reports it to the app as an onBackButton key event.
     */
    private fun dispatchBackButton(dialogWrapper: DialogInterface?) {
        // note 处理原生的返回键事件
        val event = EventDataHelper.getKeyEventData("onBackButton", 4)
        this.app.keyEventHelper.dispatchEvent("onBackButton", event)
    }

    private fun setUnloadListener(listener: UniCallbackWrapper?) {
        this.unloadListener = listener
    }

    fun hideDialog(show: Map<String, Any>?, callback: Function0<Unit>?) {
        val unloadEvent = EventDataHelper.getPageEventData("onUnload")
        this.dispatchPageEvent(unloadEvent.type, unloadEvent)
        // Animates only when the owning native page's activity is the current page's activity;
        // with no native page it always animates. For example, with another page pushed above the
        // owner, isAnimation is false.
        var isAnimation = true
        if (nativePage != null) {
            val activity = this.app.pageManager.currentPage()?.androidActivity
            isAnimation = activity == this.nativePage.androidActivity
        }
        UniSDKEngine.getQueueManager().runOnUIQueue {
            dismissDialog(this, show, callback, isAnimation)
        }
    }

    fun getNativePage(): UniNativePage? {
        return nativePage
    }

    private fun showDialog(dialogPage: DialogPage, show: Map<String, Any>?, callback: Function0<Unit>?) {
        // Dismisses any dialog left from an earlier show before building a new one.
        dialogPage.dialog?.dismiss()
        var context: Context = this.app.context
        val thisNativePage = this.nativePage
        var isTopPage = true
        if (thisNativePage is IUniNativePage) {
            this.pageActivity = thisNativePage.androidActivity as UniPageActivity?
            if (this.pageActivity == null) {
                // No activity yet: wait for the native page's onShow, remove this one-shot
                // listener, then queue the show again. Nothing is shown on this call.
                this.unloadListener = thisNativePage.addPageEventListener("onShow") {
                    this.unloadListenerOf()?.let {
                        (nativePage as IUniNativePage).removeEventListener(it)
                    }
                    this.setUnloadListener(null)
                    this.showDialogOnUI(show, callback)
                }
                return
            }
            // False when another page's activity is in front; passed to showPage.
            isTopPage = this.app.pageManager.currentPage()?.androidActivity == thisNativePage.androidActivity
        }
        // note 将dialog添加到应用的activity中
        if (this.pageActivity == null) {
            // Without a page activity, fall back to the top activity of a UniAppInstance. The
            // context stays the app context if there is none.
            val activity = this.app.let {
                if (it is UniAppInstance) {
                    it.activityManager
                } else {
                    null
                }
            }?.getTopActivity()
            if (activity != null) {
                // If the top activity is not a UniPageActivity, pageActivity stays null and the
                // block below builds no dialog.
                this.pageActivity = activity as? UniPageActivity
                context = activity
            }
        } else {
            context = this.pageActivity!!
        }
        this.pageActivity?.registerActivityUnexpectedListener(object : UniPageActivity.OnActivityUnexpectedListener {
            override fun onActivityUnexpected() {
                this@DialogPage.dialog?.dismiss()
            }
        })
        // A dialog is built only when both containerView and pageActivity exist. Otherwise
        // showDialog returns without sending onShow or running the callback.
        this.containerView?.let {
            this.pageActivity?.let { pageActivity ->
                PageDialog(context, this, UniAppManager.currentApp.navigationBarColor).also { newDialog ->
                    this.dialog = newDialog
                    newDialog.setContentView(it)
                    newDialog.setOnCancelListener { dialogWrapper ->
                        this.dispatchBackButton(dialogWrapper)
                    }
                    // Returns the key event helper's dispatch result to the dialog.
                    newDialog.setOnBackPressedHandler {
                        // 处理原生的返回键事件
                        val event = EventDataHelper.getKeyEventData("onBackButton", 4)
                        return@setOnBackPressedHandler this.app.keyEventHelper.dispatchEvent("onBackButton", event)
                    }
                    if (hideStatusBar) {
                        newDialog.setStatusBarHidden(hideStatusBar)
                    }
                    if (hideBottomNavigationIndicator) {
                        newDialog.setNavigationIndicatorHidden(hideBottomNavigationIndicator)
                    }
                    // Status bar style is applied to the new window before showPage runs.
                    super.applyStatusBarStyle(newDialog.window)
                    newDialog.showPage(show, callback, isTopPage, this, nativePage as? IUniNativePage)
                    @Suppress("UNCHECKED_CAST")
                    this.startAnimationOption = show as Map<String, Any?>?
                    val showEvent = EventDataHelper.getPageEventData("onShow")
                    // onShow is sent right after showPage is called, and the container is then
                    // told that showing finished.
                    this.dispatchPageEvent(showEvent.type, showEvent)
                    (this.containerView as? PageFrameView?)?.onShowFinish()
                }
            }
        }
    }

    private fun dismissDialog(dialogPage: DialogPage, show: Map<String, Any>?, callback: Function0<Unit>?, isAnimation: Boolean) {
        val dialog = dialogPage.getDialog()
        // With no showing dialog, the callback still runs at once.
        if (dialog != null && dialog.isShowing) {
            dialog.dismissPage(show, dialogPage, callback, isAnimation)
        } else {
            callback?.invoke()
        }
        // Cleared in both branches, so later styling calls reach no window until the next show.
        this.dialog = null
    }

    /**
     * Only keys present in optionsMap change anything. Each value passes through
     * UniUtil.getBoolean with the current flag as fallback. Without a dialog, even the flags stay
     * unchanged.
     */
    override fun applyHideBarStyles(optionsMap: Map<String, Any?>) {
        val dialog = this.dialog
        if (dialog != null) {
            if (optionsMap.containsKey("hideStatusBar")) {
                this.hideStatusBar = UniUtil.getBoolean(optionsMap["hideStatusBar"], this.hideStatusBar)
                dialog.setStatusBarHidden(this.hideStatusBar)
            }
            if (optionsMap.containsKey("hideBottomNavigationIndicator")) {
                this.hideBottomNavigationIndicator =
                    UniUtil.getBoolean(optionsMap["hideBottomNavigationIndicator"], this.hideBottomNavigationIndicator)
                dialog.setNavigationIndicatorHidden(this.hideBottomNavigationIndicator)
            }
        }
    }

    /**
     * Each of these overrides discards the passed window and uses this.dialog's window, which is
     * null when no dialog exists.
     */
    override fun applyStatusBarStyle(window: Window?) {
        super.applyStatusBarStyle(this.dialog?.window)
    }

    override fun applyWindowNavigationColor(page: Window?) {
        super.applyWindowNavigationColor(this.dialog?.window)
    }

    override fun applyNavigationButtonColor(page: Window?, color: String?) {
        super.applyNavigationButtonColor(this.dialog?.window, color)
    }

    override fun setBottomNavigationStyle(page: Window?, color: String?, alpha: Int?) {
        super.setBottomNavigationStyle(this.dialog?.window, color, alpha)
    }
}
