/*
 * Navigate-back failure; the message goes to UniError and errCode defaults to 4.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.UniError

open class NavigateBackFailImpl(errMsg: String = "", override var errCode: Number = 4) : UniError(errMsg), NavigateBackFail {
}
