/*
 * Failure result for loading a font face; errCode must be supplied.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.UniError

open class LoadFontFaceFailImpl(errMsg: String = "", override var errCode: Number) : UniError(errMsg), LoadFontFaceFail
