/*
 * Contract for running work on a UI queue and a DOM queue, now or after a delay, plus thread
 * checks, a DOM coroutine dispatcher and teardown.
 */
package io.dcloud.uniapp.queue

import io.dcloud.transition.DomCoroutineDispatcher

interface IQueueManager {
    fun setSingleThread(singleThread: Boolean)
    fun isOnUIThread(): Boolean;
    fun isOnDomThread(): Boolean;
    fun getDomCoroutineDispatcher(): DomCoroutineDispatcher;
    fun runOnUIQueue(runnable: Runnable);
    fun runOnUIQueueDelay(runnable: Runnable, delayMillis: Long);
    fun runOnDomQueue(runnable: Runnable)
    fun runOnDomTask(runnable: Runnable)
    fun runOnDomQueueDelay(runnable: Runnable, delayMillis: Long);
    fun destroy()
}
