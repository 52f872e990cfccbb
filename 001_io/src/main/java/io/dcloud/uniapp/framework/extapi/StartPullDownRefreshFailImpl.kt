/*
 * Error type for a failed pull-down refresh start, with errMsg defaulting to
 * "startPullDownRefresh:fail" and errCode to 4.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.UniError

open class StartPullDownRefreshFailImpl : UniError, StartPullDownRefreshFail {
    override lateinit var errCode: Number
    constructor(errMsg: String = "startPullDownRefresh:fail", errCode: Number = 4) {
        this.errMsg = errMsg
        this.errCode = errCode
    }
}
