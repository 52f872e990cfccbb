/*
 * Error type that hands its message to UniError and stores errCode, which has no default and so
 * must always be passed.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.UniError

@Suppress("UNCHECKED_CAST", "USELESS_CAST")
open class LoadFontFaceFailImpl(errMsg: String = "", errCode: Number) : UniError(errMsg), LoadFontFaceFail {
    override lateinit var errCode: Number
    init{
        this.errCode = errCode
    }
}
