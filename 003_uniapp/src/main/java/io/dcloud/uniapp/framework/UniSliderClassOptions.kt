/*
 * Builds the Vue component options for the slider by copying its name, inheritAttrs, inject,
 * props, cast keys, emits, child components and styles from UniSlider.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.VueComponentOptions

internal object UniSliderClassOptions: () -> VueComponentOptions {
    override operator fun invoke(): VueComponentOptions = VueComponentOptions(
        name = UniSlider.name,
        inheritAttrs = UniSlider.inheritAttrs,
        __isBuiltIn = true,
        __uniElementName = "component",
        inject = UniSlider.inject,
        props = UniSlider.props,
        propsNeedCastKeys = UniSlider.propsNeedCastKeys,
        emits = UniSlider.emits,
        components = UniSlider.components,
        styles = UniSlider.styles
    )
}
