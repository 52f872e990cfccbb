/*
 * Shared function that takes no arguments and does nothing when called.
 */
package io.dcloud.uniapp.vue.shared

internal val NOOP: () -> Unit = {}
