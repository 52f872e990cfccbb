package io.dcloud.uniapp.runtime

import io.dcloud.uts.UTSObject

/**
 * takeSnapshot result: the PNG written to the app's cache.
 */
open class TakeSnapshotSuccess(var tempFilePath: String) : UTSObject()

open class TakeSnapshotFail(var errMsg: String) : UTSObject()

/**
 * element/page takeSnapshot callbacks; complete gets the success or the fail object.
 */
open class TakeSnapshotOptions(
    var success: ((res: TakeSnapshotSuccess) -> Unit)? = null,
    var fail: ((res: TakeSnapshotFail) -> Unit)? = null,
    var complete: ((res: Any) -> Unit)? = null
) : UTSObject()

/**
 * getBoundingClientRectAsync callbacks; both get the rect once the element has been laid out.
 */
open class GetBoundingClientRectAsyncOptions(
    var success: ((rect: DOMRect) -> Unit)? = null,
    var fail: (() -> Unit)? = null,
    var complete: ((result: Any) -> Unit)? = null
) : UTSObject()
