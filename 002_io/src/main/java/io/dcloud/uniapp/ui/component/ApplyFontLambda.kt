/*
 * Wraps InputComponent.applyFont as a no-argument function, then asks the host edit view, when
 * present, to lay out again.
 */
package io.dcloud.uniapp.ui.component

class ApplyFontLambda(private val component: InputComponent) : () -> Unit {
    fun applyFontAndRelayout() {
        component.applyFont()
        // 字体变化后重新布局
        val uniEditText = component.hostView
        uniEditText?.requestLayout()
    }

    override fun invoke() {
        applyFontAndRelayout()
    }
}
