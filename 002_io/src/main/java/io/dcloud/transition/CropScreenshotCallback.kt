/*
 * Takes a bitmap of a view at the given width and height, using the native page's background color
 * value. It then saves the bitmap to filePath on a background coroutine and reports the outcome
 * through the callbacks in options. The class implements (View?) -> Unit, so any caller that
 * delivers a nullable view can use it, and invoke just forwards to captureView. Each outcome is
 * posted to the DOM queue: a missing view, a null bitmap, a failed save or a successful save.
 * Success or fail always runs before complete, and both get the same result object.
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
 * 使用页面背景色对找到的 view 截图并保存到文件，结果通过 options 的回调返回。
 */
class CropScreenshotCallback(
    private val width: Int,
    private val height: Int,
    private val nativePage: NativePageImpl,
    private val filePath: String,
    private val options: ViewToTempFilePathOptions,
) : (View?) -> Unit {

    /**
     * Used when the capture returns no bitmap or the file save reports false.
     */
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
     * Three outcomes. A null view reports "View not found". A null bitmap reports "Screenshot
     * failed" straight away. Otherwise the save runs off-thread and its Boolean result picks
     * success or failure.
     */
    fun captureView(view: View?) {
        if (view != null) {
            // The page's background color value is passed alongside the requested size, and a null
            // return means no bitmap could be produced.
            val bitmap = ViewUtils.takeScreenshot(view, width, height, nativePage.backgroundColorContentValue)
            if (bitmap != null) {
                // 将保存操作移到后台线程执行
                CoroutineScope(Dispatchers.Default).launch {
                    // This runs on Dispatchers.Default, so writing the file does not block the
                    // thread that called captureView.
                    val saved = UniUtil.saveBitmapToFile(bitmap, filePath, true)
                    // This switches back to the DOM queue, so the callbacks run on the same queue
                    // as the two failure branches.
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
