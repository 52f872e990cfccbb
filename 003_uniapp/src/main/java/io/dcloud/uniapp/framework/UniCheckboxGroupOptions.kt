/*
 * Builds a new VueComponentOptions on every call, filling the name, props, cast keys, emits,
 * injections, child components and styles from UniCheckboxGroup's declarations, with the renderer
 * fixed to "component" and _setupRenderer enabled.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.VueComponentOptions

val UniCheckboxGroupOptions: () -> VueComponentOptions = fun (): VueComponentOptions {
    return VueComponentOptions(
        name = UniCheckboxGroup.name,
        _setupRenderer = true,
        renderer = "component",
        inheritAttrs = UniCheckboxGroup.inheritAttrs,
        inject = UniCheckboxGroup.inject,
        props = UniCheckboxGroup.props,
        propsNeedCastKeys = UniCheckboxGroup.propsNeedCastKeys,
        emits = UniCheckboxGroup.emits,
        components = UniCheckboxGroup.components,
        styles = UniCheckboxGroup.styles
     )
}
