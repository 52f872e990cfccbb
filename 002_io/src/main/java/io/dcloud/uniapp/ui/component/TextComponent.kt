/*
 * Draws text through a UniTextView that receives its precomputed Layout as extra data, and handles
 * the selectable and fontFamily properties itself. When a requested font family has no typeface
 * yet for this page, the component registers one local broadcast receiver for
 * "type_face_available". When a broadcast names the family currently wanted, the component marks
 * its data dirty and redraws. The receiver is unregistered in destroy.
 */
package io.dcloud.uniapp.ui.component

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.Layout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.view.text.UniTextView
import io.dcloud.uniapp.util.TypeFaceUtil

open class TextComponent(
    proxy: PageProxy, componentData: IComponentData
) : BasicComponent<UniTextView>(proxy, componentData) {
    /**
     * At most one receiver is registered per component, and later calls only update mFontFamily.
     * For example, if "A" is requested and then "B" before A loads, a later broadcast for "A" is
     * ignored.
     */
    private fun registerTypefaceObserver(fontFamily: String?) {
        this.mFontFamily = fontFamily;
        if (this.mTypefaceObserver != null)  {
            return;
        }
        this.mTypefaceObserver = object: BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Broadcasts that have no fontFamily extra are dropped.
                val fontFamily = intent.getStringExtra("fontFamily") ?: return
                if (this@TextComponent.mFontFamily != fontFamily) {
                    return
                }
                this@TextComponent.componentData.markDirty()
                this@TextComponent.hostView?.invalidate()
            }
        }
        LocalBroadcastManager.getInstance(proxy.context).registerReceiver(this.mTypefaceObserver!!, IntentFilter("type_face_available"))
    }

    override fun initComponentView(context: Context): UniTextView {
        return UniTextView(context)
    }

    /**
     * A Layout that was stored in componentData before the view existed is applied right after the
     * view is created.
     */
    override fun createComponentHostView() {
        super.createComponentHostView()
        this.componentData.extraData?.let {
            updateExtra(it)
        }
    }

    override fun updateExtra(extra: Any) {
        super.updateExtra(extra)
        this.hostView?.let {
            // Extras that are not a Layout are left to the base class. A Layout equal to the
            // current one skips the redraw.
            if (extra is Layout) {
                if (extra == it.textLayout) {
                    return
                }
                it.textLayout = extra
                it.invalidate()
            }
        }
    }

    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        if (key == "selectable") {
            // toBoolean is true only for "true", ignoring case. Any other value, including null
            // (which becomes "null"), disables copying.
            val enable = value.toString().toBoolean()
            hostView?.enableLongClickCopy(enable)
            return true
        }
        if (key == "fontFamily") {
            // No observer is needed when the typeface already exists. The key is reported as
            // handled in every case, even when the lookup throws, so the base class never sees
            // fontFamily.
            try {
                if (TypeFaceUtil.getTypeface(value.toString(), pageId = proxy.pageId) == null) {
                    registerTypefaceObserver(value.toString())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return true
        }
        return super.setAttrProperty(key, value)
    }

    override fun setStyleProperty(key: String?, value: Any?): Boolean {
        // Same handling as the fontFamily attribute, applied when the family comes from style.
        if (key == "fontFamily") {
            try {
                if (TypeFaceUtil.getTypeface(value.toString(), pageId = proxy.pageId) == null) {
                    registerTypefaceObserver(value.toString())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return true
        }
        return super.setStyleProperty(key, value)
    }

    override fun destroy() {
        super.destroy()
        this.mTypefaceObserver?.let {
            LocalBroadcastManager.getInstance(this.proxy.context).unregisterReceiver(it)
        }
    }

    /**
     * Stays null until a font family is requested that has no typeface yet. After it is set, it is
     * never replaced.
     */
    private var mTypefaceObserver: BroadcastReceiver? = null
    private var mFontFamily: String? = null
}
