package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.AsyncApiResult
import io.dcloud.uniapp.extapi.AsyncApiSuccessResult
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * ReLaunchOptions
 */
open class ReLaunchOptions(
	@JsonNotNull
	open var url: String,
	open var success: ((res: AsyncApiSuccessResult) -> Unit)? = null,
	open var fail: ((err: ReLaunchFail) -> Unit)? = null,
	open var complete: ((res: AsyncApiResult) -> Unit)? = null
): UTSObject()
