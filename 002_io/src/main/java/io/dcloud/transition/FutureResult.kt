/*
 * Implements a one-shot Future whose value is handed over through a single-count latch: setResult
 * stores the value and releases the latch, and the get methods block until that happens.
 * Cancellation is unsupported, and isCancelled always returns false.
 */
package io.dcloud.transition

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class FutureResult : Future<Any?> {

  private val latch = CountDownLatch(1)
  private var value: Any? = null
  private var error: Exception? = null

  /**
   * A second call throws RuntimeException, because the latch count is already zero.
   */
  fun setResult(value: Any?) {
    ensureNotSet()
    this.value = value
    this.latch.countDown()
  }

  fun ensureNotSet() {
    if(latch.count == 0.toLong()) {
      throw RuntimeException("Result has already been set!")
    }
  }

  override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
    throw UnsupportedOperationException()
  }

  override fun isCancelled(): Boolean {
    return false
  }

  override fun isDone(): Boolean {
    return latch.count == 0.toLong()
  }

  override fun get(): Any? {
    latch.await()
    if(error == null) {
      return value
    }
    throw ExecutionException(error)
  }

  /**
   * Returns as soon as the latch opens; if the timeout passes first, TimeoutException is thrown
   * instead.
   */
  override fun get(timeout: Long, unit: TimeUnit): Any? {
    if(latch.await(timeout, unit)) {
      if(error == null) {
        return value
      }
      throw ExecutionException(error)
    } else {
      throw TimeoutException("Timed out waiting for result")
    }
  }

  fun getUnchecked(): Any? {
    try {
      return get()
    } catch (e: InterruptedException) {
      throw RuntimeException(e)
    } catch (e: ExecutionException) {
      throw RuntimeException(e)
    }
  }
}
