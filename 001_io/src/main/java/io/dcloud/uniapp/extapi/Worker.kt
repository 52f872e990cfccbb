package io.dcloud.uniapp.extapi

import io.dcloud.uts.UTSObject

/** The main-thread side of a worker: WorkerTaskImpl.postMessage delivers to its listener. */
open class Worker {
    open var onMessageListener: ((message: Any) -> Unit)? = null
}

/** Options of a worker's postMessage. */
open class WorkerPostMessageOptions : UTSObject()
