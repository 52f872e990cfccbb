/*
 * Exposes a page's `$dialogPages` as a no-argument function, reading the field anew on each call.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.runtime.UniDialogPage
import io.dcloud.uts.UTSArray

internal class NormalPageDialogPages(private val vm: Page) : () -> UTSArray<UniDialogPage> {
    override fun invoke(): UTSArray<UniDialogPage> {
        return vm.`$dialogPages`;
    }
}
