package io.dcloud.uniapp.interfaces

/**
 * One unit of work in a page's DOM task queue.
 */
interface IDomTask {
    fun exec()
}
