/*
 * Backs an image element: setting src records the attribute and asks the element's ImageComponent
 * to load the picture, and a successful load keeps a cloned image reference before firing onload.
 * A failed or cancelled load fires onerror instead. getBitmap hands out the underlying Bitmap and
 * starts a load from the src attribute when none is held. The size getters fall back from view to
 * layout to style to bitmap. destoryBitmap releases the reference and runs on destroy, on finalize
 * and before each new image is stored.
 */
package io.dcloud.uniapp.runtime

import android.graphics.Bitmap
import com.facebook.common.references.CloseableReference
import com.facebook.imagepipeline.image.CloseableBitmap
import com.facebook.imagepipeline.image.CloseableImage
import io.dcloud.animation.ImageLoader
import io.dcloud.uniapp.dom.flexbox.MeasureFuncRule
import io.dcloud.uniapp.dom.node.NodeData
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.ui.component.ImageComponent
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.Map
import io.dcloud.uts.utsMapOf
import kotlin.math.roundToInt

open class UniImageElementImpl : UniElementImpl, UniImageElement {
    override var src: String = ""
        set(value) {
            field = value
            updateAttrs(utsMapOf("src" to value))
            loadBitmap(value)
        }
    override var onload: (() -> Unit)? = null
        set(value) {
            field = value
            // A bitmap that is already loaded fires the new callback right away
            if (value != null && this.bitmapRef?.get() != null) {
                value()
            }
        }
    override var onerror: (() -> Unit)? = null
    var payload: MutableMap<String, Any> = LinkedHashMap()
    /**
     * Holds the only reference this element owns to the loaded image, which keeps it from being
     * released; it is closed and nulled only in destoryBitmap.
     */
    private var bitmapRef: CloseableReference<CloseableImage>? = null
    private var bitmap: Bitmap? = null
    val textureId: Int = Counter.count

    constructor(data: INodeData, pageNode: PageNode) : super(data, pageNode)

    // The constructors below attach the element to the top page and register it with its DOM manager
    constructor(data: INodeData = NodeData("img-" + Counter.count, "image", utsMapOf(), utsMapOf())) : this(data, getTopPageNode()) {
        pageNode.getDomManager().addNode(this, data)
    }

    constructor(width: Number, data: INodeData = NodeData("img-" + Counter.count, "image", utsMapOf("width" to width), utsMapOf("width" to width))) : this(data, getTopPageNode()) {
        pageNode.getDomManager().addNode(this, data)
    }

    constructor(width: Number, height: Number, data: INodeData = NodeData("img-" + Counter.count, "image", utsMapOf("width" to width, "height" to height), utsMapOf("width" to width, "height" to height))) : this(data, getTopPageNode()) {
        pageNode.getDomManager().addNode(this, data)
    }

    /**
     * Does nothing unless the component is an ImageComponent, so with no such component neither
     * onload nor onerror ever fires.
     */
    private fun loadBitmap(value: String) {
        var component = component
        if (component is ImageComponent) {
            component.loadBitmap(value, object :ImageLoader.LoadCallback {
                override fun onSuccess(closeableReference: CloseableReference<CloseableImage>?) {
                    // The previous image is released first so that replacing src does not keep two
                    // images alive.
                    destoryBitmap()
                    // The clone is a separate reference that this element must close itself,
                    // independent of whatever the loader does with the one it passed in.
                    bitmapRef = closeableReference?.clone()
                    onload?.invoke()
                }
                override fun onFail(error: Any?) {
                    onerror?.invoke()
                }
                override fun onCancel() {
                    onerror?.invoke()
                }
            }, false)
        }
    }

    override fun getDefaultStyle(): Map<String, Any> {
        return utsMapOf("width" to "320", "height" to "240")
    }

    /**
     * Both heightFix and widthFix switch measurement to REPLACE; any other mode, or none, uses
     * DEFALUT; the rule is set before the base step so that it sees the choice.
     */
    override fun layoutBefore() {
        var mode = getAnyAttribute("mode")
        if (mode == "heightFix") {
            measureFuncRule = MeasureFuncRule.REPLACE
        } else if (mode == "widthFix") {
            measureFuncRule = MeasureFuncRule.REPLACE
        } else {
            measureFuncRule = MeasureFuncRule.DEFALUT
        }
        super.layoutBefore()
    }

    /**
     * Reports false for every tag name checked as a child.
     */
    override fun checkChildrenTag(name: String): Boolean {
        return false
    }

    override fun destroy() {
        super.destroy()
        destoryBitmap()
    }

    /**
     * Runs on the next release of a held image and is then cleared, so each assignment fires at
     * most once.
     */
    var destoryBitmapCallback:(() -> Unit)? = null
    /**
     * The reference part does nothing when no image is held, but payload is cleared on every call.
     */
    fun destoryBitmap() {
        if (this.bitmapRef != null) {
            CloseableReference.closeSafely(this.bitmapRef)
            this.bitmapRef = null
            destoryBitmapCallback?.invoke()
            destoryBitmapCallback = null
        }
        payload.clear()
    }

    override fun finalize() {
        super.finalize()
        destoryBitmap()
    }

    /**
     * The load is callback-based, so the first call can still return null and a later call finds
     * the bitmap once onSuccess has stored it; a held image that is not a CloseableBitmap also
     * yields null.
     */
    fun getBitmap(): Bitmap? {
        if (bitmapRef == null) {
            getAttribute("src")?.let {
                loadBitmap(it)
            }
        }
        val image = bitmapRef?.get()
        if (image is CloseableBitmap) {
            return image.underlyingBitmap
        }
        return null
    }

    /**
     * Order of sources: laid-out host view width in dip, then the measured layout width rounded,
     * then the style width when a width attribute exists, then the bitmap's pixel width, otherwise
     * 0.
     */
    override fun getWidth(): Number {
        val component = component
        val hostView = component?.hostView
        if (hostView != null) {
            return UniUtil.value2dip(hostView.width)
        }
        if (nodeMeasured) {
            return UniUtil.value2dip(layoutWidth).roundToInt()
        }

        if (hasAttribute("width")) {
            return UniUtil.value2dip(styleWidth.value)
        }

        // Reaching this point can start a load through getBitmap.
        var b = getBitmap()
        if (b != null) {
            return b.getWidth()
        }
        return 0
    }

    /**
     * Same fallback order as getWidth, using the height values.
     */
    override fun getHeight(): Number {
        val component = component
        val hostView = component?.hostView
        if (hostView != null) {
            return UniUtil.value2dip(hostView.height)
        }
        if (nodeMeasured) {
            return UniUtil.value2dip(layoutHeight).roundToInt()
        }

        if (hasAttribute("height")) {
            return UniUtil.value2dip(styleHeight.value)
        }

        var b = getBitmap()
        if (b != null) {
            return b.getHeight()
        }
        return 0
    }

    /**
     * Gives the bitmap's own pixel width and ignores layout; it is 0 until an image is held, and
     * asking can start a load.
     */
    public fun getImageWidth(): Number {
        var b = getBitmap()
        if (b != null) {
            return b.getWidth()
        }
        return 0
    }

    public fun getImageHeight(): Number {
        var b = getBitmap()
        if (b != null) {
            return b.getHeight()
        }
        return 0
    }
}
