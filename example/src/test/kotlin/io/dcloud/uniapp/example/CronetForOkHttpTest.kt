/*
 * Checks that an OkHttp client given Cronet support carries one interceptor, and that a request
 * through it still reads the body a local HTTP server sends. It also checks that the engine behind
 * the interceptor, which is built lazily, no longer fails for want of a context once the app has
 * started. The server is stopped in the finally block whatever the assertions do.
 */
package io.dcloud.uniapp.example

import com.sun.net.httpserver.HttpServer
import io.dcloud.uniapp.common.network.CronetHelper
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import java.net.InetSocketAddress

/** A plugin's OkHttp client with Cronet, from the example's start: the Application hands CronetHelper its context. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class CronetForOkHttpTest {
    @Test
    fun aClientWithCronetGoesThroughTheInterceptorToTheEngine() {
        startApp()
        // Port 0 lets the system pick a free port, and the request URL reads it back from
        // server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/hello") { exchange ->
            val bytes = "hello".toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val builder = OkHttpClient.Builder()
            CronetHelper.supportCronet(builder)
            val client = builder.build()
            // single() fails on no interceptor as well as on several, so this also pins the count
            // at exactly one.
            assertEquals("CronetInterceptor", client.interceptors.single().javaClass.simpleName)
            val request = Request.Builder().url("http://127.0.0.1:${server.address.port}/hello").build()
            client.newCall(request).execute().use { assertEquals("hello", it.body!!.string()) }
            // the engine the interceptor asks for: with the context set, only the host's missing Cronet provider stops it here
            val engine = CronetHelper::class.java.getDeclaredField("cronetEngine\$delegate").apply { isAccessible = true }.get(CronetHelper) as Lazy<*>
            // runCatching turns a failed build into its message, and a null reason is printed as
            // built.
            val reason = runCatching { engine.value }.exceptionOrNull()?.message
            println("Cronet engine on this host: ${reason ?: "built"}")
            assertNotEquals("CronetHelper.setContext(context) must be called first", reason)
        } finally {
            server.stop(0)
        }
    }
}
