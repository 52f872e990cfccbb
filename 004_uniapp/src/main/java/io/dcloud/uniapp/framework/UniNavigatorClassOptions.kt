/*
 * Component options factory for UniNavigator; every invoke yields a separate VueComponentOptions,
 * so no two callers receive the same instance.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.VueComponentOptions

internal object UniNavigatorClassOptions : () -> VueComponentOptions {
    override fun invoke(): VueComponentOptions {
        // Only virtualHost and type are set literally.
        return VueComponentOptions(name = UniNavigator.name, inheritAttrs = UniNavigator.inheritAttrs, virtualHost = true, type = "component", inject = UniNavigator.inject, props = UniNavigator.props, propsNeedCastKeys = UniNavigator.propsNeedCastKeys, emits = UniNavigator.emits, components = UniNavigator.components, styles = UniNavigator.styles);
    }
}
