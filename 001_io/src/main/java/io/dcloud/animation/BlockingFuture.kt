/*
 * A one-shot result holder: complete() stores a value on one thread, and get() blocks other
 * threads until it arrives. A latch with a count of one both signals completion and makes the
 * stored result visible to waiting readers. Cancellation is not supported, so isCancelled() is
 * always false.
 */
package io.dcloud.animation

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class BlockingFuture : Future<Any?> {
    private val latch = CountDownLatch(1)
    private var error: Exception? = null
    private var result: Any? = null

    /**
     * The result is written before countDown() so that any thread released from await() sees it;
     * calling this a second time throws because the latch is already at zero.
     */
    fun complete(value: Any?) {
        ensureNotSet()
        result = value
        latch.countDown()
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        throw UnsupportedOperationException()
    }

    override fun isCancelled(): Boolean {
        return false
    }

    override fun isDone(): Boolean {
        return latch.count == 0L
    }

    override fun get(): Any? {
        latch.await()
        if (error == null) {
            return result
        } else {
            throw ExecutionException(error)
        }
    }

    /**
     * If the latch does not reach zero within the wait, a TimeoutException is thrown instead of
     * returning a value.
     */
    override fun get(timeout: Long, unit: TimeUnit): Any? {
        if (latch.await(timeout, unit)) {
            if (error == null) {
                return result
            } else {
                throw ExecutionException(error)
            }
        } else {
            throw TimeoutException("Timed out waiting for result")
        }
    }

    /**
     * Both InterruptedException and ExecutionException are wrapped in RuntimeException, so callers
     * get unchecked failures.
     */
    fun getOrThrow(): Any? {
        try {
            return get()
        } catch (e: InterruptedException) {
            throw RuntimeException(e)
        } catch (e2: ExecutionException) {
            throw RuntimeException(e2)
        }
    }

    private fun ensureNotSet() {
        if (latch.count != 0L) {
            return
        }
        throw RuntimeException("Result has already been set!")
    }
}
