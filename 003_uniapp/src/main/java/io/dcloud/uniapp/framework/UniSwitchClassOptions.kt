/*
 * Builds the Vue component options for the switch by copying its name, inheritAttrs, inject,
 * props, cast keys, emits, child components and styles from UniSwitch.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.VueComponentOptions

internal object UniSwitchClassOptions: () -> VueComponentOptions {
    override operator fun invoke(): VueComponentOptions = VueComponentOptions(
        name = UniSwitch.name,
        inheritAttrs = UniSwitch.inheritAttrs,
        __isBuiltIn = true,
        __uniElementName = "component",
        inject = UniSwitch.inject,
        props = UniSwitch.props,
        propsNeedCastKeys = UniSwitch.propsNeedCastKeys,
        emits = UniSwitch.emits,
        components = UniSwitch.components,
        styles = UniSwitch.styles
    )
}
