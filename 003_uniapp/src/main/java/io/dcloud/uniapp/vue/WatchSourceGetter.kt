/*
 * Resolves one watch source to its current value. A ref is unwrapped, a reactive object is passed
 * to traverse, and a function is called under the watch-getter error handler.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.vue.shared.__DEV__
import io.dcloud.uniapp.vue.shared.isFunction

internal class WatchSourceGetter(
    private val instance: ComponentInternalInstance?,
    private val warnInvalidSource: (s: Any) -> Unit
) : (Any?) -> Any? {
    override fun invoke(s: Any?): Any? {
        if (isRef(s)) {
            return (s as Ref<Any?>).value
        } else if (isReactive(s)) {
            return traverse(s)
        } else if (isFunction(s)) {
            return callWithErrorHandling(s!!, instance, ERROR_CODES_WATCH_GETTER)
        } else {
            // Any other source yields null. Only a non-null source warns, and only in dev builds.
            if (__DEV__ && s != null) {
                warnInvalidSource(s)
            }
            return null
        }
    }
}
