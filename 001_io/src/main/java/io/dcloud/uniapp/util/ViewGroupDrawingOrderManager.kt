/*
 * Keeps a map from child view to a drawing-order index for one ViewGroup and derives a copy of the
 * children sorted by that index. setDrawingOrder and onViewRemoved update the map, pass its size
 * to impl, rebuild the sorted list and, on set, invalidate the container. getChildDrawingOrder
 * maps a drawing position back to a child index through that list.
 */
package io.dcloud.uniapp.util

import android.view.View
import android.view.ViewGroup
import androidx.core.view.children

class ViewGroupDrawingOrderManager(private val container: ViewGroup, private val impl: IViewGroupDrawingOrder) {
    private var mSortedChildren = mutableListOf<View>()
    val mDrawingOrderMap by lazy {
        mutableMapOf<View, Int>()
    }

    private fun sortChild() {
        if (mDrawingOrderMap.isEmpty()) {
            mSortedChildren.clear()
            return
        }
        // sortedBy is stable, so children with no entry (treated as 0) keep their child order, and
        // negative indices draw before them.
        mSortedChildren = container.children.sortedBy { mDrawingOrderMap[it] ?: 0 }.toMutableList()
    }

    fun setDrawingOrder(view: View?, index: Int) {
        if (view == null) {
            return
        } else {
            if (index == 0) {
                mDrawingOrderMap.remove(view)
            } else {
                mDrawingOrderMap[view] = index
            }

            impl.enableChildrenDrawingOrder(mDrawingOrderMap.size)
            sortChild()

            container.invalidate()

            return
        }
    }

    fun getChildDrawingOrder(drawingPosition: Int): Int {
        // drawingPosition must be below the sorted list's size; the list is empty whenever the map
        // is empty.
        return container.indexOfChild(mSortedChildren[drawingPosition])
    }

    fun onViewAdded(child: View?) {
        sortChild()
    }

    fun onViewRemoved(child: View?) {
        mDrawingOrderMap.remove(child)
        impl.enableChildrenDrawingOrder(mDrawingOrderMap.size)
        sortChild()
        if (child != null) {
            mSortedChildren.remove(child)
        }
    }

    fun getDrawingOrderList(): List<View> {
        return container.children.toMutableList().sortedBy { mDrawingOrderMap[it] ?: 0 }
    }
}
