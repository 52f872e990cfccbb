/*
 * Handles a failed font-face load by writing its error message as a console warning.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.framework.extapi.LoadFontFaceFail
import io.dcloud.uts.console

internal object FontFaceErrorLogger: (LoadFontFaceFail) -> Unit {
    override operator fun invoke(error: LoadFontFaceFail) {
        console.warn(error.errMsg);
    }
}
