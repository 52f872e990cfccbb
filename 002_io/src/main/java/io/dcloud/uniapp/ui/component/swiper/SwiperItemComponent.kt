package io.dcloud.uniapp.ui.component.swiper

import android.content.Context
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.component.BasicContainerComponent
import io.dcloud.uniapp.ui.component.IComponentData
import io.dcloud.uniapp.ui.view.UniView

/**
 * A swiper page. Its host view lives in a pager holder that places it, so the component leaves
 * its own position alone and only sizes it.
 */
class SwiperItemComponent(proxy: PageProxy, componentData: IComponentData) :
    BasicContainerComponent<UniView>(proxy, componentData) {

    override fun initComponentView(context: Context): UniView {
        return UniView(context)
    }

    override fun isHostLayout(): Boolean {
        return false
    }
}
