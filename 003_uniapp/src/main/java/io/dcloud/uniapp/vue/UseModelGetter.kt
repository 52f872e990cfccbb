/*
 * Makes a getter that calls track first. It then returns localValue, passed through options get
 * when one is present.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.Map
import kotlin.jvm.internal.Ref

fun useModelCreateGetter(track: () -> Unit, options: Map<String, Any?>, localValue: Ref.ObjectRef<Any?>): () -> Any? = {
    track()
    if (options.has("get")) {
        (options["get"] as ((Any?) -> Any?))(localValue.element)
    } else {
        localValue.element
    }
}
