package io.dcloud.uniapp.runtime

import io.dcloud.uts.UTSArray

/**
 * One observed element whose layout size changed: the element and its content box.
 */
class UniResizeObserverEntry(val target: UniElement, val contentRect: DOMRect)

/**
 * Reports size changes of the observed elements. Elements resized during a layout pass
 * (elementResize) are collected per page and handed to the callback once that page has rendered
 * (onPageRenderAfter), one entry per element.
 */
class UniResizeObserver(private val callback: (entries: UTSArray<UniResizeObserverEntry>) -> Unit) {
    private val elements = ArrayList<UniElementImpl>()
    private val pages = HashSet<String>()
    private val pending = LinkedHashMap<String, LinkedHashSet<UniElementImpl>>()

    fun observe(element: UniElement) {
        val impl = element as? UniElementImpl ?: return
        if (elements.contains(impl)) {
            return
        }
        elements.add(impl)
        impl.registerResizeObserver(this)
        if (pages.add(impl.getPageId())) {
            impl.pageNode.registerResizeObserver(this)
        }
    }

    fun unobserve(element: UniElement) {
        val impl = element as? UniElementImpl ?: return
        elements.remove(impl)
        impl.unregisterResizeObserver(this)
        pending[impl.getPageId()]?.remove(impl)
    }

    fun disconnect() {
        for (element in elements) {
            element.unregisterResizeObserver(this)
        }
        elements.clear()
        pending.clear()
    }

    /**
     * Called by an observed element after its layout size changed.
     */
    fun elementResize(element: UniElementImpl) {
        if (!elements.contains(element)) {
            return
        }
        pending.getOrPut(element.getPageId()) { LinkedHashSet() }.add(element)
    }

    fun onPageRenderAfter(pageId: String) {
        val resized = pending.remove(pageId) ?: return
        val entries = UTSArray<UniResizeObserverEntry>()
        for (element in resized) {
            if (!element.isDestroy) {
                entries.add(UniResizeObserverEntry(element, element.getContentRect()))
            }
        }
        if (entries.isNotEmpty()) {
            callback(entries)
        }
    }

    fun onPageDestroy(pageId: String) {
        pending.remove(pageId)
        pages.remove(pageId)
        elements.removeAll { it.getPageId() == pageId }
    }
}
