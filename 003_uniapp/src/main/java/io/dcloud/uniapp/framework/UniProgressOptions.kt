/*
 * Creates a new VueComponentOptions each time it is invoked, with all declarative fields taken
 * from UniProgress and only the "component" renderer and the _setupRenderer flag set as constants
 * here.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.VueComponentOptions

val UniProgressOptions: () -> VueComponentOptions = fun (): VueComponentOptions {
    return VueComponentOptions(
        name = UniProgress.name,
        _setupRenderer = true,
        renderer = "component",
        inheritAttrs = UniProgress.inheritAttrs,
        inject = UniProgress.inject,
        props = UniProgress.props,
        propsNeedCastKeys = UniProgress.propsNeedCastKeys,
        emits = UniProgress.emits,
        components = UniProgress.components,
        styles = UniProgress.styles
     )
}
