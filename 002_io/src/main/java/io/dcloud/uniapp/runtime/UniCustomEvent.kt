package io.dcloud.uniapp.runtime

/**
 * An event carrying a component-specific detail object.
 */
open class UniCustomEvent<T>(type: String, var detail: T) : UniEvent(type)
