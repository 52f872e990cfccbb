/*
 * Open container component for one list item that builds a ListItemView from the context alone and
 * returns false from isHostLayout(); subclasses may override either.
 */
package io.dcloud.uniapp.ui.component.list

import android.content.Context

import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.component.BasicContainerComponent
import io.dcloud.uniapp.ui.component.IComponentData
import io.dcloud.uniapp.ui.view.list.ListItemView

open class ListItemComponent(proxy: PageProxy, componentData: IComponentData) :
    BasicContainerComponent<ListItemView>(proxy, componentData) {

    override fun initComponentView(context: Context): ListItemView {
        return ListItemView(context)
    }

    override fun isHostLayout(): Boolean {
        return false
    }
}
