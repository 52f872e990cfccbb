/*
 * Makes a sync function that copies the named prop into localValue. It calls trigger only when
 * hasChanged reports that the value differs.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.vue.shared.hasChanged
import kotlin.jvm.internal.Ref

fun useModelCreateSync(i: ComponentInternalInstance, name: String, localValue: Ref.ObjectRef<Any?>, trigger: () -> Unit): () -> Unit = {
    val propValue = i.props[name]
    if (hasChanged(localValue.element, propValue)) {
        localValue.element = propValue
        trigger()
    }
}
