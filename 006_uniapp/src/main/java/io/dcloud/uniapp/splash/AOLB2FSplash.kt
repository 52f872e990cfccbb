package io.dcloud.uniapp.splash

import android.app.Activity
import io.dcloud.uniapp.appframe.IUniNativeApp

/**
 * The splash ad for the way back to the front: AOLFeature loads it when the app goes to the
 * background and shows it on resume. The app is already running, so it holds no routing and no
 * launch activity; an ad that has not loaded by then is not shown.
 */
class AOLB2FSplash(context: Activity, app: IUniNativeApp) : AOLSplashView(context, app) {

    override val isB2f: Boolean = true
    private var loaded = false

    override fun doWaiting() {
    }

    override fun stopWaitingSplash() {
    }

    override fun onSplashAdLoad() {
        loaded = true
    }

    override fun show() {
        if (loaded) super.show()
    }
}
