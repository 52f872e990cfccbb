/*
 * Treats a sticky section as a virtual element that keeps a list of the sticky header elements
 * inserted into it. It exposes the first and last of those headers to the sticky-scrolling
 * interface, and each inserted header gets this section as its owner. Before layout it caches its
 * position, counting through any enclosing sections. After layout, when its nearest native
 * ancestor is a list view, it sums the padding of this section and every enclosing section. It
 * then applies that sum as offsets on its list-item children.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.transition.StickyHeader
import io.dcloud.transition.StickySection
import io.dcloud.uniapp.dom.flexbox.FlexEdge
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsArrayOf

class UniStickySectionElementImpl(data: INodeData, pageNode: PageNode) : UniElementImpl(data, pageNode), StickySection, UniStickySectionElement {
    /**
     * Raw padding in top, right, bottom, left order. It stays unconverted so nested sections can
     * sum it before layoutAfter turns it into pixels.
     */
    var padding: UTSArray<Number> = utsArrayOf(0.0, 0.0, 0.0, 0.0)
    private var index: Int = 0
    override fun getIndex(): Int = index
    /**
     * Defaults to true, and the current value is passed as the fallback when the attribute is
     * read.
     */
    private var pushPinnedHeader: Boolean = true
    override fun getPushPinnedHeader(): Boolean = pushPinnedHeader
    init{
        isVirtualNode = true
    }
    /**
     * Kept in insertion order, not DOM order, because a header inserted before a reference child
     * is still appended at the end here. This order decides which header counts as first and which
     * as last.
     */
    private val stickyHeaders: UTSArray<UniStickyHeaderElementImpl> = utsArrayOf()
    private fun checkStickyHeader(child: UniElement) {
        if (child is UniStickyHeaderElementImpl) {
            stickyHeaders.add(child)
            child.stickySection = this
        }
    }
    override fun insertBefore(newChild: UniElement): UniElement? {
        checkStickyHeader(newChild)
        return super.insertBefore(newChild)
    }

    override fun insertBefore(newChild: UniElement, refChild: UniElement?): UniElement? {
        checkStickyHeader(newChild)
        return super.insertBefore(newChild, refChild)
    }

    override fun removeChild(child: UniElement, destroy: Boolean, callback: (() -> Unit)?): UniElement? {
        val node = super.removeChild(child, destroy, callback)
        // Runs after the removal whatever the child's type; a child that is not a header is simply
        // not found in the list.
        stickyHeaders.remove(child)
        return node
    }

    override fun layoutBefore() {
        // Cached here so getIndex returns the position taken before this layout pass, instead of
        // walking the parents on every call.
        index = stickySectionIndex
    }

    /**
     * Position in the parent plus the parent's own value when the parent is also a section, so
     * nesting adds up. A section at index 2 inside a section at index 1 of the list yields 3. A
     * detached section yields 0.
     */
    val stickySectionIndex: Int
        get() {
            val parentNode = getParent()
            if (parentNode != null) {
                val index = parentNode.indexOf(this)
                if (parentNode is UniStickySectionElementImpl) {
                    return index + parentNode.stickySectionIndex
                }
                return index
            }
            return 0
        }

    override fun setAttrProp(key: String, value: Any?, componentProps: MutableMap<String, Any?>?): Boolean {
        when(key){
            "padding" -> {
                // A value that is not an array is ignored but still reported as handled. An array
                // needs at least four entries.
                if (value is UTSArray<*>) {
                    padding = value as UTSArray<Number>
                    setPadding(FlexEdge.TOP, UniUtil.value2px(padding[0]))
                    setPadding(FlexEdge.RIGHT, UniUtil.value2px(padding[1]))
                    setPadding(FlexEdge.BOTTOM, UniUtil.value2px(padding[2]))
                    setPadding(FlexEdge.LEFT, UniUtil.value2px(padding[3]))
                }
                return true
            }
            "pushPinnedHeader" -> {
                pushPinnedHeader = UniUtil.getBoolean(value,pushPinnedHeader)
                return true
            }
            else -> return false
        }

    }

    /**
     * Adds this section's raw padding to the accumulator, then recurses upward while the parent is
     * also a section. With 10 on top here and 5 on the outer section, paddingTop ends at 15.
     */
    private fun initSectionParentPaddingData(parentPaddingData: paddingData){
        parentPaddingData.paddingTop += padding[0].toFloat()
        parentPaddingData.paddingRight += padding[1].toFloat()
        parentPaddingData.paddingBottom += padding[2].toFloat()
        parentPaddingData.paddingLeft += padding[3].toFloat()
        if (getParent() is UniStickySectionElementImpl) {
            (getParent() as UniStickySectionElementImpl).initSectionParentPaddingData(parentPaddingData)
        }
    }

    override fun layoutAfter() {
        // 根据各级 section 的 padding 校正子列表项的偏移量
        val parentUniElement = pageNode.domManager.findNativeAncestor(this)
        if (parentUniElement is UniListViewElementImpl) {
            val parentPaddingData = paddingData()
            initSectionParentPaddingData(parentPaddingData)
            val paddingTop = parentPaddingData.paddingTop
            val paddingRight = parentPaddingData.paddingRight
            val paddingBottom = parentPaddingData.paddingBottom
            val paddingLeft = parentPaddingData.paddingLeft
            // Nothing is offset when every summed side is zero or less.
            if(paddingTop > 0 || paddingRight > 0|| paddingBottom > 0|| paddingLeft > 0){
                // 子节点列表项偏移
                val childLength = childNodes.size
                var minIndex = 0
                // 优化，只处理第一个有效元素上的偏移量
                getFirstListItemChild()?.let { child ->
                    if (paddingTop > 0){
                        child.listItemOffsetTop = UniUtil.value2px(paddingTop)
                    }
                }
                // 优化，只处理最后一个有效元素上的偏移量
                getLastListItemChild()?.let { child ->
                    if (paddingBottom > 0){
                        child.listItemOffsetBottom = UniUtil.value2px(paddingBottom)
                    }
                }
                // Left and right offsets go on every list-item child, while the top and bottom
                // offsets above went only on the first and last list items.
                for (i in minIndex until childLength) {
                    childNodes[i].let { child ->
                        if (child is UniListItemElementImpl) {
                            //忽略  listItemOffsetTop 和 listItemOffsetBottom 属性
                            child.listItemOffsetLeft = UniUtil.value2px(paddingLeft)
                            child.listItemOffsetRight = UniUtil.value2px(paddingRight)
                        }
                    }
                }
            }
        }
        super.layoutAfter()
    }

    private fun getFirstListItemChild(): UniListItemElementImpl? {
        for (i in 0 until childNodes.size) {
            val child = childNodes[i] as UniElement
            if(child is UniListItemElementImpl){
                return child
            }
        }
        return null
    }
    private fun getLastListItemChild(): UniListItemElementImpl? {
        for (i in childNodes.size - 1 downTo 0) {
            val child = childNodes[i] as UniElement
            if(child is UniListItemElementImpl){
                return child
            }
        }
        return null
    }

    class paddingData(){
        var paddingTop : Float = 0f
        var paddingRight : Float = 0f
        var paddingBottom : Float = 0f
        var paddingLeft : Float = 0f
    }

    override fun updateStyle(map: io.dcloud.uts.Map<String, Any?>) {
        // uni.UniStickySectionElement 暂无样式属性
    }

    override fun getLastStickyHeader(): StickyHeader? {
        if (stickyHeaders.isNotEmpty()) {
            return stickyHeaders.last().stickyHeaderView
        }
        return null
    }

    val firstStickyHeader: StickyHeader?
        get() {
            if (stickyHeaders.isNotEmpty()) {
                return stickyHeaders.first().stickyHeaderView
            }
            return null
        }

}
