/*
 * Factory for UniCheckboxGroup's component options: each call returns a new VueComponentOptions
 * whose name, inject, props, cast keys, emits, components and styles come from UniCheckboxGroup.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.VueComponentOptions

internal object UniCheckboxGroupClassOptions : () -> VueComponentOptions {
    override fun invoke(): VueComponentOptions {
        // Always marked as a virtual-host component.
        return VueComponentOptions(name = UniCheckboxGroup.name, inheritAttrs = UniCheckboxGroup.inheritAttrs, virtualHost = true, type = "component", inject = UniCheckboxGroup.inject, props = UniCheckboxGroup.props, propsNeedCastKeys = UniCheckboxGroup.propsNeedCastKeys, emits = UniCheckboxGroup.emits, components = UniCheckboxGroup.components, styles = UniCheckboxGroup.styles);
    }
}
