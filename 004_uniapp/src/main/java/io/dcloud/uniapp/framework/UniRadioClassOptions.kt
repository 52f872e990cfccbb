/*
 * Creates UniRadio's Vue component options, copying its metadata field by field into a new
 * VueComponentOptions marked as a virtual host of type component.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.VueComponentOptions

internal object UniRadioClassOptions : () -> VueComponentOptions {
    override fun invoke(): VueComponentOptions {
        return VueComponentOptions(name = UniRadio.name, inheritAttrs = UniRadio.inheritAttrs, virtualHost = true, type = "component", inject = UniRadio.inject, props = UniRadio.props, propsNeedCastKeys = UniRadio.propsNeedCastKeys, emits = UniRadio.emits, components = UniRadio.components, styles = UniRadio.styles);
    }
}
