/*
 * Success result for opening a dialog page, with a default ok message.
 */
package io.dcloud.uniapp.framework.extapi

open class OpenDialogPageSuccessImpl(var errMsg: String = "openDialogPage: ok") : OpenDialogPageSuccess {
}
