package io.dcloud.uniapp.ui.component

import android.content.Context
import android.widget.ImageView
import io.dcloud.transition.ImageLoader
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.runtime.UniCustomEvent
import io.dcloud.uniapp.runtime.UniResource
import io.dcloud.uniapp.ui.view.image.UniImageView
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.UTSObject

/**
 * The image component: loads src into a UniImageView (Fresco) scaled by mode, fades it in when
 * fade-show is set, resizes itself for widthFix/heightFix from the bitmap's ratio, and reports
 * load (with the bitmap size) or error.
 */
open class ImageComponent(proxy: PageProxy, componentData: IComponentData) :
    BasicComponent<UniImageView>(proxy, componentData) {

    /** detail of "load": the bitmap size. */
    class LoadDetail(var width: Number, var height: Number) : UTSObject()

    /** detail of "error". */
    class ErrorDetail(var errMsg: String) : UTSObject()

    private var src: String = ""
    private var bitmapWidth = 0
    private var bitmapHeight = 0

    override fun initComponentView(context: Context): UniImageView {
        return UniImageView(context)
    }

    fun getBitmapWidth(): Int = bitmapWidth

    fun getBitmapHeight(): Int = bitmapHeight

    fun setStyleHeight(height: Int) {
        setStyleHeight(height.toFloat())
    }

    fun setStyleWidth(width: Int) {
        setStyleWidth(width.toFloat())
    }

    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        when (key) {
            "src" -> {
                val newSrc = UniUtil.getString(value) ?: ""
                if (newSrc != src || bitmapWidth == 0) {
                    src = newSrc
                    loadImage()
                }
                return true
            }
            "mode" -> {
                hostView?.let {
                    it.resizeMode = UniUtil.getString(value) ?: "scaleToFill"
                    it.updateBigSizeStatus(this)
                }
                return true
            }
            "fadeShow" -> {
                hostView?.setFadeShow(UniUtil.getBoolean(value, false))
                return true
            }
        }
        return super.setAttrProperty(key, value)
    }

    private fun loadImage() {
        val view = hostView ?: return
        bitmapWidth = 0
        bitmapHeight = 0
        proxy.getImageLoaderAdapter().loadImage(resolveSrc(src), view, getLayoutWidth(), getLayoutHeight(),
            object : ImageLoader.ImageViewCallback {
                override fun onImageReady(url: String?, imageView: ImageView?, success: Boolean, info: Map<String, Any?>?) {
                    if (success) {
                        bitmapWidth = UniUtil.getInt(info?.get("width"), 0)
                        bitmapHeight = UniUtil.getInt(info?.get("height"), 0)
                        hostView?.updateBigSizeStatus(this@ImageComponent)
                        if (containsEvent("load")) {
                            sendEvent("load", UniCustomEvent("load", LoadDetail(bitmapWidth, bitmapHeight)))
                        }
                    } else if (containsEvent("error")) {
                        sendEvent("error", UniCustomEvent("error", ErrorDetail(UniUtil.getString(info?.get("errMsg")) ?: "")))
                    }
                }
            })
    }

    /** Loads src as a bitmap at the component's size (the element's own decode, e.g. for canvas). */
    fun loadBitmap(src: String, callback: ImageLoader.ImageCallback) {
        proxy.getImageLoaderAdapter().loadBitmap(resolveSrc(src), getLayoutWidth(), getLayoutHeight(), callback)
    }

    override fun onFinishLayout() {
        super.onFinishLayout()
        // A size from widthFix/heightFix is known only once the bitmap and the layout both are.
        if (bitmapWidth > 0) hostView?.updateBigSizeStatus(this)
    }

    /** Network and data URLs stay as they are; app paths become file or asset URLs. */
    private fun resolveSrc(src: String): String {
        if (src.isEmpty() || src.startsWith("http://") || src.startsWith("https://") ||
            src.startsWith("//") || src.startsWith("data:")) {
            return src
        }
        val resource = UniAppManager.currentApp.appResource ?: return src
        var path = resource.convertFullPath(src, true)
        if (path.startsWith(UniResource.ASSET_PATH)) {
            path = path.replace(UniResource.ASSET_PATH, "asset:///")
        }
        return path
    }
}
