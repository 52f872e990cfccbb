package io.dcloud.uniapp.runtime

import io.dcloud.uts.UTSObject

/**
 * Error passed to fail and complete of requestFullscreen and exitFullscreen (codes 106600 to
 * 106604).
 */
open class FullscreenError(var errCode: Number, var errMsg: String) : UTSObject()

/**
 * element.requestFullscreen options. navigationUI "show" keeps the system bars; orientation is
 * "auto", "landscape" or "portrait". complete gets the error, or null on success.
 */
open class RequestFullscreenOptions(
    var navigationUI: String? = null,
    var orientation: String? = null,
    var success: (() -> Unit)? = null,
    var fail: ((error: FullscreenError) -> Unit)? = null,
    var complete: ((result: Any?) -> Unit)? = null
) : UTSObject()

/**
 * page.exitFullscreen options; complete gets the error, or null on success.
 */
open class ExitFullscreenOptions(
    var success: (() -> Unit)? = null,
    var fail: ((error: FullscreenError) -> Unit)? = null,
    var complete: ((result: Any?) -> Unit)? = null
) : UTSObject()
