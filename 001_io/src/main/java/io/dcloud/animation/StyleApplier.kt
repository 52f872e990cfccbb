/*
 * Pushes merged style or attribute maps onto a UniElementImpl and finds which map entries changed.
 * updateStyle and updateAttr both call applyProps, which merges props with varProps and offers
 * each entry to the node's setters in turn. changedEntries returns the entries of `to` whose keys
 * are new or whose values differ from `old`.
 */
package io.dcloud.animation

import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uts.Map
import io.dcloud.uts.utsMapOf

internal object StyleApplier {
    fun updateStyle(
        node: UniElementImpl,
        props: Map<String, Any?>,
        varProps: Map<String, Any?>?,
        disabledProps: Map<String, Any?>?,
        styleUpdateReason: UniDomManager.VarState = UniDomManager.VarState.Defalut
    ) {
        applyProps(node, props, varProps, disabledProps, false, styleUpdateReason)
    }

    fun updateAttr(
        node: UniElementImpl,
        props: Map<String, Any?>,
        varProps: Map<String, Any?>?,
        disabledProps: Map<String, Any?>?,
        styleUpdateReason: UniDomManager.VarState = UniDomManager.VarState.Defalut
    ) {
        applyProps(node, props, varProps, disabledProps, true, styleUpdateReason)
    }

    fun changedEntries(old: Map<String, Any?>?, to: Map<String, Any?>): Map<String, Any?> {
        // With no old map, every entry counts as changed, and `to` itself is returned.
        if (old == null) return to
        val changed = utsMapOf<String, Any?>()
        to.forEach { entry ->
            if (!old.containsKey(entry.key)) {
                changed[entry.key] = entry.value
            } else if (old[entry.key] != entry.value) {
                changed[entry.key] = entry.value
            }
        }
        return changed
    }

    private fun applyProps(
        node: UniElementImpl,
        props: Map<String, Any?>,
        varProps: Map<String, Any?>?,
        disabledProps: Map<String, Any?>?,
        isAttr: Boolean,
        styleUpdateReason: UniDomManager.VarState
    ) {
        val all = utsMapOf<String, Any?>()
        all.putAll(props)
        if (!varProps.isNullOrEmpty()) {
            // Merged after props, so a varProps value wins over a props value with the same key.
            all.putAll(varProps)
        }
        if (all.isEmpty()) return

        all.forEach forEachStyle@{ entry ->
            val k = entry.key
            val v = entry.value
            // For ResolvedCustomVar updates, the custom-var setter is skipped and style entries go
            // straight to setStyleProp; a setter returning true ends handling for that entry.
            if (!isAttr) if (styleUpdateReason != UniDomManager.VarState.ResolvedCustomVar) {
                if (node.setCustomVar(k, v)) return@forEachStyle
            }
            if (!isAttr) {
                if (node.setStyleProp(k, v, disabledProps)) return@forEachStyle
            }
            if (isAttr) {
                if (node.setAttrProp(k, v, disabledProps)) return@forEachStyle
            }
            // Props no setter accepted are kept in disabledProps when one is given.
            if (disabledProps == null) return@forEachStyle
            disabledProps[k] = v
        }
    }
}
