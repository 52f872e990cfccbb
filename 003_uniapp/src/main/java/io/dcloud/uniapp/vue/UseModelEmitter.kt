/*
 * Acts as the setter side of a model binding. It maps the value through an optional set option and
 * skips unchanged writes. It updates the local copy only when the parent does not bind both prop
 * and listener, then emits update:name and records the values. All state lives in ObjectRef
 * holders passed in, so it persists across calls and is shared with whoever created them.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.vue.shared.EMPTY_OBJ
import io.dcloud.uniapp.vue.shared.hasChanged
import io.dcloud.uts.Map
import kotlin.jvm.internal.Ref.ObjectRef

internal class UseModelEmitter(
    private val options: Map<String, Any>,
    private val localValue: ObjectRef<Any?>,
    private val prevSetValue: ObjectRef<Any>,
    private val instance: ComponentInternalInstance,
    private val name: String,
    private val camelizedName: String,
    private val hyphenatedName: String,
    private val trigger: () -> Unit,
    private val prevEmittedValue: ObjectRef<Any?>
) : Function1<Any?, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?) {
        val emittedValue = if (options.has("set")) (options.get("set") as (Any?) -> Any?)(value) else value
        // Exits early only when the mapped value equals the local copy and either no set has
        // happened yet (EMPTY_OBJ) or the raw value repeats the last one.
        if (!hasChanged(emittedValue, localValue.element) && (prevSetValue.element === EMPTY_OBJ || !hasChanged(value, prevSetValue.element))) {
            return
        }
        // Any of the three spellings of the prop name counts as bound.
        val rawProps = instance.vnode.props
        // keep a local copy when the parent does not bind both the prop and its update listener
        if (rawProps == null || (!rawProps.has(name) && !rawProps.has(camelizedName) && !rawProps.has(hyphenatedName))
            || (!rawProps.has("onUpdate:" + name) && !rawProps.has("onUpdate:" + camelizedName) && !rawProps.has("onUpdate:" + hyphenatedName))) {
            localValue.element = value
            trigger()
        }
instance.emit("update:${name}",emittedValue);
// re-trigger when the setter mapped a new value to the previously emitted one
if (
hasChanged(value, emittedValue) && hasChanged(value, prevSetValue.element) && !hasChanged(emittedValue, prevEmittedValue.element)) {
            trigger()
        }
// Stored after emitting, so the next call compares against this call's raw and mapped values.
prevSetValue.element = value as Any;
prevEmittedValue.element = emittedValue
    }
}
