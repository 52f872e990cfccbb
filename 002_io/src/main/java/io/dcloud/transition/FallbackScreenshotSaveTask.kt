/*
 * Writes a bitmap to filePath and then posts a success notification to the DOM queue, calling
 * success before complete.
 */
package io.dcloud.transition

import android.graphics.Bitmap
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.ViewToTempFilePathOptions
import io.dcloud.uniapp.appframe.ViewToTempFilePathSuccess
import io.dcloud.uniapp.util.UniUtil

/**
 * 将截图保存到文件，并在 DOM 队列中回调成功结果。
 */
object FallbackScreenshotSaveTask {
    /**
     * Declared suspend, so it can only be called from a coroutine, and the write runs on whatever
     * dispatcher that coroutine uses.
     */
    suspend fun runSuspend(bitmap: Bitmap, filePath: String, options: ViewToTempFilePathOptions) {
        UniUtil.saveBitmapToFile(bitmap, filePath, true)
        UniSDKEngine.queueManager.runOnDomQueue {
            notifySuccess(filePath, options)
        }
    }

    private fun notifySuccess(filePath: String, options: ViewToTempFilePathOptions) {
        val result = ViewToTempFilePathSuccess(filePath)
        options.success?.invoke(result)
        options.complete?.invoke(result)
    }
}
