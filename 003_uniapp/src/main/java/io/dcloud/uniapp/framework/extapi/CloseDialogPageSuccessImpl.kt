/*
 * Success result for closing a dialog page, with a fixed default message.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.extapi.AsyncApiSuccessResult

internal open class CloseDialogPageSuccessImpl(override var errMsg: String = "closeDialogPage: ok") : AsyncApiSuccessResult
