/*
 * Keeps a z-index for each child of a ViewGroup and a list of the children sorted by it, which
 * getChildDrawingOrder uses to map drawing positions to child indices. Changes to the order and
 * the add and remove callbacks update the map, pass its size to impl and rebuild the sorted list.
 * Children missing from the map count as 0.
 */
package io.dcloud.uniapp.util

import android.view.View
import android.view.ViewGroup
import androidx.core.view.children

class ViewGroupDrawingOrderManager(
	private val container: ViewGroup,
	private val impl: IViewGroupDrawingOrder
) {

	val mDrawingOrderMap: MutableMap<View, Int> by lazy { mutableMapOf() }

	private var mSortedChildren: MutableList<View> = mutableListOf<View>()


	private fun sortChild() {
		if (this.mDrawingOrderMap.isEmpty()) {
			this.mSortedChildren.clear()
		} else {
			// The sort is stable, so equal z-indexes keep child order: children A, B, C with only
			// B at 1 sort to A, C, B.
			this.mSortedChildren = this.container.children.sortedWith { a: View, b: View ->
				val aZIndex = this.mDrawingOrderMap.get(a) ?: 0
				val bZIndex = this.mDrawingOrderMap.get(b) ?: 0
				return@sortedWith compareValues(aZIndex, bZIndex)
			}.toMutableList()
		}
	}

	fun setDrawingOrder(view: View?, index: Int) {
		if (view == null) {
			return
		}
		// Zero is the default, so it removes the entry rather than storing it.
		if (index != 0) {
			this.mDrawingOrderMap.set(view, index)
		} else {
			this.mDrawingOrderMap.remove(view)
		}
		this.impl.enableChildrenDrawingOrder(this.mDrawingOrderMap.size)
		sortChild()
		this.container.invalidate()
	}

	fun getChildDrawingOrder(drawingPosition: Int): Int {
		// Needs a filled sorted list and a drawingPosition inside it, or the list lookup throws
		// IndexOutOfBoundsException.
		return container.indexOfChild(this.mSortedChildren[drawingPosition])
	}

	fun onViewAdded(child: View?) {
		sortChild()
	}

	fun onViewRemoved(child: View?) {
		mDrawingOrderMap.remove(child)
		this.impl.enableChildrenDrawingOrder(this.mDrawingOrderMap.size)
		sortChild()
		if (child != null) {
			this.mSortedChildren.remove(child)
		}
	}

	@get:JvmName("drawingOrderList")
	val drawingOrderList: List<View> get() = getDrawingOrderList()

	fun getDrawingOrderList(): List<View> {
		// Builds a new sorted list on each call from the current children, even when the map is
		// empty.
		return this.container.children.toMutableList().sortedWith { a: View, b: View ->
			val aZIndex = this.mDrawingOrderMap.get(a) ?: 0
			val bZIndex = this.mDrawingOrderMap.get(b) ?: 0
			return@sortedWith compareValues(aZIndex, bZIndex)
		}
	}
}
