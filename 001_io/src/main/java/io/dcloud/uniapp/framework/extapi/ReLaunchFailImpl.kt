/*
 * Error type that passes "uni-reLaunch", errCode (defaulting to 4) and errMsg to the
 * three-argument UniError constructor.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.UniError

@Suppress("UNCHECKED_CAST", "USELESS_CAST")
open class ReLaunchFailImpl(errMsg: String = "", errCode: Number = 4) : UniError("uni-reLaunch", errCode, errMsg), ReLaunchFail {
    override lateinit var errCode: Number
}
