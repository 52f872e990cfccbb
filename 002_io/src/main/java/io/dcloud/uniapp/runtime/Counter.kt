package io.dcloud.uniapp.runtime

import java.util.concurrent.atomic.AtomicInteger

/**
 * Process-wide counter for ids of elements made outside a document (images created by code):
 * every read of count returns the next number, starting at 1.
 */
object Counter {
    private val next = AtomicInteger(0)

    val count: Int
        get() = next.incrementAndGet()
}
