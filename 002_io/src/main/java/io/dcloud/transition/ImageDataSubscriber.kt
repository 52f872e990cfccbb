/*
 * Adapts a Fresco DataSource to ImageCallback. Finished bitmap results go to onSuccess, failures
 * to onFail with the cause's message, and cancellation to onCancel; progress is ignored.
 */
package io.dcloud.transition

import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.datasource.DataSubscriber
import com.facebook.imagepipeline.image.CloseableBitmap
import com.facebook.imagepipeline.image.CloseableImage

internal class ImageDataSubscriber(private val callback: ImageLoader.ImageCallback?) : DataSubscriber<CloseableReference<CloseableImage>> {
    override fun onNewResult(dataSource: DataSource<CloseableReference<CloseableImage>>) {
        // Intermediate results are skipped; only the finished result is handled.
        if (!dataSource.isFinished) {
            return
        }
        val imageReference = dataSource.result
        if (null != imageReference) {
            try {
                val image = imageReference.get()
                // Images that are not CloseableBitmap produce no callback at all.
                if (image is CloseableBitmap) {
                    callback?.onSuccess(imageReference);
                }
            } catch (throwable: Throwable) {
                callback?.onFail(throwable.message);
            } finally {
                // The reference is closed as soon as onSuccess returns, so a callback that needs
                // the bitmap later must take its own reference or a copy.
                CloseableReference.closeSafely(imageReference)
            }
        }
    }

    override fun onFailure(dataSource: DataSource<CloseableReference<CloseableImage>>) {
        var errMsg: String? = dataSource.failureCause?.message
        callback?.onFail(errMsg);
    }

    override fun onCancellation(dataSource: DataSource<CloseableReference<CloseableImage>>) {
        callback?.onCancel();
    }

    override fun onProgressUpdate(dataSource: DataSource<CloseableReference<CloseableImage>>) {
    }
}
