/*
 * Builds a Fresco pipeline config builder whose network fetches go through OkHttp. That client
 * uses 30-second timeouts, speaks HTTP/1.1 only, and shares cookies with the WebView
 * CookieManager. The caller receives the builder and can configure it further before building.
 */
package io.dcloud.transition

import android.content.Context
import android.webkit.CookieManager
import com.facebook.imagepipeline.backends.okhttp3.OkHttpNetworkFetcher
import com.facebook.imagepipeline.core.ImagePipelineConfig
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Protocol

object ImageConfigFactory {

    fun createImageConfig(context: Context): ImagePipelineConfig.Builder {
        val okClient = OkHttpClient.Builder()
            .connectTimeout(30000, TimeUnit.MILLISECONDS)
            .readTimeout(30000, TimeUnit.MILLISECONDS)
            .writeTimeout(30000, TimeUnit.MILLISECONDS)
            .callTimeout(30000, TimeUnit.MILLISECONDS)
            .protocols(listOf(Protocol.HTTP_1_1))
            .cookieJar(WebViewCookieJar())
            .build()
        return ImagePipelineConfig.newBuilder(context).setNetworkFetcher(OkHttpNetworkFetcher(okClient))
    }

    private class WebViewCookieJar : CookieJar {
        private val cookieManager = CookieManager.getInstance()
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            cookies.forEach {
                // Each cookie is stored under the full request URL in Set-Cookie form.
                cookieManager.setCookie(url.toString(), it.toString())
            }
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val cookies = mutableListOf<Cookie>()
            // CookieManager returns a string like "a=1; b=2", or null. Splitting on "; " and
            // parsing each part against the URL yields the cookies a and b. Parts that
            // Cookie.parse rejects are dropped, and a null string gives an empty list.
            cookieManager.getCookie(url.toString())?.split("; ")
                ?.mapNotNull { Cookie.parse(url, it) }
                ?.forEach { cookies.add(it) }
            return cookies
        }
    }
}
