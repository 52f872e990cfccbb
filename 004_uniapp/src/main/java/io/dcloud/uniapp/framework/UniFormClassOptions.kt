/*
 * Returns new VueComponentOptions for UniForm on each call, copying its metadata and setting
 * virtualHost to true and type to component.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.VueComponentOptions

internal object UniFormClassOptions : () -> VueComponentOptions {
    override fun invoke(): VueComponentOptions {
        return VueComponentOptions(name = UniForm.name, inheritAttrs = UniForm.inheritAttrs, virtualHost = true, type = "component", inject = UniForm.inject, props = UniForm.props, propsNeedCastKeys = UniForm.propsNeedCastKeys, emits = UniForm.emits, components = UniForm.components, styles = UniForm.styles);
    }
}
