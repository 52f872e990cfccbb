/*
 * Supplies Vue component options for UniCheckbox, built anew on every invoke from the component's
 * own static metadata.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.VueComponentOptions

internal object UniCheckboxClassOptions : () -> VueComponentOptions {
    override fun invoke(): VueComponentOptions {
        // virtualHost and type are fixed here; all other fields mirror UniCheckbox.
        return VueComponentOptions(name = UniCheckbox.name, inheritAttrs = UniCheckbox.inheritAttrs, virtualHost = true, type = "component", inject = UniCheckbox.inject, props = UniCheckbox.props, propsNeedCastKeys = UniCheckbox.propsNeedCastKeys, emits = UniCheckbox.emits, components = UniCheckbox.components, styles = UniCheckbox.styles);
    }
}
