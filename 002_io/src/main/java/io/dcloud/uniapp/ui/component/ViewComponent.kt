package io.dcloud.uniapp.ui.component

import android.content.Context
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.view.UniView

/**
 * The view component (and the default for tags without their own): a flex box whose host view is a
 * UniView; styles, events, overflow and z-order come from BasicComponent.
 */
open class ViewComponent(proxy: PageProxy, componentData: IComponentData) :
    BasicContainerComponent<UniView>(proxy, componentData) {

    override fun initComponentView(context: Context): UniView {
        return UniView(context)
    }
}
