/*
 * Dialog-page failure; it overrides errMsg itself rather than passing it to UniError, and errCode
 * defaults to 4.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.UniError

open class OpenDialogPageFailImpl(override var errMsg: String = "", override var errCode: Number = 4) : UniError(), OpenDialogPageFail {
}
