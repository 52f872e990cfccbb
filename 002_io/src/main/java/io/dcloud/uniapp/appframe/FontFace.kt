package io.dcloud.uniapp.appframe

/**
 * What the native font loader (TypeFaceUtil) takes: the family, the source (a url, a path or data)
 * and the callbacks; success and complete get null on success, fail and complete the failure.
 */
open class NativeLoadFontFaceOptions(
    open var family: String? = null,
    open var source: String? = null,
    open var success: ((res: Any?) -> Unit)? = null,
    open var fail: ((error: NativeLoadFontFaceFail) -> Unit)? = null,
    open var complete: ((res: Any?) -> Unit)? = null
)

/** A font load failure: its code and message. */
open class NativeLoadFontFaceFail(open var errCode: Number? = null, open var errMsg: String = "")

/** A page or view saved as an image: the file path. */
open class ViewToTempFilePathSuccess(open var tempFilePath: String)

/** A failed page or view screenshot. */
open class ViewToTempFilePathFail(open var errMsg: String)
