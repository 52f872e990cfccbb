/*
 * Pairs a function with its effect; invoking the runner calls fn.
 */
package io.dcloud.uniapp.vue

open class ReactiveEffectRunner<T>(var fn: () -> T, var effect: ReactiveEffect<T>) {
    open operator fun invoke(): T? {
        return this.fn()
    }
}
