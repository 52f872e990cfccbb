package io.dcloud.uniapp.util

/** A ViewGroup that draws its children in the order its ViewGroupDrawingOrderManager keeps (z-index). */
interface IViewGroupDrawingOrder {
    val drawingOrderManager: ViewGroupDrawingOrderManager

    /** Called with the number of children that have a drawing order; 0 turns custom ordering off. */
    fun enableChildrenDrawingOrder(count: Int)
}
