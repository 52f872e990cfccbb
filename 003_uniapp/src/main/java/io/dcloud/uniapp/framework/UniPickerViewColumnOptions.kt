/*
 * Builds the option set for a picker view column: every call returns a new VueComponentOptions
 * whose metadata (props, emits, injections, components, styles and related flags) is read from
 * UniPickerViewColumn, with renderer "component" and _setupRenderer true.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.VueComponentOptions

val UniPickerViewColumnOptions: () -> VueComponentOptions = fun (): VueComponentOptions {
    return VueComponentOptions(
        name = UniPickerViewColumn.name,
        _setupRenderer = true,
        renderer = "component",
        inheritAttrs = UniPickerViewColumn.inheritAttrs,
        inject = UniPickerViewColumn.inject,
        props = UniPickerViewColumn.props,
        propsNeedCastKeys = UniPickerViewColumn.propsNeedCastKeys,
        emits = UniPickerViewColumn.emits,
        components = UniPickerViewColumn.components,
        styles = UniPickerViewColumn.styles
     )
}
