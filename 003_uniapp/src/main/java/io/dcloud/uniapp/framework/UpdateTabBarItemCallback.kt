/*
 * Runs once per tab bar item, writes the current shared index into the item, passes the item to
 * the tab bar, and then advances the index.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.runtime.UniTabsElement
import io.dcloud.uts.Map
import io.dcloud.uts.inc
import kotlin.jvm.internal.Ref

internal class UpdateTabBarItemCallback: (Map<String, Any>, Number) -> Unit {
    /**
     * The counter sits in a shared Ref, so increments carry over between calls, and a counter that
     * starts at 0 gives items 0, 1 and 2 in the order they are visited.
     */
    val index: Ref.ObjectRef<Number>;
    val tab_bar: UniTabsElement;
    constructor(index: Ref.ObjectRef<Number>, tab_bar: UniTabsElement) : super() {
        this.index = index;
        this.tab_bar = tab_bar;
    } 
    override fun invoke(item: Map<String, Any>, _key: Number) {
        item["index"] = index.element;
        tab_bar.setTabBarItem(item);
        index.element++;
    }
}
