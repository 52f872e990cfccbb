/*
 * An image element that can be created on its own and attached to the current top page, or built
 * from existing node data. Setting src stores the attribute and asks the ImageComponent to load
 * it; on success it keeps a cloned closeable reference to the decoded image. That reference is
 * what onload, getBitmap, imageWidth/imageHeight and the size getters read from. It is released
 * when a new image arrives, on destroy and on finalize.
 */
package io.dcloud.uniapp.runtime

import android.graphics.Bitmap

import com.facebook.common.references.CloseableReference
import com.facebook.imagepipeline.image.CloseableBitmap
import com.facebook.imagepipeline.image.CloseableImage

import io.dcloud.transition.ImageLoader
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.dom.UniNativeDocumentImpl
import io.dcloud.uniapp.dom.flexbox.FlexNode
import io.dcloud.uniapp.dom.node.NodeData
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.ui.component.ImageComponent
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.utsMapOf

import kotlin.math.roundToInt

/**
 * The `!!` throws when there is no app host or top page, or when the top page is not a
 * UniNativePage.
 */
private fun getTopPageNode(): PageNode {
    val topPage = UniSDKEngine.getAppHost()?.pageManager?.getTopPage(true) as? UniNativePage
    return (topPage!!.document as UniNativeDocumentImpl).pageNode
}

open class UniImageElementImpl : UniElementImpl, UniImageElement {
    constructor(data: INodeData, pageNode: PageNode) : super(data, pageNode)
    /**
     * The delegated `this(data, getTopPageNode())` runs first, so pageNode is already set when the
     * body registers the node with the page's DOM manager; the default data takes its id suffix
     * from Counter.count.
     */
    constructor(
        data: INodeData = NodeData(
            id = "img-${Counter.count}",
            tagName =  "image",
            style = utsMapOf(),
            attributes = utsMapOf()
        )
    ) : this(data, getTopPageNode()) {
        pageNode.domManager.initNode(this, data)
    }
    /**
     * The width is written to both the style and the attributes, so style-based sizing and
     * attribute checks such as hasAttribute("width") both see it.
     */
    constructor(
        width: Number,
        data: INodeData = NodeData(
            id = "img-${Counter.count}",
            tagName = "image",
            style =utsMapOf("width" to  width),
            attributes =utsMapOf("width" to  width)
        )
    ) : this(data, getTopPageNode()) {
        pageNode.domManager.initNode(this, data)
    }
    constructor(
        width: Number,
        height: Number,
        data: INodeData = NodeData(
            id = "img-${Counter.count}",
            tagName = "image",
            style = utsMapOf("width" to width,"height" to height),
            attributes = utsMapOf("width" to width,"height" to height)
        )
    ) : this(data, getTopPageNode()) {
        pageNode.domManager.initNode(this, data)
    }

    /**
     * Reading src before any assignment gives an empty string; the attribute is pushed before the
     * load starts.
     */
    override var src: String = ""
        set(value) {
            field = value
            updateAttrs(utsMapOf("src" to value))
            loadBitmap(value)
        }

    private fun loadBitmap(value: String) {
        (component as? ImageComponent)?.loadBitmap(value, object : ImageLoader.ImageCallback {
            override fun onSuccess(ref: CloseableReference<*>?) {
                // The previous reference is released before storing a clone, so a reload does not
                // hold two images.
                destoryBitmap()
                @Suppress("UNCHECKED_CAST")
                bitmapRef = ref?.clone() as CloseableReference<CloseableImage>?
                onload?.invoke()
            }

            override fun onFail(error: Any?) {
                onerror?.invoke()
            }

            // A cancelled load is reported the same way as a failure.
            override fun onCancel() {
                onerror?.invoke()
            }
        })
    }

