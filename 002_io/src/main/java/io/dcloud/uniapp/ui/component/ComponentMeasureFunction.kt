package io.dcloud.uniapp.ui.component

import io.dcloud.uniapp.dom.flexbox.FlexMeasureMode

/** Measures a component for the flex layout; the result packs width and height (FlexOutput.make). */
fun interface ComponentMeasureFunction {
    fun measure(component: IComponent, width: Float, widthMode: FlexMeasureMode, height: Float, heightMode: FlexMeasureMode): Long
}
