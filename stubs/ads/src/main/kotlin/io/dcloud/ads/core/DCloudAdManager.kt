// Stand-in for the ad SDK's entry point (the SDK is not rebuilt): init only keeps the ids it is given.
package io.dcloud.ads.core

import android.content.Context

object DCloudAdManager {
    var config: InitConfig? = null
        private set

    fun init(context: Context, config: InitConfig) {
        this.config = config
    }

    class InitConfig {
        var appId: String = ""
            private set
        var adId: String = ""
            private set

        fun setAppId(appId: String): InitConfig = apply { this.appId = appId }

        fun setAdId(adId: String): InitConfig = apply { this.adId = adId }
    }
}
