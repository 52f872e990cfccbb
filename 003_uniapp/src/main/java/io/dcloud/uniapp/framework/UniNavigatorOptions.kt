/*
 * Assembles a new VueComponentOptions on every call from UniNavigator's declared name, props, cast
 * keys, emits, injections, components and styles, pinning renderer to "component" and turning on
 * _setupRenderer.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.VueComponentOptions

val UniNavigatorOptions: () -> VueComponentOptions = fun (): VueComponentOptions {
    return VueComponentOptions(
        name = UniNavigator.name,
        _setupRenderer = true,
        renderer = "component",
        inheritAttrs = UniNavigator.inheritAttrs,
        inject = UniNavigator.inject,
        props = UniNavigator.props,
        propsNeedCastKeys = UniNavigator.propsNeedCastKeys,
        emits = UniNavigator.emits,
        components = UniNavigator.components,
        styles = UniNavigator.styles
     )
}
