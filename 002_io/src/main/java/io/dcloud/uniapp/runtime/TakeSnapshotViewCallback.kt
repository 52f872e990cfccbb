/*
 * Takes a screenshot of the found view and reports the result through the snapshot options. A null
 * view reports "View not found", and a null bitmap or a failed save reports "Snapshot failed". The
 * file is saved on a Default-dispatcher coroutine, but every outcome is delivered on the DOM
 * queue, calling success or fail first and then complete with the same result object.
 */
package io.dcloud.uniapp.runtime

import android.view.View
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uniapp.util.ViewUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * takeSnapshot 获取到目标 view 后截图并保存，在 DOM 队列中回调结果
 */
class TakeSnapshotViewCallback(private val tmpPath: String, private val options: TakeSnapshotOptions) : Function1<View?, Unit> {
    override fun invoke(view: View?) {
        if (view != null) {
            val bitmap = ViewUtils.takeScreenshot(view)
            if(bitmap != null) {
                // The bitmap is captured synchronously before this launch, and only the file write
                // runs off the calling thread.
                CoroutineScope(Dispatchers.Default).launch {
                    val saved = UniUtil.saveBitmapToFile(bitmap, tmpPath, true)
                    UniSDKEngine.queueManager.runOnDomQueue {
                        if (saved) {
                            val res = TakeSnapshotSuccess(tmpPath)
                            options.success?.invoke(res)
                            options.complete?.invoke(res)
                        } else {
                            val fail = TakeSnapshotFail("Snapshot failed")
                            options.fail?.invoke(fail)
                            options.complete?.invoke(fail)
                        }
                    }
                }
            }else{
                // This failure is also posted to the DOM queue, so callbacks run there on every
                // path.
                UniSDKEngine.queueManager.runOnDomQueue {
                    val fail = TakeSnapshotFail("Snapshot failed")
                    options.fail?.invoke(fail)
                    options.complete?.invoke(fail)
                }
            }
        } else {
            UniSDKEngine.queueManager.runOnDomQueue {
                val fail = TakeSnapshotFail("View not found")
                options.fail?.invoke(fail)
                options.complete?.invoke(fail)
            }
        }
    }

}
