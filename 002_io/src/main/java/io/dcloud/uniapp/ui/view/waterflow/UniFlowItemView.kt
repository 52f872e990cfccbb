package io.dcloud.uniapp.ui.view.waterflow

import android.content.Context
import io.dcloud.uniapp.ui.view.UniView

/** The host view of a flow-item; it sits in a UniFlowHolderView that the staggered layout places. */
open class UniFlowItemView(context: Context) : UniView(context)
