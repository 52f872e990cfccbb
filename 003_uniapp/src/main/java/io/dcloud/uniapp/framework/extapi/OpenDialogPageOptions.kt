package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.runtime.UniPage
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/** openDialogPage's options: the page url, its animation, its parent page and the callbacks. */
open class OpenDialogPageOptions(
    @JsonNotNull
    open var url: String,
    open var animationType: String? = null,
    open var animationDuration: Number? = null,
    open var disableEscBack: Boolean? = null,
    open var parentPage: UniPage? = null,
    open var triggerParentHide: Boolean? = null,
    open var success: ((res: OpenDialogPageSuccess) -> Unit)? = null,
    open var fail: ((res: OpenDialogPageFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
