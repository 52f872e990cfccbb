/*
 * Checks that an OkHttp builder passed through CronetHelper.supportCronet still makes a plain HTTP
 * request when Robolectric has no Cronet provider. A local JDK HttpServer answers /hello with
 * status 201 and a body that echoes the X-Test header. Seeing both the status and "hi there" shows
 * the request reached the server and the response came back intact.
 */
package io.dcloud.uniapp.common.network

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CronetHelperTest {

    @Test
    fun clientWithCronetSupportStillFetchesWhereNoCronetProviderIsInstalled() {
        // Port 0 lets the OS choose a free port, which the request url reads back from
        // server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/hello") { exchange ->
            val bytes = "hi ${exchange.requestHeaders.getFirst("X-Test")}".toByteArray()
            exchange.sendResponseHeaders(201, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            CronetHelper.setContext(RuntimeEnvironment.getApplication())
            val builder = OkHttpClient.Builder()
            CronetHelper.supportCronet(builder)
            val request = Request.Builder().url("http://127.0.0.1:${server.address.port}/hello").header("X-Test", "there").build()
            builder.build().newCall(request).execute().use { response ->
                assertEquals(201, response.code)
                assertEquals("hi there", response.body!!.string())
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }
}
