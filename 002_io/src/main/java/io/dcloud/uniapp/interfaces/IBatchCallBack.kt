package io.dcloud.uniapp.interfaces

/**
 * Told when a DOM batch has been applied (complete) or dropped (cancel).
 */
interface IBatchCallBack {
    fun complete()
    fun cancel()
}