    override var onload: (() -> Unit)? = null
        set(value) {
            field = value
            // If an image is already held when a handler is assigned, the handler fires at once,
            // so a late-assigned onload still runs.
            if(value != null && bitmapRef?.get() != null){
                value()
            }
        }
    override var onerror: (() -> Unit)? = null
    override val defaultStyle: io.dcloud.uts.Map<String, Any?>
        get() = utsMapOf("width" to "320","height" to  "240")
    /**
     * The "heightFix" and "widthFix" modes both select the REPLACE measure rule, and any other
     * mode, including none, selects DEFALUT; the rule is set before the base pre-layout step runs.
     */
    override fun layoutBefore() {
        val mode = getAnyAttribute("mode") as?String
        if(mode == "heightFix"){
            (this as FlexNode).measureFuncRule = FlexNode.MeasureFuncRule.REPLACE
        }else if(mode == "widthFix"){
            (this as FlexNode).measureFuncRule = FlexNode.MeasureFuncRule.REPLACE
        }else{
            (this as FlexNode).measureFuncRule = FlexNode.MeasureFuncRule.DEFALUT
        }
        super.layoutBefore()
    }

    override fun checkChildrenTag(name: String) = false

    override fun destroy() {
        super.destroy()
        destoryBitmap()
    }

    private var bitmapRef: CloseableReference<CloseableImage>? = null
    val textureId = Counter.count
    var destoryBitmapCallback: (() -> Unit)? = null
    var payload: MutableMap<String, Any?> = mutableMapOf()
    /**
     * The callback is invoked and cleared only when a reference is held, so it runs at most once
     * per loaded image; payload is cleared on every call.
     */
    fun destoryBitmap() {
        bitmapRef?.let{
            CloseableReference.closeSafely(it)
            bitmapRef = null
            destoryBitmapCallback?.invoke()
            destoryBitmapCallback = null
        }
        payload.clear()
    }

    override fun finalize() {
        super.finalize()
        destoryBitmap()
    }

    private var bitmap:Bitmap? = null
    /**
     * This is 0 when no bitmap is available, and reading it may start a load through getBitmap.
     */
    val imageWidth: Number
        get() {
            if(getBitmap() != null){
                return getBitmap()!!.width
            }
            return 0
        }

    val imageHeight: Number
        get() {
            if(getBitmap() != null){
                return getBitmap()!!.height
            }
            return 0
        }

    fun getBitmap():Bitmap?{
        // With no reference held, this re-requests the src attribute; the lookup below only sees
        // whatever the callback has stored by then.
        if(bitmapRef == null){
            getAttribute("src")?.let {
                loadBitmap(it)
            }
        }
        (bitmapRef?.get() as? CloseableBitmap)?.let {
            return (it as CloseableBitmap).underlyingBitmap
        }
        return null
    }
    /**
     * The width is resolved in priority order: the mounted view's width through value2dip, then
     * the measured layout width rounded to a whole number, then the style width when a width
     * attribute exists, then the raw bitmap pixel width, else 0.
     */
    override fun getWidth(): Float {
            component?.hostView?.let {
                return UniUtil.value2dip(it.width)
            }
            if(nodeMeasured) {
                return UniUtil.value2dip(getLayoutWidth() as Number).roundToInt().toFloat()
            }
            if(hasAttribute("width")) {
                return UniUtil.value2dip(getStyleWidth().toFloat())
            }
            if(getBitmap() != null){
                return getBitmap()!!.width.toFloat()
            }
            return 0f
        }
    /**
     * The height follows the same priority order as getWidth, using the height values.
     */
    override fun getHeight(): Float {

            component?.hostView?.let {
                return UniUtil.value2dip(it.height)
            }
            if(nodeMeasured) {
                return UniUtil.value2dip(getLayoutHeight() as Number).roundToInt().toFloat()
            }
            if(hasAttribute("height")) {
                return UniUtil.value2dip(getStyleHeight().toFloat())
            }
            if(getBitmap() != null){
                return getBitmap()!!.height.toFloat()
            }
            return 0f

        }
}
