/*
 * Produces a new VueComponentOptions whose declarative settings all come from UniForm, while the
 * renderer kind "component" and the _setupRenderer flag are fixed constants rather than form data.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.VueComponentOptions

val UniFormOptions: () -> VueComponentOptions = fun (): VueComponentOptions {
    return VueComponentOptions(
        name = UniForm.name,
        _setupRenderer = true,
        renderer = "component",
        inheritAttrs = UniForm.inheritAttrs,
        inject = UniForm.inject,
        props = UniForm.props,
        propsNeedCastKeys = UniForm.propsNeedCastKeys,
        emits = UniForm.emits,
        components = UniForm.components,
        styles = UniForm.styles
     )
}
