/*
 * Error type that passes "uni-navigateTo", errCode (defaulting to 4) and errMsg straight to the
 * three-argument UniError constructor.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.UniError

@Suppress("UNCHECKED_CAST", "USELESS_CAST")
open class NavigateToFailImpl(errMsg: String = "", errCode: Number = 4) : UniError("uni-navigateTo", errCode, errMsg), NavigateToFail {
    override lateinit var errCode: Number
}
