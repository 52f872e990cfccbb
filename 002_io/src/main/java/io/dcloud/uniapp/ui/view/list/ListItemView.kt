package io.dcloud.uniapp.ui.view.list

import android.content.Context
import io.dcloud.uniapp.ui.view.UniView

/**
 * The host view of a list-item: a UniView that the list's RecyclerView places itself, so the item
 * component leaves its own position alone (ListItemComponent.isHostLayout).
 */
open class ListItemView(context: Context) : UniView(context)
