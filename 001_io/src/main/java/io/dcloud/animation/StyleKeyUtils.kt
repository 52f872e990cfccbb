/*
 * Converts style keys between kebab-case and camelCase. Whitelisted names and prefixes are kept as
 * they are.
 */
@file:JvmName("StyleKeyUtils")

package io.dcloud.animation

import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uts.Map
import io.dcloud.uts.utsMapOf

// Converts all keys (recursively) to camelCase; returns the original map on failure
fun Map<String, Any?>.camelizeKeys(): Map<String, Any?> {
    val result = utsMapOf<String, Any?>()
    try {
        for ((key, value) in this) {
            // Keys that become equal after conversion, such as font-size and fontSize, collapse
            // into one, and the later one wins.
            val camelKey = key.toCamelCase()
            if (value is Map<*, *>) {
                // Nested maps are converted recursively.
                result[camelKey] = (value as Map<String, Any?>).camelizeKeys()
                continue
            }
            result[camelKey] = value
        }
    } catch (e: Exception) {
        return this
    }
    return result
}


fun String.toCamelCase(): String {
    if (this.isEmpty()) return this
    if (!this.contains('-')) return this
    if (UniElementImpl.camelCaseWhiteList.contains(this)) return this
    if (UniElementImpl.camelCasePrefixWhiteList.any { this.startsWith(it) }) {
        return this
    }

    // Single-pass iteration with StringBuilder
    val sb = StringBuilder()
    var capitalizeNext = false
    // Each dash is dropped and the next character is uppercased. "background-color" becomes
    // "backgroundColor", a doubled dash acts like one, and a trailing dash vanishes.
    for (char in this) {
        when {
            char == '-' -> capitalizeNext = true
            capitalizeNext -> {
                sb.append(char.uppercaseChar())
                capitalizeNext = false
            }
            else -> sb.append(char)
        }
    }
    return sb.toString()

}

fun String.toKebabCase(): String {
    if (this.isEmpty()) return this
    // Insert '-' at word boundaries, then lowercase
    return this.replace("(?<=[a-z])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])".toRegex(), "-").lowercase()
}
