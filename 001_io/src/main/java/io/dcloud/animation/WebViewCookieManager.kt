/*
 * Bridges java.net cookie handling to the WebView's cookie manager, so HTTP clients that use this
 * handler share cookies with WebViews. put writes incoming Set-Cookie headers into the WebView
 * store and get reads them back as a Cookie header. No CookieStore is held here.
 */
package io.dcloud.animation

import android.webkit.CookieManager as WebCookieManager
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.CookieStore
import java.net.URI

class WebViewCookieManager(store: CookieStore?, cookiePolicy: CookiePolicy?) :
    CookieManager(
        null,
        cookiePolicy
    ) {

    val webCookieManager = WebCookieManager.getInstance()

    /**
     * Null arguments are ignored. Every value of a Set-Cookie or Set-Cookie2 header, matched
     * case-insensitively, is stored under the full URL, and flush then persists the store.
     */
    override fun put(url: URI?, headers: MutableMap<String, MutableList<String>>?) {
        if (url == null || headers == null) return
        val urlStr = url.toString()
        for (key in headers.keys) {
            if ((key.equals("Set-Cookie2", ignoreCase = true) || key.equals(
                    "Set-Cookie",
                    ignoreCase = true
                )) && headers[key] != null
            ) {
                for (version in headers[key]!!) {
                    webCookieManager.setCookie(urlStr, version)
                }
            }
        }
        webCookieManager.flush()
    }

    override fun get(
        uri: URI?,
        requestHeaders: Map<String, List<String>>?
    ): MutableMap<String, MutableList<String>> {
        // Null arguments throw, as the java.net.CookieManager contract requires.
        if (uri == null || requestHeaders == null) throw IllegalArgumentException("Argument is null")
        val url = uri.toString()
        val result = HashMap<String, MutableList<String>>()
        val cookie = webCookieManager.getCookie(url)
        // The WebView gives all matching cookies as one string, sent as a single Cookie value.
        // With no cookies the map is empty.
        if (cookie != null) result["Cookie"] = java.util.Arrays.asList(cookie)
        return result
    }


    /**
     * Cookies exist only in the WebView store, so any request for the store throws.
     */
    override fun getCookieStore(): CookieStore {
        throw UnsupportedOperationException();
    }
}
