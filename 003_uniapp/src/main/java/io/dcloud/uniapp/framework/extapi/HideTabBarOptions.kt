/*
 * Options for hiding the tab bar: an optional animation flag plus optional success, fail and
 * complete callbacks.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.AsyncApiResult
import io.dcloud.uniapp.extapi.AsyncApiSuccessResult
import io.dcloud.uts.UTSObject

/**
 * The fail callback receives a SetTabBarFail rather than a dialog-specific failure type.
 */
open class HideTabBarOptions(
        var animation: Boolean? = null,
        var success: ((res: AsyncApiSuccessResult) -> Unit)? = null,
        var fail: ((res: SetTabBarFail) -> Unit)? = null,
        var complete: ((res: AsyncApiResult) -> Unit)? = null
    ) : UTSObject()
