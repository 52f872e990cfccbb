/*
 * Holds the getter and setter pair that a custom ref factory returns.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CustomRefFactoryResult<T> (
    @JsonNotNull
    open var get: () -> T,
    @JsonNotNull
    open var set: (value: T) -> Unit
) : UTSObject() {
}
