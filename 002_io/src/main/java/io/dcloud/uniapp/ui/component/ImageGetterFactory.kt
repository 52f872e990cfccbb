/*
 * Builds the Html.ImageGetter that RichTextComponent passes when it parses HTML strings, so each
 * img tag gets a DelegateDrawable right away. Remote images are filled in later by
 * ImageLoadTarget, which resizes them and refreshes the text. Local paths are decoded
 * synchronously.
 */
package io.dcloud.uniapp.ui.component

import android.graphics.drawable.Drawable
import android.text.Html
import com.bumptech.glide.Glide
import io.dcloud.transition.DelegateDrawable
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.appframe.UniAppManager

class ImageGetterFactory(
    private val proxy: PageProxy,
    private val component: RichTextComponent,
    private val componentData: IComponentData,
) : () -> Html.ImageGetter {
    fun createImageGetter(): Html.ImageGetter = Html.ImageGetter { source ->
        createImageDrawable(proxy, component, componentData, source)
    }

    override fun invoke(): Html.ImageGetter = createImageGetter()

    companion object {
        private fun createImageDrawable(proxy: PageProxy, component: RichTextComponent, componentData: IComponentData, source: String?): Drawable {
            val imageDrawable = DelegateDrawable()

            // A null source yields an empty drawable. http and https go through Glide, and the final bounds
            // are set when the image is ready.
            if (source == null) return imageDrawable
            // Only these two prefixes count as remote. Any other source is treated as a local path
            // and resolved through the current app's resources.
            if (source.startsWith("https://") || source.startsWith("http://")) {
                Glide.with(proxy.context).load(source)
                    .into(ImageLoadTarget(imageDrawable, component, componentData))
            } else {
                val drawable = Drawable.createFromPath(
                    UniAppManager.getCurrentApp().appResource?.convertFullPath(source, true))
                imageDrawable.setDelegate(drawable)
                // Local images keep the drawable's intrinsic size, unlike remote ones, which
                // ImageLoadTarget scales to the component width.
                imageDrawable.setBounds(0, 0, imageDrawable.intrinsicWidth, imageDrawable.intrinsicHeight)
            }
            return imageDrawable
        }
    }
}
