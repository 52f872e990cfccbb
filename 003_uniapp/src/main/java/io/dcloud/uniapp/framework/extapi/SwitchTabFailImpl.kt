/*
 * Pairs a UniError message with a numeric errCode to implement SwitchTabFail.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.UniError

@Suppress("UNCHECKED_CAST", "USELESS_CAST")
open class SwitchTabFailImpl : UniError, SwitchTabFail {
	override lateinit var errCode: Number;
	/**
	 * Both arguments are optional; errCode falls back to 4.
	 */
	constructor(errMsg: String = "", errCode: Number = 4) : super(errMsg) {
		this.errCode = errCode
	}
}
