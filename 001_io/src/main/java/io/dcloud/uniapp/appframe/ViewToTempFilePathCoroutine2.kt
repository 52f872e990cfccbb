/*
 * Writes the bitmap to the given path, then reports that path on the DOM queue. The save runs
 * before anything is queued, and invokeCallbacks runs only inside the queued block.
 */
package io.dcloud.uniapp.appframe

import android.graphics.Bitmap
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.util.UniUtil
import kotlinx.coroutines.CoroutineScope

// 保存位图到文件后，在 DOM 队列中回调 success 与 complete
class ViewToTempFilePathCoroutine2(
    private val bitmap: Bitmap,
    private val path: String,
    private val options: ViewToTempFilePathOptions
) {
    suspend fun runSuspend(coroutineScope: CoroutineScope) {
        UniUtil.saveBitmapToFile(bitmap, path, true)
        UniSDKEngine.queueManager.runOnDomQueue {
            invokeCallbacks(path, options)
        }
    }

    private fun invokeCallbacks(
        path: String,
        options: ViewToTempFilePathOptions
    ) {
        val viewToTempFilePathSuccess = ViewToTempFilePathSuccess(path)
        // success fires before complete, and both get the same result object. A callback left null
        // is skipped.
        options.success?.invoke(viewToTempFilePathSuccess)
        options.complete?.invoke(viewToTempFilePathSuccess)
    }
}
