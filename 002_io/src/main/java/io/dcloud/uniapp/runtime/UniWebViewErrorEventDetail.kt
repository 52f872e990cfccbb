/*
 * Carries a web view error as a UTSObject payload: a subject, a numeric code and a message, plus
 * url, fullUrl and src, each copied from the constructor.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uts.UTSObject

class UniWebViewErrorEventDetail: UTSObject {
    constructor(errSubject: String, errCode: Number, errMsg: String, url: String, fullUrl: String, src: String): super() {
        this.errSubject = errSubject
        this.errCode = errCode
        this.errMsg = errMsg
        this.url = url
        this.fullUrl = fullUrl
        this.src = src
    }
    var errSubject: String
    var errCode: Number
    var errMsg: String
    var url: String
    var fullUrl: String
    var src: String
}
