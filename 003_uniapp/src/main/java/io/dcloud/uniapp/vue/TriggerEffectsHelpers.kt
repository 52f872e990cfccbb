/*
 * Calls triggerEffect on each effect of a dependency in iteration order, with the same debug info
 * for each. One overload takes a TrackedMarkers set, the other takes a UTSArray.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.UTSArray

open class TriggerEffectsHelpers {
    companion object {
        fun <T> triggerEffects(dep: TrackedMarkers<ReactiveEffect<T>>, debuggerEventExtraInfo: DebuggerEventExtraInfo? = null) {
            dep.forEach(fun(effect: ReactiveEffect<T>){
                triggerEffect(effect, debuggerEventExtraInfo)
            })
        }

        fun <T> triggerEffects(dep: UTSArray<ReactiveEffect<T>>, debuggerEventExtraInfo: DebuggerEventExtraInfo? = null) {
            dep.forEach(fun(effect: ReactiveEffect<T>){
                triggerEffect(effect, debuggerEventExtraInfo)
            })
        }
    }
}
