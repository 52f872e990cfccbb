/*
 * Finds the element a Teleport moves into from its "to" prop: a string picks document.body for
 * "body" or else the first querySelector match, and any other value is returned as an element
 * itself.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.runtime.UniDocument
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.vue.shared.__DEV__
import io.dcloud.uniapp.vue.shared.isString
import io.dcloud.uniapp.vue.shared.warn
import io.dcloud.uts.Map

internal open class ResolveTargetFn : (UniDocument, Map<String, Any?>?) -> UniElement? {
    override fun invoke(document: UniDocument, props: Map<String, Any?>?): UniElement? {
        val targetSelector = props?.get("to")
        if (isString(targetSelector)) {
            val target = if (targetSelector == "body") document.body else document.querySelector(targetSelector as String)
            if (target == null && __DEV__) {
                warn("Failed to locate Teleport target with selector \"" + targetSelector + "\". Note the target element must exist before the component is mounted - i.e. the target cannot be rendered by the component itself, and ideally should be outside of the entire Vue component tree.")
            }
            return target
        } else {
            // A missing target warns only when the teleport is not disabled.
            if (__DEV__ && targetSelector == null && !isTeleportDisabled(props)) {
                warn("Invalid Teleport target: " + targetSelector)
            }
            // Non-string targets are taken as elements already; with no props or no "to" entry
            // this returns null.
            return targetSelector as UniElement?
        }
    }
}
