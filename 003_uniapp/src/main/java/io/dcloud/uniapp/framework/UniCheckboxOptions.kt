/*
 * Returns a fresh VueComponentOptions for the checkbox, taking its name, attribute inheritance,
 * props, emits, injections, components and styles from UniCheckbox, and always marking it as a
 * "component" renderer with setup enabled.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.VueComponentOptions

val UniCheckboxOptions: () -> VueComponentOptions = fun (): VueComponentOptions {
    return VueComponentOptions(
        name = UniCheckbox.name,
        _setupRenderer = true,
        renderer = "component",
        inheritAttrs = UniCheckbox.inheritAttrs,
        inject = UniCheckbox.inject,
        props = UniCheckbox.props,
        propsNeedCastKeys = UniCheckbox.propsNeedCastKeys,
        emits = UniCheckbox.emits,
        components = UniCheckbox.components,
        styles = UniCheckbox.styles
     )
}
