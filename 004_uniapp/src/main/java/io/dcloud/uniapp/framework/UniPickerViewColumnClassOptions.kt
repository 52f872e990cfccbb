/*
 * Produces UniPickerViewColumn's Vue component options on demand.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.VueComponentOptions

internal object UniPickerViewColumnClassOptions : () -> VueComponentOptions {
    override fun invoke(): VueComponentOptions {
        // A new object each call: name, inheritAttrs, inject, props, propsNeedCastKeys, emits,
        // components and styles are read from UniPickerViewColumn, with virtualHost true.
        return VueComponentOptions(name = UniPickerViewColumn.name, inheritAttrs = UniPickerViewColumn.inheritAttrs, virtualHost = true, type = "component", inject = UniPickerViewColumn.inject, props = UniPickerViewColumn.props, propsNeedCastKeys = UniPickerViewColumn.propsNeedCastKeys, emits = UniPickerViewColumn.emits, components = UniPickerViewColumn.components, styles = UniPickerViewColumn.styles);
    }
}
