/*
 * Options for closing a dialog page: the target page, animation settings, and optional success,
 * fail and complete callbacks.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.AsyncApiResult
import io.dcloud.uniapp.extapi.AsyncApiSuccessResult
import io.dcloud.uniapp.runtime.UniPage
import io.dcloud.uts.UTSObject

/**
 * Every field defaults to null, so callers set only what they need; the fail callback receives a
 * CloseDialogPageFail.
 */
open class CloseDialogPageOptions(
        var dialogPage: UniPage? = null,
        var animationType: String? = null,
        var animationDuration: Number? = null,
        var success: ((res: AsyncApiSuccessResult) -> Unit)? = null,
        var fail: ((res: CloseDialogPageFail) -> Unit)? = null,
        var complete: ((res: AsyncApiResult) -> Unit)? = null
    ) : UTSObject()
