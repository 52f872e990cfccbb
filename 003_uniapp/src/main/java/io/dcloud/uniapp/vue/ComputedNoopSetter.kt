/*
 * A setter that ignores whatever value it receives and has no effect.
 */
package io.dcloud.uniapp.vue

internal object ComputedNoopSetter : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
    }
}
