/*
 * Implements ImageLoader with Fresco. loadImage builds a request for a DraweeView and attaches a
 * controller whose ImageControllerListener reports the outcome to the caller's ImageViewCallback.
 * loadBitmap fetches a decoded image through the pipeline, using the memory cache when it already
 * holds the request, and delivers it through ImageDataSubscriber. getCachedSize and putCachedSize
 * keep image dimensions in a bounded insertion-ordered map. On a map miss, the size is found by
 * decoding only the bounds from a file path, a content URI or Fresco's disk cache.
 */
package io.dcloud.transition

import android.content.Context
import android.content.ContentResolver
import android.graphics.BitmapFactory
import android.net.Uri
import android.text.TextUtils
import com.facebook.binaryresource.BinaryResource
import com.facebook.binaryresource.FileBinaryResource
import com.facebook.cache.common.SimpleCacheKey
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.AbstractDraweeController
import com.facebook.imagepipeline.common.ImageDecodeOptions
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.ui.view.image.UniImageView
import io.dcloud.uniapp.util.LogUtils

internal class FrescoImageLoaderAdapter : ImageLoader() {
    /**
     * Created lazily by putCachedSize. Its LinkedHashMap insertion order lets eviction drop the
     * oldest entry first.
     */
    private var sizeCache: MutableMap<String?, ImageSize>? = null
    override fun loadImage(url: String?, imageView: android.widget.ImageView?, width: Int, height: Int, callback: ImageViewCallback?) {
        if (imageView == null) {
            return
        }
        // A null or empty URL clears the image and returns without invoking the callback.
        if (TextUtils.isEmpty(url)) {
            //nullbitmap不产生错误事件
            imageView.setImageBitmap(null)
            return
        }
        var src = url!!
        if (src.startsWith("//")) {
            src = "http:$src"
        }
        // Only DraweeView instances are loaded; any other ImageView is left unchanged and its
        // callback never fires.
        if (imageView is com.facebook.drawee.view.DraweeView<*>) {
            val uri: Uri = Uri.parse(src)
            val decodeOptions = ImageDecodeOptions.newBuilder().build()
            val imageRequestBuilder: ImageRequestBuilder =
                ImageRequestBuilder.newBuilderWithSource(uri)
                    .setImageDecodeOptions(decodeOptions)
                    // if the image is a local asset, let's respect the exif info
                    .setAutoRotateEnabled(true) // decode thumbnails URLs
                    .setLocalThumbnailPreviewsEnabled(true)
                    .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                    // do not render partial blurry images
                    .setProgressiveRenderingEnabled(false)
            // The larger side is raised to the big-image threshold and passed as the maximum
            // bitmap size. For 200x100 the limit starts at 200, then becomes the threshold if the
            // threshold is larger.
            if (width > 0 && height > 0) {
                var limit = Math.max(width, height).toFloat()
                //小于阈值，使用阈值
                if (limit < UniImageView.getBigImageThreshold()) {
                    limit = UniImageView.getBigImageThreshold()
                }
                imageRequestBuilder.setResizeOptions(
                    ResizeOptions(
                        width,
                        height,
                        limit
                    )
                )
            }
            val imageRequest: ImageRequest = imageRequestBuilder.build()
            // The listener receives the URL as passed in, not the "http:"-prefixed src.
            val imageControllerListener =
                ImageControllerListener(imageView, callback, url)
            val controller: AbstractDraweeController<*, *> = Fresco.newDraweeControllerBuilder()
                .setAutoPlayAnimations(true) // make sure the GIF is animated, and is stopped when the view is destroyed
                .setControllerListener(imageControllerListener)
                .setImageRequest(imageRequest)
                .build()
            imageView.setController(controller)
        }
    }

