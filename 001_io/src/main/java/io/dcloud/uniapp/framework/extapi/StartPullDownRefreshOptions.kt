/*
 * Options for starting a pull-down refresh: optional success, fail and complete callbacks, each
 * null unless the caller supplies one.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.extapi.AsyncApiSuccessResult
import io.dcloud.uts.UTSObject

open class StartPullDownRefreshOptions(
    open var success: ((res: AsyncApiSuccessResult) -> Unit)? = null,
    open var fail: ((err: StartPullDownRefreshFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null

) : UTSObject()
