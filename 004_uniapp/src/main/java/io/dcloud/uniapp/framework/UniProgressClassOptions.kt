/*
 * Supplies UniProgress's component options, rebuilt on each invoke by reading UniProgress's fields
 * at call time rather than once, and marked as a virtual host.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.VueComponentOptions

internal object UniProgressClassOptions : () -> VueComponentOptions {
    override fun invoke(): VueComponentOptions {
        return VueComponentOptions(name = UniProgress.name, inheritAttrs = UniProgress.inheritAttrs, virtualHost = true, type = "component", inject = UniProgress.inject, props = UniProgress.props, propsNeedCastKeys = UniProgress.propsNeedCastKeys, emits = UniProgress.emits, components = UniProgress.components, styles = UniProgress.styles);
    }
}
