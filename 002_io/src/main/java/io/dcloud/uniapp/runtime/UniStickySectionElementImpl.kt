/*
 * Implements a sticky list section as a virtual node that keeps track of its sticky header
 * children and passes its padding on to its list items. The insertBefore overrides register header
 * children, and removeChild drops them; the first and last header properties expose those headers'
 * stickyHeaderView. Before layout, index is recomputed by summing positions up the chain of nested
 * sections. After layout, if the domManager reports a list view as parent, the padding summed over
 * this section and its section ancestors becomes list-item offsets. Top padding goes to the first
 * item, bottom to the last, and left and right to every item.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.transition.StickyHeader
import io.dcloud.transition.StickySection
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsArrayOf

class UniStickySectionElementImpl(data: INodeData, pageNode: PageNode) : UniElementImpl(data, pageNode), StickySection, UniStickySectionElement {
    init {
        setVirtualNode(true)
    }

    /**
     * Defaults to true and is only changed through the "pushPinnedHeader" attribute in
     * setAttrProp.
     */
    override var pushPinnedHeader = true
    /**
     * Overwritten on every layoutBefore with getStickySectionIndex.
     */
    override var index = 0

    /**
     * Accumulator for initSectionParentPaddingData; all sides start at zero, so the totals come
     * only from section padding.
     */
    class paddingData {
        var paddingTop: Float = 0f
        var paddingRight: Float = 0f
        var paddingBottom: Float = 0f
        var paddingLeft: Float = 0f;
    }
    /**
     * Order is top, right, bottom, left, matching the edges in setAttrProp. Raw values are kept
     * here and converted with value2px only where applied. A replacement array needs at least four
     * entries, or the indexed reads fail.
     */
    var padding:UTSArray<Number> = utsArrayOf(0.0,0.0,0.0,0.0)
    /**
     * Headers are appended in insertion order whatever refChild is, so first and last follow that
     * order, not tree position.
     */
    private val stickyHeaders = UTSArray<UniStickyHeaderElementImpl>()
    /**
     * Non-header children are ignored; a header gets a back-reference to this section.
     */
    private fun checkStickyHeader(child: UniElement) {
        if (child is UniStickyHeaderElementImpl) {
            stickyHeaders.add(child)
            child.stickySection = this
        }
    }
    /**
     * Adds this section's padding and then recurses while the parent is also a sticky section, so
     * nested sections add up. Example: outer top 10 and inner top 5 give the inner section a
     * paddingTop of 15.
     */
    private fun initSectionParentPaddingData(data: paddingData) {
        data.paddingTop += padding[0].toFloat()
        data.paddingRight = data.paddingRight + padding[1].toFloat()
        data.paddingBottom = data.paddingBottom + padding[2].toFloat()
        data.paddingLeft = data.paddingLeft + padding[3].toFloat()
        val parentSection = this.parent
        if (parentSection is UniStickySectionElementImpl) {
            parentSection.initSectionParentPaddingData(data)
        }
    }
    /**
     * Linear scan of direct children; null when no list item exists.
     */
    private fun getFirstListItemChild(): UniListItemElementImpl? {
        val size = this.childNodes.size
        for (i in 0 until size) {
            val child = this.childNodes[i] as UniElement
            if (child is UniListItemElementImpl) {
                return child
            }
        }
        return null
    }
    private fun getLastListItemChild(): UniListItemElementImpl? {
        var i = this.childNodes.size - 1
        while (i >= 0) {
            val child = this.childNodes[i] as UniElement
            if (child is UniListItemElementImpl) {
                return child
            }
            i -= 1
        }
        return null
    }

    /**
     * Null when no header has been registered.
     */
    override val lastStickyHeader: StickyHeader?
        get() {
            if (stickyHeaders.isNotEmpty()) {
                val header = stickyHeaders.last()
                return header.stickyHeaderView
            }
            return null
        }
    val firstStickyHeader: StickyHeader?
        get() {
            if (stickyHeaders.isNotEmpty()) {
                val header = stickyHeaders.first()
                return header.stickyHeaderView
            }
            return null
        }

    override fun insertBefore(newChild: UniElement): UniElement? {
        checkStickyHeader(newChild)
        return super.insertBefore(newChild)
    }

    override fun insertBefore(newChild: UniElement, refChild: UniElement?): UniElement? {
        checkStickyHeader(newChild)
        return super.insertBefore(newChild, refChild)
    }

    /**
     * The child leaves the header list only after the base removal has run.
     */
    override fun removeChild(child: UniElement, destroy: Boolean, callback: (() -> Unit)?): UniElement? {
        val n = super.removeChild(child, destroy, callback)
        stickyHeaders.remove(child)
        return n
    }
    override fun layoutBefore() {
        this.index = this.getStickySectionIndex()
    }
    /**
     * Position in parent plus the parent's own section index, repeated up the chain. Example:
     * second child (1) of a section at position 2 in the list gives 3. With no parent the result
     * is 0.
     */
    fun getStickySectionIndex(): Int {
        var idx = 0
        val parent = this.parent
        if(parent != null) {
            idx = parent.indexOf(this)
            if(parent is UniStickySectionElementImpl) {
                idx += parent.getStickySectionIndex()
            }
        }
        return idx
    }

    /**
     * The "padding" key always counts as handled. A value that is not a number array leaves
     * padding unchanged. Keys other than the two handled here return false without calling super.
     */
    override fun setAttrProp(key: String, value: Any?, componentProps: Map<String, Any?>?): Boolean {
        if ("padding" == key) {
            val paddings = value as? UTSArray<Number>
            if(paddings != null) {
                padding = paddings
                this.setPadding(FlexNodeStyle.Edge.EDGE_TOP, UniUtil.value2px(padding[0]))
                this.setPadding(FlexNodeStyle.Edge.EDGE_RIGHT, UniUtil.value2px(padding[1]))
                this.setPadding(FlexNodeStyle.Edge.EDGE_BOTTOM, UniUtil.value2px(padding[2]))
                this.setPadding(FlexNodeStyle.Edge.EDGE_LEFT, UniUtil.value2px(padding[3]))
            }
            return true
        }
        if ("pushPinnedHeader" == key) {
            pushPinnedHeader = UniUtil.getBoolean(value, this.pushPinnedHeader)
            return true
        }
        return false
    }
    /**
     * Empty body, so style map updates are not applied to this element.
     */
    override fun updateStyle(map: io.dcloud.uts.Map<String, Any?>) {

    }

    /**
     * Offsets are set before super.layoutAfter so the base pass runs with them in place.
     */
    override fun layoutAfter() {

        val parent = pageNode.domManager.getParentNode(this)
        if (parent is UniListViewElementImpl) {
            // 获取父section的padding, 赋值给子item
            val parentPadding = paddingData()
            initSectionParentPaddingData(parentPadding)
            val pdTop = parentPadding.paddingTop
            val pdRight = parentPadding.paddingRight
            val pdBottom = parentPadding.paddingBottom
            val pdLeft = parentPadding.paddingLeft
            // Skipped when no side total is positive. Once any side is positive, left and right
            // are applied to every item even when their totals are zero.
            if (pdTop > 0 || pdRight > 0 || pdBottom > 0 || pdLeft > 0) {
                val size = this.childNodes.size
                var firstListItem = getFirstListItemChild()
                // Example: a total top of 10 gives the first list item an offset of value2px(10);
                // items between first and last get no top offset.
                if (firstListItem != null && pdTop > 0) {
                    firstListItem.setListItemOffsetTop(UniUtil.value2px(pdTop))
                }
                var lastListItem = getLastListItemChild()
                if (lastListItem != null && pdBottom > 0) {
                    lastListItem.setListItemOffsetBottom(UniUtil.value2px(pdBottom))
                }
                // Only direct children of type UniListItemElementImpl get offsets.
                for (i in 0 until size) {
                    val item = this.childNodes[i] as UniElement
                    if (item is UniListItemElementImpl) {
                        item.setListItemOffsetLeft(UniUtil.value2px(pdLeft))
                        item.setListItemOffsetRight(UniUtil.value2px(pdRight))
                    }
                }
            }
        }

        super.layoutAfter()
    }
}
