package io.dcloud.uniapp.framework

import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uts.console

internal class NormalPageElementById(private val vm: Page) : (String) -> UniElement? {
    override fun invoke(id: String): UniElement? {
        // Page elements are looked up from the parent of the page's root element
        val bodyNode = vm.`$el`?.parentNode;
        // A page without a root element, or a root without a parent, logs a warning and yields
        // null instead of throwing.
        if (bodyNode === null) {
            console.warn("bodyNode is null");
            return null;
        }
        // Querying from the parent keeps the root itself within the searched subtree.
        return bodyNode.querySelector("#" + id);
    }
}
