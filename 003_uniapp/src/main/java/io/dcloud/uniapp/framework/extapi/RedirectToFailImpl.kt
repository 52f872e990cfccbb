/*
 * Error type for a failed redirect; its code defaults to 4 unless given.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.UniError

/**
 * RedirectToFail
 */
open class RedirectToFailImpl(errMsg: String = "", errCode: Number = 4): UniError(errMsg), RedirectToFail {
	override var errCode: Number = errCode
}
