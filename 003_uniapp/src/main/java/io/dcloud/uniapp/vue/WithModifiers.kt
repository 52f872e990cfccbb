/*
 * Wraps an event handler so that modifier guards run first. For each modifier with a guard in
 * modifierGuards, the guard gets the event and the full modifier list. A true result stops the
 * wrapped handler from running.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.vue.shared.callFunction
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import kotlin.Function

object WithModifiers:Function2<Function<*>,UTSArray<String>,Function<*>> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(fn: Function<*>, modifiers: UTSArray<String>): Function<*> {
        fun handler(event: UniEvent) {
            for (i in 0 until modifiers.length.toInt()){
                // Modifiers with no guard entry are skipped.
                val guard = (modifierGuards as Map<String, Any?>).get(modifiers[i]) as Function<*>?;
                if(guard != null) {
                    if(callFunction(guard,_uA(event,modifiers)) as Boolean){
                       return
                    }
                }
            }
            callFunction(fn,_uA(event))
        }
        return ::handler
    }
}
