/*
 * Holds one lazily built Cronet engine with HTTP/2, QUIC, Brotli and a 10 MiB disk cache in the
 * app cache directory. On API 23 or newer, setContext must be called before engine is first read;
 * below 23 engine is null and no context is needed.
 */
package io.dcloud.uniapp.common.network

import android.content.Context
import android.os.Build
import okhttp3.OkHttpClient
import org.chromium.net.CronetEngine

object CronetHelper {
    @Volatile
    private var appContext: Context? = null

    private val cronetEngine: CronetEngine? by lazy {
        if (Build.VERSION.SDK_INT < 23) {
            null
        } else {
            // If the context is missing this throws and the lazy stays uninitialized, so a later
            // read after setContext can still build the engine.
            val context = checkNotNull(appContext) { "CronetHelper.setContext(context) must be called first" }
            CronetEngine.Builder(context)
                .enableHttp2(true)
                .enableQuic(true)
                .enableBrotli(true)
                .setStoragePath(context.cacheDir.absolutePath)
                .enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISK, 10L * 1024 * 1024)
                .build()
        }
    }

    internal val engine: CronetEngine?
        get() = cronetEngine

    fun setContext(context: Context) {
        appContext = context.applicationContext
    }

    fun isSupported(): Boolean = Build.VERSION.SDK_INT >= 23

    fun supportCronet(builder: OkHttpClient.Builder) {
        builder.supportCronet()
    }
}
