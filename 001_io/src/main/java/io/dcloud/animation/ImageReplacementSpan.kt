/*
 * Renders an image inline in text as a fixed-size box. getSize reserves width and height. draw
 * paints the drawable only once loadImage has set it, so the text shows blank space until then.
 * loadImage fetches http(s) sources through the Fresco pipeline and receives the result on the UI
 * thread. Other sources are resolved to a file path through the current app's resources and
 * decoded at once.
 */
package io.dcloud.animation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.style.ReplacementSpan
import android.view.View

import com.facebook.common.executors.UiThreadImmediateExecutorService
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder

import io.dcloud.uniapp.appframe.UniAppManager

class ImageReplacementSpan(
    val width: Int, val height: Int, val src: String
) :
    ReplacementSpan() {

    var drawable: Drawable? = null

    override fun getSize(
        paint: Paint,
        text: CharSequence?,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        // The full height is reserved above the baseline with no descent, so the line grows to fit
        // the image and the image's bottom sits on the baseline.
        if (fm != null) {
            fm.ascent = -height
            fm.descent = 0
            fm.top = -height
            fm.bottom = 0
        }
        return width
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        drawable?.let {
            canvas.save()
            // The drawable's bounds start at 0,0, so moving to the line's top-left places it.
            canvas.translate(x, top.toFloat())
            it.draw(canvas)
            canvas.restore()
        }
    }

    fun loadImage(view: View) {
        // The scheme check is case-sensitive.
        if (src.startsWith("https://") || src.startsWith("http://")) {
            val uri = Uri.parse(src)
            val imageRequest = ImageRequestBuilder.newBuilderWithSource(uri).build()
            val c = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, null)
            c.subscribe(object : BaseBitmapDataSubscriber() {
                override fun onNewResultImpl(bitmap: Bitmap?) {
                    bitmap?.let {
                        // The bitmap handed to this callback is only valid while it runs, so a
                        // copy is kept. A missing config falls back to ARGB_8888.
                        val bitmapCopy = it.copy(it.config ?: Bitmap.Config.ARGB_8888, false)
                        drawable = BitmapDrawable(view.context.resources, bitmapCopy).apply {
                            setBounds(0, 0, width, height)
                            // With the view as callback, invalidateSelf asks that view to redraw
                            // so the image appears.
                            callback = view
                            invalidateSelf()
                        }
                    }
                    // Closing the data source releases the pipeline's reference after the copy is
                    // made.
                    c.close()
                }

                override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                    dataSource.close()
                }
            }, UiThreadImmediateExecutorService.getInstance())
        }else{
            val app = UniAppManager.getCurrentApp()
            val appResource = app?.getAppResource()
            // createFromPath gives null when the file cannot be decoded, and then draw paints
            // nothing.
            drawable = Drawable.createFromPath(
                appResource?.convertFullPath(
                    src, true
                )
            ).apply {
                this?.setBounds(0, 0, width, height)
                this?.callback = view
                this?.invalidateSelf()
            }
        }
    }

}
