/*
 * Base for worker tasks: subclasses supply entry and onMessage, and postMessage delivers a message
 * to the weakly held Worker's listener on the main thread.
 */
package io.dcloud.uniapp.extapi

import android.os.Handler
import android.os.Looper

import java.lang.ref.WeakReference

abstract class WorkerTaskImpl {
    abstract fun entry()
    abstract fun onMessage(message: Any)
    var worker: WeakReference<Worker>? = null

    fun postMessage(message: Any, options: WorkerPostMessageOptions? = null) {
        Handler(Looper.getMainLooper()).post{
            worker?.get()?.onMessageListener?.invoke(message)
        }
    }
}
