/*
 * Builds a new NormalizeOptions from the same three fixed strings on every call.
 */
package io.dcloud.uniapp.vue

internal object BaseOptionFactory : () -> NormalizeOptions {
    override fun invoke(): NormalizeOptions {
        return NormalizeOptions("NOTE", "uvue", "app-android")
    }
}
