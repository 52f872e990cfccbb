/*
 * Pairs a UniError message with a numeric errCode to implement SetTabBarFail.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.UniError

@Suppress("UNCHECKED_CAST", "USELESS_CAST")
open class SetTabBarFailImpl : UniError, SetTabBarFail {
	override lateinit var errCode: Number;
	/**
	 * errMsg must be given, and errCode falls back to 100.
	 */
	constructor(errMsg: String, errCode: Number = 100) : super(errMsg) {
		this.errCode = errCode
	}
}
