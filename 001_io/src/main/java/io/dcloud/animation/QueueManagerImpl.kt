/*
 * Routes work to a UI queue and to a separate DOM queue, both created along with the object. In
 * single-thread mode, DOM posts and DOM-thread checks use the UI queue instead. runOnDomTask is
 * the exception and always uses the DOM queue. destroy quits each queue synchronously unless it
 * runs on the main looper.
 */
package io.dcloud.animation

import android.os.Looper
import io.dcloud.transition.DomCoroutineDispatcher
import io.dcloud.uniapp.queue.IQueueManager

class QueueManagerImpl : IQueueManager {
    companion object {
        fun create(): QueueManagerImpl {
            return QueueManagerImpl()
        }
    }

    private var uiQueue: DomQueue? = DomQueue.create()
    private var domQueue: DomQueue? = DomQueue.create("dom")
    /**
     * Read on every call, so changing the mode redirects only later posts, and work already queued
     * stays where it is.
     */
    private var singleThread: Boolean = false
    private val domCoroutineDispatcher = DomCoroutineDispatcher()

    override fun setSingleThread(single: Boolean) {
        this.singleThread = single
    }

    override fun isOnUIThread(): Boolean {
        return uiQueue?.isOnThread ?: false
    }

    override fun isOnDomThread(): Boolean {
        if (singleThread) {
            return uiQueue?.isOnThread ?: false
        } else {
            return domQueue?.isOnThread ?: false
        }
    }

    override fun getDomCoroutineDispatcher(): DomCoroutineDispatcher {
        return domCoroutineDispatcher
    }

    override fun runOnUIQueue(action: Runnable) {
        uiQueue?.runOnQueue(action)
    }

    override fun runOnUIQueueDelay(action: Runnable, delayMillis: Long) {
        uiQueue?.runOnQueueDelay(action, delayMillis)
    }

    override fun runOnDomQueue(action: Runnable) {
        if (singleThread) {
            uiQueue?.runOnQueue(action)
        } else {
            domQueue?.runOnQueue(action)
        }
    }

    /**
     * Ignores singleThread and always posts to the DOM queue.
     */
    override fun runOnDomTask(action: Runnable) {
        domQueue?.runOnQueue(action)
    }

    override fun runOnDomQueueDelay(action: Runnable, delayMillis: Long) {
        if (singleThread) {
            uiQueue?.runOnQueueDelay(action, delayMillis)
        } else {
            domQueue?.runOnQueueDelay(action, delayMillis)
        }
    }

    override fun destroy() {
        // A queue on the main looper is never quit, since the main looper must keep running for
        // the whole process.
        if (uiQueue?.looper != Looper.getMainLooper()) {
            uiQueue?.quitSynchronous()
        }
        if (domQueue?.looper != Looper.getMainLooper()) {
            domQueue?.quitSynchronous()
        }
    }
}
