/*
 * Exposes InputComponent.setPlaceholderStyle as a no-argument function value that can be passed
 * around.
 */
package io.dcloud.uniapp.ui.component

class SetPlaceholderStyleLambda(private val component: InputComponent) :
        () -> Unit {
    fun applyPlaceholderStyle() {
        component.setPlaceholderStyle()
    }

    override fun invoke() {
        applyPlaceholderStyle()
    }
}
