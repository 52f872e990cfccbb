package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.VueComponentOptions

internal object UniSliderClassOptions : () -> VueComponentOptions {
    override fun invoke(): VueComponentOptions {
        // Fresh options per invoke, copied field by field from UniSlider, with __isBuiltIn and
        // type fixed.
        return VueComponentOptions(name = UniSlider.name, inheritAttrs = UniSlider.inheritAttrs, __isBuiltIn = true, type = "component", inject = UniSlider.inject, props = UniSlider.props, propsNeedCastKeys = UniSlider.propsNeedCastKeys, emits = UniSlider.emits, components = UniSlider.components, styles = UniSlider.styles);
    }
}
