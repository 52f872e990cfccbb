package io.dcloud.uniapp.common.network

import java.net.HttpURLConnection
import java.net.URL
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.buffer
import okio.sink
import okio.source

/**
 * Sends the client's calls through CronetHelper's engine (HTTP/2, QUIC, Brotli). Where no engine
 * can be had (below API 23, no context set, no Cronet provider on the device) calls go through
 * OkHttp as before.
 */
fun OkHttpClient.Builder.supportCronet(): OkHttpClient.Builder {
    return addInterceptor(CronetInterceptor())
}

/**
 * An application interceptor: the response comes from Cronet's HttpURLConnection, which follows
 * redirects and decodes the body itself; OkHttp's own network chain is not run.
 */
internal class CronetInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val engine = try { CronetHelper.engine } catch (e: RuntimeException) { null }
            ?: return chain.proceed(chain.request())
        val request = chain.request()
        val conn = engine.openConnection(URL(request.url.toString())) as HttpURLConnection
        conn.connectTimeout = chain.connectTimeoutMillis()
        conn.readTimeout = chain.readTimeoutMillis()
        conn.requestMethod = request.method
        for ((name, value) in request.headers) {
            conn.addRequestProperty(name, value)
        }
        val body = request.body
        if (body != null) {
            body.contentType()?.let { conn.setRequestProperty("Content-Type", it.toString()) }
            conn.doOutput = true
            val length = body.contentLength()
            if (length >= 0) conn.setFixedLengthStreamingMode(length)
            conn.outputStream.sink().buffer().use { body.writeTo(it) }
        }
        val code = conn.responseCode
        val headers = Headers.Builder()
        for ((name, values) in conn.headerFields) {
            // The status line comes under the null key.
            if (name == null) continue
            for (value in values) headers.addUnsafeNonAscii(name, value)
        }
        val responseHeaders = headers.build()
        val stream = (if (code >= 400) conn.errorStream else conn.inputStream) ?: "".byteInputStream()
        // A decoded body no longer has the length the server gave.
        val length = if (responseHeaders["Content-Encoding"] == null) responseHeaders["Content-Length"]?.toLongOrNull() ?: -1L else -1L
        return Response.Builder()
            .request(request)
            .protocol(Protocol.HTTP_1_1)
            .code(code)
            .message(conn.responseMessage ?: "")
            .headers(responseHeaders)
            .body(stream.source().buffer().asResponseBody(responseHeaders["Content-Type"]?.toMediaTypeOrNull(), length))
            .build()
    }
}
