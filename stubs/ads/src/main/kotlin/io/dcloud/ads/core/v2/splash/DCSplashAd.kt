// Stand-in for the ad SDK's splash ad (the SDK is not rebuilt): it has no ad to show, so every load
// answers on the main thread the way an ad service with no fill does, through onError.
package io.dcloud.ads.core.v2.splash

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.dcloud.ads.core.entry.SplashConfig
import io.dcloud.openapi.core.util.MainHandlerUtil
import org.json.JSONArray

interface DCSplashAdLoadListener {
    fun onError(i: Int, s: String?, jsonArray: JSONArray?)
    fun onSplashAdLoad()
}

interface DCSplashAdListener {
    fun redBag(view: View?, layoutParams: FrameLayout.LayoutParams?)
    fun onShow()
    fun onClick()
    fun onVideoPlayEnd()
    fun onSkip()
    fun onClose()
    fun onShowError(i: Int, s: String?)
}

class DCSplashAd(val activity: Activity) {
    private var listener: DCSplashAdListener? = null

    fun load(config: SplashConfig, loadListener: DCSplashAdLoadListener) {
        MainHandlerUtil.getMainHandler().post { loadListener.onError(NO_AD, "no ad to show", null) }
    }

    fun setSplashAdListener(listener: DCSplashAdListener) {
        this.listener = listener
    }

    fun show(container: ViewGroup) {
        listener?.onShowError(NO_AD, "no ad to show")
    }

    companion object {
        const val NO_AD = -5005
    }
}
