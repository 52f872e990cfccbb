package io.dcloud.uniapp.ui.component

import android.view.ViewGroup
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.view.UniView

/**
 * The page body, the root of a page's components. Its host view goes into the page's render
 * container, where the fixed views also go.
 */
class BodyComponent(proxy: PageProxy, componentData: IComponentData) : ViewComponent(proxy, componentData) {

    override fun onHostViewInitialized(view: UniView) {
        super.onHostViewInitialized(view)
        val container = proxy.getRenderContainerView() ?: return
        if (view.parent !== container) {
            (view.parent as? ViewGroup)?.removeView(view)
            container.addView(view, 0)
        }
    }
}
