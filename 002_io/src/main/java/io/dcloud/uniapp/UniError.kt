package io.dcloud.uniapp

/**
 * The error every API reports: a subject (the API, e.g. "uni-navigateTo"), a numeric code and a
 * message. The *FailImpl classes extend it; the API executor rejects with it.
 */
open class UniError() : Exception(), AsyncApiResult {
    open var errSubject: String = ""
    open var errCode: Number = 0
    override var errMsg: String = ""
    open var data: Any? = null

    constructor(errMsg: String) : this() {
        this.errMsg = errMsg
    }

    constructor(errSubject: String, errCode: Number, errMsg: String) : this(errMsg) {
        this.errSubject = errSubject
        this.errCode = errCode
    }

    override val message: String
        get() = errMsg
}

/**
 * What an API's complete callback receives: the success result or the UniError.
 */
interface AsyncApiResult {
    var errMsg: String
}
