/*
 * Queues Runnables on a Handler bound to the main Looper, so work posted from any thread runs on
 * the main thread, either at once or after a delay in milliseconds.
 */
package io.dcloud.animation

import android.os.Handler
import android.os.Looper
import android.os.Message
import io.dcloud.uniapp.util.LogUtils

/**
 * 在主线程执行某些操作
 */
object MainThreadHandler {
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            try {
                val (dataKey) = msg.obj as Array<Any>
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtils.e("MessageHandler.handleMessage e=$e")
            }
        }
    }

    fun post(r: Runnable) {
        handler.post(r)
    }

    fun postDelayed(r: Runnable, delayMillis: Long) {
        handler.postDelayed(r, delayMillis)
    }
}
