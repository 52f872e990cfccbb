/*
 * Error type for a failed navigation bar title change, with errMsg defaulting to empty and errCode
 * to 4.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.UniError

open class SetNavigationBarTitleFailImpl : UniError, SetNavigationBarTitleFail {
    override lateinit var errCode: Number
    constructor(errMsg: String = "", errCode: Number = 4) : super(errMsg) {
        this.errCode = errCode
    }
}
