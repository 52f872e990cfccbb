/*
 * Returns a freshly built VueComponentOptions for the picker view, drawing its name, props, cast
 * keys, emits, injections, child components and styles from UniPickerView, and fixing renderer to
 * "component" with setup enabled.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.VueComponentOptions

val UniPickerViewOptions: () -> VueComponentOptions = fun (): VueComponentOptions {
    return VueComponentOptions(
        name = UniPickerView.name,
        _setupRenderer = true,
        renderer = "component",
        inheritAttrs = UniPickerView.inheritAttrs,
        inject = UniPickerView.inject,
        props = UniPickerView.props,
        propsNeedCastKeys = UniPickerView.propsNeedCastKeys,
        emits = UniPickerView.emits,
        components = UniPickerView.components,
        styles = UniPickerView.styles
     )
}
