package io.dcloud.uniapp.ui.view.waterflow

import android.view.View
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uniapp.ui.view.list.UniRecyclerViewHolder

/** A waterflow holder with the flow-item node it shows. */
class UniFlowViewHolder(itemView: View, node: UniElementImpl?) : UniRecyclerViewHolder(itemView, node)
