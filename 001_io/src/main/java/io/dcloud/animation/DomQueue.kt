package io.dcloud.animation

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/**
 * A serial task queue over a Looper: the main looper (create()) or a new named thread
 * (create(name)).
 */
class DomQueue private constructor(val looper: Looper, private val thread: HandlerThread?) {
    private val handler = Handler(looper)

    companion object {
        fun create(): DomQueue = DomQueue(Looper.getMainLooper(), null)

        fun create(name: String): DomQueue {
            val thread = HandlerThread(name)
            thread.start()
            return DomQueue(thread.looper, thread)
        }
    }

    val isOnThread: Boolean
        get() = Looper.myLooper() == looper

    fun runOnQueue(action: Runnable) {
        handler.post(action)
    }

    fun runOnQueueDelay(action: Runnable, delayMillis: Long) {
        handler.postDelayed(action, delayMillis)
    }

    /** Stops the queue's own thread once the tasks already due have run, and waits for it to end. */
    fun quitSynchronous() {
        val t = thread ?: return
        t.quitSafely()
        if (Thread.currentThread() !== t) t.join()
    }
}
