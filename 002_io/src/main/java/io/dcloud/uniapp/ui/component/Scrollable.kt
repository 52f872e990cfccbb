package io.dcloud.uniapp.ui.component

/**
 * A component that scrolls its content (scroll-view): scroll position and commands, and the
 * children pinned with position: sticky.
 */
interface Scrollable : IComponent {
    fun scrollToTop()
    fun scrollTo(component: IComponent, options: Map<String, Any>?)
    fun getScrollY(): Int
    fun getScrollX(): Int
    fun getOrientation(): Int
    fun isScrollable(): Boolean
    fun bindStickStyle(component: IComponent)
    fun unbindStickStyle(component: IComponent)
    fun getStickMap(): MutableMap<String, MutableMap<String, IComponent>>
}
