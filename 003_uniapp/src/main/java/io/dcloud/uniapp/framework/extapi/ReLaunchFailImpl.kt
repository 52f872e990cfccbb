/*
 * Error type for a failed relaunch; its code defaults to 4.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.UniError

/**
 * ReLaunchFail
 */
open class ReLaunchFailImpl(errMsg: String = "", errCode: Number = 4): UniError(errMsg), ReLaunchFail {
	override var errCode: Number = errCode
}
