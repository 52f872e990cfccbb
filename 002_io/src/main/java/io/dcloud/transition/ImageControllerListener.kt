/*
 * Turns Fresco controller events into ImageViewCallback.onImageReady calls. On a final image or a
 * failure, it first detaches itself from the view's pipeline controller. It then reports success
 * with decoded and encoded dimensions, or failure with an errMsg.
 */
package io.dcloud.transition

import android.graphics.drawable.Animatable
import com.facebook.common.logging.FLog
import com.facebook.drawee.backends.pipeline.PipelineDraweeController
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.imagepipeline.image.ImageInfo
import io.dcloud.uniapp.util.UniUtil

internal class ImageControllerListener(
    private val imageView:android.widget.ImageView,
    private val callback:ImageLoader.ImageViewCallback?,
    private val url:String
    ) : BaseControllerListener<ImageInfo>() {


    /**
     * The cast relies on loadImage attaching this listener only to DraweeView instances. Success
     * is reported only when the width is positive. Encoded sizes fall back to -1 when their extras
     * are absent.
     */
    override fun onFinalImageSet(id: String, imageInfo: ImageInfo?, anim: Animatable?) {
        (imageView as com.facebook.drawee.view.DraweeView<*>).controller?.let{
            (it as? PipelineDraweeController)?.removeControllerListener(this)
        }
        if(imageInfo == null){
            val errorInfo = LinkedHashMap<String,Any>()
            errorInfo["errMsg"] = "image info is null"
            callback?.onImageReady(url,imageView,false, errorInfo)
        }else{
            val resultInfo = HashMap<String,Any>()
            val encoded_height = UniUtil.getInt(imageInfo.extras["encoded_height"],-1)
            val encoded_width = UniUtil.getInt(imageInfo.extras["encoded_width"],-1)
            resultInfo["width"] = imageInfo.width
            resultInfo["height"] = imageInfo.height
            resultInfo["encoded_width"] = encoded_width
            resultInfo["encoded_height"] = encoded_height
            callback?.onImageReady(url,imageView,imageInfo.width > 0, resultInfo)
        }

    }

    /**
     * Intermediate images are only logged and never reach the callback.
     */
    override fun onIntermediateImageSet(id: String, imageInfo: ImageInfo?) {
        FLog.d("", "Intermediate image received")
    }

    override fun onFailure(id: String, throwable: Throwable) {
        (imageView as com.facebook.drawee.view.DraweeView<*>).controller?.let{
            (it as? PipelineDraweeController)?.removeControllerListener(this)
        }
        FLog.e(ImageControllerListener::class.java, throwable, "Error loading %s", id)
        val errorInfo = LinkedHashMap<String,Any>()
        // A throwable with no message is reported as an empty errMsg.
        errorInfo["errMsg"] = throwable.message ?: ""
        callback?.onImageReady(url,imageView,false, errorInfo)
    }

}
