/*
 * Holds a required numeric tab index and three optional callbacks: success gets an
 * AsyncApiSuccessResult, fail gets a SetTabBarFail, and complete gets an AsyncApiResult.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.AsyncApiResult
import io.dcloud.uniapp.extapi.AsyncApiSuccessResult
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

@Suppress("UNCHECKED_CAST", "USELESS_CAST")
open class ShowTabBarRedDotOptions (
	@JsonNotNull
	open var index: Number,
	open var success: ((res: AsyncApiSuccessResult) -> Unit)? = null,
	open var fail: ((res: SetTabBarFail) -> Unit)? = null,
	open var complete: ((res: AsyncApiResult) -> Unit)? = null,
): UTSObject()
