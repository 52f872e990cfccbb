package io.dcloud.transition

import io.dcloud.uniapp.UniSDKEngine
import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/** Runs coroutines on the DOM queue of UniSDKEngine's queue manager. */
class DomCoroutineDispatcher : CoroutineDispatcher() {
    override fun isDispatchNeeded(context: CoroutineContext): Boolean =
        !UniSDKEngine.getQueueManager().isOnDomThread()

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        UniSDKEngine.getQueueManager().runOnDomQueue(block)
    }
}
