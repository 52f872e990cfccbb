/*
 * Creates a UniSlider for the given component instance, and the renderer string plays no part.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.ComponentInternalInstance

internal object UniSliderClassFactory: (ComponentInternalInstance, String?) -> UniSlider {
    override operator fun invoke(instance: ComponentInternalInstance, renderer: String?): UniSlider = UniSlider(instance)
}
