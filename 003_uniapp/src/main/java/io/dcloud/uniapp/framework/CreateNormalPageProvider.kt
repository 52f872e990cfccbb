/*
 * Supplies a page factory that always returns null, creating no page.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.runtime.UniPage

internal object CreateNormalPageProvider: () -> UniPage? {
    override operator fun invoke(): UniPage? = null
}
