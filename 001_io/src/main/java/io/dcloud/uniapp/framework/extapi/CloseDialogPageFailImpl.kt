/*
 * Error type that hands its message to UniError and keeps errCode, which defaults to 4, in its own
 * overriding property.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.UniError

@Suppress("UNCHECKED_CAST", "USELESS_CAST")
open class CloseDialogPageFailImpl(errMsg: String = "", errCode: Number = 4) : UniError(errMsg), CloseDialogPageFail {
    override lateinit var errCode: Number
    init{
        this.errCode = errCode
    }
}
