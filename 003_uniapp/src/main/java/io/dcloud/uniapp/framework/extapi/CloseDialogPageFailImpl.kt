/*
 * Failure result for closing a dialog page, carrying a message and a default error code of 4.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.UniError

internal open class CloseDialogPageFailImpl(errMsg: String = "", override var errCode: Number = 4) : UniError(errMsg), CloseDialogPageFail
