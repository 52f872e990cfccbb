/*
 * Runs Runnables on the main thread, either right away or after a delay in milliseconds.
 */
package io.dcloud.transition

import android.os.Handler
import android.os.Looper
import android.os.Message
import io.dcloud.uniapp.util.LogUtils

object MainThreadHandler {
    private val handler = object : Handler(Looper.getMainLooper()) {
        @Suppress("UNCHECKED_CAST")
        override fun handleMessage(m: Message) {
            try {
                (m.obj as Array<Any>)[0]

            } catch (e: Exception) {
                e.printStackTrace()
                LogUtils.e("MessageHandler.handleMessage e=$e")
            }
        }
    }

    fun post(r: Runnable) {
        // Posted Runnables are run directly by the Handler and never reach handleMessage.
        handler.post(r)
    }

    fun postDelayed(r: Runnable, long: Long) {
        handler.postDelayed(r, long)
    }
}
