package io.dcloud.uniapp.ui.view.list

/** An item position whose list data changed (inserted, removed or range-changed). */
typealias LcpRecyclerData = Int
