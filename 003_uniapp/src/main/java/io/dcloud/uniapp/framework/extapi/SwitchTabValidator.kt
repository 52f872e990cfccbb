/*
 * Rejects a switchTab call whose url is empty with a missing-argument error; returns null to let
 * the call proceed.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.UniError

internal object SwitchTabValidator : (SwitchTabOptions) -> UniError? {
    override fun invoke(options: SwitchTabOptions): UniError? {
        if (options.url.length == 0) {
            return SwitchTabFailImpl("Missing required args: \"url\"")
        }
        return null
    }
}
