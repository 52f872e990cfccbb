/*
 * Pairs a UniError message with a numeric errCode to implement StartPullDownRefreshFail.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.UniError

@Suppress("UNCHECKED_CAST", "USELESS_CAST")
open class StartPullDownRefreshFailImpl : UniError, StartPullDownRefreshFail {
	override var errCode: Number;
	/**
	 * errMsg has a default but errCode does not, so a caller that leaves out errMsg must pass
	 * errCode by name.
	 */
	constructor(errMsg: String = "", errCode: Number) : super(errMsg) {
		this.errCode = errCode
	}
}
