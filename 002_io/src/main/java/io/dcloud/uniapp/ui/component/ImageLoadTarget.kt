/*
 * Receives a Glide-loaded image for one rich-text img placeholder and scales it to the component's
 * width. It then hands the image to the placeholder drawable and updates the component's style
 * height from the laid-out text.
 */
package io.dcloud.uniapp.ui.component

import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import io.dcloud.transition.DelegateDrawable
import io.dcloud.uniapp.ui.view.rich_text.UniRichTextView

class ImageLoadTarget(
    private val imageDrawable: DelegateDrawable,
    private val component: RichTextComponent,
    private val componentData: IComponentData,
) :
    CustomTarget<Drawable?>() {
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable?>?) {
        // The height keeps the aspect ratio, multiplying before dividing: a width of 300 and a
        // 600x400 image give 400*300/600 = 200.
        resource.setBounds(0, 0, component.layoutWidth, resource.intrinsicHeight * component.layoutWidth / resource.intrinsicWidth)
        imageDrawable.setBounds(resource.bounds)
        imageDrawable.setDelegate(resource)
        imageDrawable.invalidateSelf()
        component.hostView?.also {
            // Assigning the text to itself makes the view measure the span again with the new
            // bounds.
            it.text = it.text
            // Read the layout height on the next frame.
            it.post {
                updateHeightFromLayout(it, componentData)
            }
        }
    }

    override fun onLoadCleared(placeholder: Drawable?) {
    }

    companion object {
        fun updateHeightFromLayout(hostView: UniRichTextView, componentData: IComponentData) {
            // When there is no layout yet, the style height is left unchanged.
            val textHeight = hostView.layout?.height ?: return
            componentData.setStyleHeight(textHeight.toFloat())
        }
    }
}
