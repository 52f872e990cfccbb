/*
 * Error type that builds UniError with no arguments, then overrides errMsg and errCode and sets
 * both from the constructor; errCode defaults to 4.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.UniError

@Suppress("UNCHECKED_CAST", "USELESS_CAST")
open class OpenDialogPageFailImpl(errMsg: String = "", errCode: Number = 4) : UniError(), OpenDialogPageFail {
    override lateinit var errMsg: String
    override lateinit var errCode: Number
    init{
        this.errMsg = errMsg
        this.errCode = errCode
    }
}
