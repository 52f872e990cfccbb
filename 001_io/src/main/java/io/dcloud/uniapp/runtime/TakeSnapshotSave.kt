/*
 * Saves a snapshot bitmap to tmpPath, then reports that path to the success and complete callbacks
 * on the DOM queue.
 */
package io.dcloud.uniapp.runtime

import android.graphics.Bitmap

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.util.UniUtil

fun takeSnapshotSave(tmpBitmap: Bitmap, tmpPath: String, options: TakeSnapshotOptions) {
    UniUtil.saveBitmapToFile(tmpBitmap, tmpPath,true)
    UniSDKEngine.queueManager.runOnDomQueue {
        val result = TakeSnapshotSuccess(tmpPath)
        options.success?.invoke(result)
        options.complete?.invoke(result)
    }
}
