/*
 * Handles a tab tap by finding the tapped entry in the tab list and switching to its pagePath, but
 * only when that path resolves to a known page route.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.extapi.switchTab
import io.dcloud.uniapp.framework.extapi.SwitchTabOptions
import io.dcloud.uniapp.framework.runtime.findPageRoute
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.runtime.UniTabTapEvent
import io.dcloud.uniapp.vue.shared.isString
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.console

internal class TabTapHandler: (UniEvent) -> Unit {
    val list: UTSArray<Any>?;
    constructor(list: UTSArray<Any>?) : super() {
        this.list = list;
    } 
    override fun invoke(event: UniEvent) {
        val index = (event as UniTabTapEvent).getIndex().toInt();
        // A tap on the index already held in selected0 does nothing, so no switchTab call is made.
        if (index != selected0) {
            // The list must be non-null and the index within its bounds, and each entry must be a
            // map whose pagePath is a String, or the assertion, indexing or casts throw.
            val item: Map<String, Any> = list!![index] as Map<String, Any>;
            val pagePath: String = item["pagePath"] as String;
            // If findPageRoute returns null for the path, no switch happens and only an error is
            // logged.
            if (isString(pagePath) && findPageRoute(pagePath) != null) {
                switchTab(SwitchTabOptions(url = pagePath));
            } else {
                console.error("switchTab: pagePath not found");
            }
        }
    }
}
