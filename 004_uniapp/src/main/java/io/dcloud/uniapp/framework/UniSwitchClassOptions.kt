/*
 * Builds UniSwitch's component options per call from its static metadata.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.VueComponentOptions

internal object UniSwitchClassOptions : () -> VueComponentOptions {
    override fun invoke(): VueComponentOptions {
        // Here __isBuiltIn is set to true instead of virtualHost, which is left at its constructor
        // default.
        return VueComponentOptions(name = UniSwitch.name, inheritAttrs = UniSwitch.inheritAttrs, __isBuiltIn = true, type = "component", inject = UniSwitch.inject, props = UniSwitch.props, propsNeedCastKeys = UniSwitch.propsNeedCastKeys, emits = UniSwitch.emits, components = UniSwitch.components, styles = UniSwitch.styles);
    }
}
