package io.dcloud.uniapp.ui.component.waterflow

import android.content.Context
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.component.BasicContainerComponent
import io.dcloud.uniapp.ui.component.IComponentData
import io.dcloud.uniapp.ui.view.waterflow.UniFlowItemView

/**
 * A waterflow cell. The adapter puts its host view into a holder view that the staggered layout
 * places, so the component only sizes it.
 */
class FLowItemComponent(proxy: PageProxy, componentData: IComponentData) :
    BasicContainerComponent<UniFlowItemView>(proxy, componentData) {

    override fun initComponentView(context: Context): UniFlowItemView {
        return UniFlowItemView(context)
    }

    override fun isHostLayout(): Boolean {
        return false
    }
}
