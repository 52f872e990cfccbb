/*
 * Accepts console data strings and discards them, since the body is empty.
 */
package io.dcloud.uniapp.framework

internal object SendConsoleDataHandler: (String) -> Unit {
    override operator fun invoke(data: String) {}
}
