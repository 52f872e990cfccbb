package io.dcloud.animation

import android.webkit.CookieManager
import com.sun.net.httpserver.HttpServer
import java.net.CookieHandler
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebViewCookieManagerTest {

    @Test
    fun httpAndWebViewShareCookies() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            if (exchange.requestURI.path == "/login") exchange.responseHeaders.add("Set-Cookie", "sid=42")
            val bytes = (exchange.requestHeaders.getFirst("Cookie") ?: "none").toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        val old = CookieHandler.getDefault()
        try {
            CookieHandler.setDefault(WebViewCookieManager(null, null))
            val base = "http://127.0.0.1:${server.address.port}"
            val fetch = { path: String -> (URL(base + path).openConnection() as HttpURLConnection).inputStream.use { String(it.readBytes()) } }
            assertEquals("none", fetch("/login"))
            assertTrue(CookieManager.getInstance().getCookie(base + "/").contains("sid=42"))
            assertEquals("sid=42", fetch("/me"))
        } finally {
            CookieHandler.setDefault(old)
            server.stop(0)
        }
    }
}
