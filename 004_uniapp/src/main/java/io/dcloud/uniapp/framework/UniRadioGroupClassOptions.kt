/*
 * Returns UniRadioGroup's component options as a new VueComponentOptions per call.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.VueComponentOptions

internal object UniRadioGroupClassOptions : () -> VueComponentOptions {
    override fun invoke(): VueComponentOptions {
        // Props and propsNeedCastKeys come straight from UniRadioGroup; virtualHost and type are
        // the only literal settings.
        return VueComponentOptions(name = UniRadioGroup.name, inheritAttrs = UniRadioGroup.inheritAttrs, virtualHost = true, type = "component", inject = UniRadioGroup.inject, props = UniRadioGroup.props, propsNeedCastKeys = UniRadioGroup.propsNeedCastKeys, emits = UniRadioGroup.emits, components = UniRadioGroup.components, styles = UniRadioGroup.styles);
    }
}
