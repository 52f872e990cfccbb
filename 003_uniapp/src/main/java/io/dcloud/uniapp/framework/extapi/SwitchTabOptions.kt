/*
 * Holds a required target url string and three optional callbacks: success gets an
 * AsyncApiSuccessResult, fail gets a SwitchTabFail, and complete gets an AsyncApiResult.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.AsyncApiResult
import io.dcloud.uniapp.extapi.AsyncApiSuccessResult
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

@Suppress("UNCHECKED_CAST", "USELESS_CAST")
open class SwitchTabOptions (
	@JsonNotNull
	open var url: String,
	open var success: ((res: AsyncApiSuccessResult) -> Unit)? = null,
	open var fail: ((res: SwitchTabFail) -> Unit)? = null,
	open var complete: ((res: AsyncApiResult) -> Unit)? = null,
): UTSObject()
