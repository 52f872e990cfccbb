/*
 * Takes a bitmap of a view at the given width and height, with no background color, saves it to
 * filePath on a background coroutine and reports through the callbacks in options. It implements
 * (View?) -> Unit, and invoke just forwards to captureView. Each outcome is posted to the DOM
 * queue: a missing view, a null bitmap, or the saved/failed result of the file write. Each outcome
 * fires success or fail first, then complete, with one shared result object.
 */
package io.dcloud.transition

import android.view.View
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.ViewToTempFilePathFail
import io.dcloud.uniapp.appframe.ViewToTempFilePathOptions
import io.dcloud.uniapp.appframe.ViewToTempFilePathSuccess
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uniapp.util.ViewUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 对找到的 view 截图并保存到文件，结果通过 options 的回调返回。
 */
class ViewScreenshotCallback(
    private val width: Int,
    private val height: Int,
    private val filePath: String,
    private val options: ViewToTempFilePathOptions,
) : (View?) -> Unit {

    private fun notifyScreenshotFailed(options: ViewToTempFilePathOptions) {
        val result = ViewToTempFilePathFail("Screenshot failed")
        options.fail?.invoke(result)
        options.complete?.invoke(result)
    }

    private fun notifyViewNotFound(options: ViewToTempFilePathOptions) {
        val result = ViewToTempFilePathFail("View not found")
        options.fail?.invoke(result)
        options.complete?.invoke(result)
    }

    private fun notifySuccess(filePath: String, options: ViewToTempFilePathOptions) {
        val result = ViewToTempFilePathSuccess(filePath)
        options.success?.invoke(result)
        options.complete?.invoke(result)
    }
    /**
     * A null view gives "View not found". A null bitmap gives "Screenshot failed" without saving.
     * Otherwise the saved flag decides between success and failure.
     */
    fun captureView(view: View?) {
        if (view != null) {
            // Only the view and the target size are passed here, and a null return means the
            // capture produced no bitmap.
            val bitmap = ViewUtils.takeScreenshot(view, width, height)
            if (bitmap != null) {
                // 将保存操作移到后台线程执行
                CoroutineScope(Dispatchers.Default).launch {
                    // The save runs on Dispatchers.Default so file I/O stays off the calling
                    // thread.
                    val saved = UniUtil.saveBitmapToFile(bitmap, filePath, true)
                    // The callbacks are posted back to the DOM queue, so they run on the same
                    // queue as the failure paths.
                    UniSDKEngine.queueManager.runOnDomQueue {
                        if (saved) notifySuccess(filePath, options) else notifyScreenshotFailed(options)
                    }
                }
            } else {
                UniSDKEngine.queueManager.runOnDomQueue {
                    notifyScreenshotFailed(options)
                }
            }
        } else {
            UniSDKEngine.queueManager.runOnDomQueue {
                notifyViewNotFound(options)
            }
        }
    }

    override fun invoke(view: View?) {
        captureView(view)
    }
}
