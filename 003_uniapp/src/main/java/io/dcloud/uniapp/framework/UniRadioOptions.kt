/*
 * Returns a fresh VueComponentOptions for a single radio, with its metadata read from UniRadio and
 * the renderer fixed to "component" with setup enabled.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.VueComponentOptions

val UniRadioOptions: () -> VueComponentOptions = fun (): VueComponentOptions {
    return VueComponentOptions(
        name = UniRadio.name,
        _setupRenderer = true,
        renderer = "component",
        inheritAttrs = UniRadio.inheritAttrs,
        inject = UniRadio.inject,
        props = UniRadio.props,
        propsNeedCastKeys = UniRadio.propsNeedCastKeys,
        emits = UniRadio.emits,
        components = UniRadio.components,
        styles = UniRadio.styles
     )
}
