package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.appframe.NativeLoadFontFaceFail
import io.dcloud.uniapp.extapi.ApiExecutor

/**
 * Turns a native failure into a rejection; the errCode cast throws if the code is null.
 */
internal class GetLoadFontFaceOptionsLambda(private val res: ApiExecutor) : (NativeLoadFontFaceFail) -> Unit {
	override fun invoke(error: NativeLoadFontFaceFail) {
		res.reject?.invoke(LoadFontFaceFailImpl(error.errMsg, error.errCode as Number))
	}
}
