/*
 * Builds the registration options for UniPickerView as a fresh VueComponentOptions per call,
 * taking every field from UniPickerView except virtualHost, fixed true, and type, fixed to
 * component.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.VueComponentOptions

internal object UniPickerViewClassOptions : () -> VueComponentOptions {
    override fun invoke(): VueComponentOptions {
        return VueComponentOptions(name = UniPickerView.name, inheritAttrs = UniPickerView.inheritAttrs, virtualHost = true, type = "component", inject = UniPickerView.inject, props = UniPickerView.props, propsNeedCastKeys = UniPickerView.propsNeedCastKeys, emits = UniPickerView.emits, components = UniPickerView.components, styles = UniPickerView.styles);
    }
}
