/*
 * Assembles a new VueComponentOptions for the radio group from UniRadioGroup's declared name,
 * attribute inheritance, props, cast keys, emits, injections, components and styles, always using
 * renderer "component" with _setupRenderer on.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.VueComponentOptions

val UniRadioGroupOptions: () -> VueComponentOptions = fun (): VueComponentOptions {
    return VueComponentOptions(
        name = UniRadioGroup.name,
        _setupRenderer = true,
        renderer = "component",
        inheritAttrs = UniRadioGroup.inheritAttrs,
        inject = UniRadioGroup.inject,
        props = UniRadioGroup.props,
        propsNeedCastKeys = UniRadioGroup.propsNeedCastKeys,
        emits = UniRadioGroup.emits,
        components = UniRadioGroup.components,
        styles = UniRadioGroup.styles
     )
}
