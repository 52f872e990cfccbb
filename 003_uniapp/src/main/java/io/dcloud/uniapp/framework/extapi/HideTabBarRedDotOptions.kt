/*
 * Options for hiding a tab bar red dot, naming the tab by index with optional callbacks.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.AsyncApiResult
import io.dcloud.uniapp.extapi.AsyncApiSuccessResult
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Unlike the callbacks, index has no default and is marked JsonNotNull, so every caller must
 * supply it.
 */
open class HideTabBarRedDotOptions(
        @JsonNotNull
        open var index: Number,
        var success: ((res: AsyncApiSuccessResult) -> Unit)? = null,
        var fail: ((res: SetTabBarFail) -> Unit)? = null,
        var complete: ((res: AsyncApiResult) -> Unit)? = null
    ) : UTSObject()