    /**
     * Unlike loadImage, this method does not prefix "//" URLs and does not apply the size
     * threshold. An empty URL returns without calling back.
     */
    override fun loadBitmap(url: String?, width: Int, height: Int, callback: ImageCallback?) {
        if (TextUtils.isEmpty(url)) {
            return
        }
        val uri = Uri.parse(url)
        val decodeOptions = ImageDecodeOptions.newBuilder().build()
        val imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(uri)
            .setImageDecodeOptions(decodeOptions) // if the image is a local asset, let's respect the exif info
            .setAutoRotateEnabled(true) // decode thumbnails URLs
            .setLocalThumbnailPreviewsEnabled(true)
            .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH) // do not render partial blurry images
            .setProgressiveRenderingEnabled(false)
        if (width > 0 && height > 0) {
            imageRequestBuilder.setResizeOptions(ResizeOptions(width, height))
        }
        val imageRequest = imageRequestBuilder.build()
        // If the bitmap is already in the memory cache, the fetch is limited to that cache;
        // otherwise a full fetch and decode runs. This adapter is passed as the caller context.
        val fetchDecodedImage: DataSource<CloseableReference<CloseableImage>> =
            if ((Fresco.getImagePipeline().isInBitmapMemoryCache(imageRequest))) Fresco.getImagePipeline()
                .fetchImageFromBitmapCache(
                    imageRequest,
                    this
                ) else Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this)
        // CallerThreadExecutor runs the subscriber on whichever thread delivers the result.
        fetchDecodedImage.subscribe(
            ImageDataSubscriber(callback),
            CallerThreadExecutor.getInstance()
        );
    }

    /**
     * The map is checked first, keyed by the raw URL. Sizes found by decoding below are returned
     * but not stored in the map; only putCachedSize fills it.
     */
    override fun getCachedSize(url: String?): ImageSize? {
        val src: String = url.toString()
        val options: BitmapFactory.Options
        try {
            if (null != sizeCache) {
                if (sizeCache!!.containsKey(url)) {
                    return sizeCache!![url]
                }
            }
            if (src.startsWith("file://")) {
                options = BitmapFactory.Options()
                // With inJustDecodeBounds set, only the header is read and no pixels are
                // allocated. A decode that fails leaves a non-positive outWidth or outHeight,
                // which the checks turn into null.
                options.inJustDecodeBounds = true
                val targetPath = src.substring(7)
                BitmapFactory.decodeFile(targetPath, options)
                if (options.outWidth <= 0) {
                    return null
                }
                if (options.outHeight <= 0) {
                    return null
                }
                return ImageSize(options.outWidth, options.outHeight)
            } else if (src.startsWith("content://")) {
                val application = UniSDKEngine.getApplication()
                val appContext =  application as Context?
                val contentResolver: ContentResolver = appContext!!.contentResolver
                try {
                    val uri = Uri.parse(src)
                    val `is` = contentResolver.openInputStream(uri)
                    options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeStream(`is`, null, options)
                    `is`?.close()
                    if (options.outWidth <= 0 || options.outHeight <= 0) {
                        return null
                    }
                    return ImageSize(options.outWidth, options.outHeight)
                } catch (e: Exception) {
                    e.printStackTrace()
                    return null
                }
            } else {
                // Any other URL is looked up in Fresco's main disk cache under
                // SimpleCacheKey(src). The size is found only when a FileBinaryResource is stored
                // under that key.
                val resource: BinaryResource? =
                    Fresco.getImagePipelineFactory().mainFileCache.getResource(SimpleCacheKey(src))
                if (resource !is FileBinaryResource) {
                    return null
                } else {
                    val file = resource.file
                    options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(file.path, options)
                    if (options.outWidth <= 0) {
                        return null
                    }
                    if (options.outHeight <= 0) {
                        return null
                    }
                    return ImageSize(options.outWidth, options.outHeight)
                }
            }
        } catch (e: java.lang.Exception) {
            LogUtils.e("UniImageLoaderAdapter", e.message)
        }
        return null
    }

    /**
     * Eviction runs before insertion once the size exceeds 300. A map at 301 entries drops its
     * oldest to reach 300, then adds the new one, so it levels off at 301. Re-putting an existing
     * key keeps its original position.
     */
    override fun putCachedSize(url: String, size: ImageSize) {
        if (sizeCache == null) {
            sizeCache = LinkedHashMap<String?, ImageSize>()
        }
        if (null == sizeCache) {
            return
        }
        if (sizeCache!!.size > 300) {
            sizeCache!!.remove(sizeCache!!.keys.first())
        }
        sizeCache!![url] = size
    }
}
