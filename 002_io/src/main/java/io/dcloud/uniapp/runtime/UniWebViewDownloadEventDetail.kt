/*
 * Holds the facts of one web view download as a UTSObject payload. The constructor copies each of
 * its five non-null arguments into the mutable property of the same name.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uts.UTSObject

class UniWebViewDownloadEventDetail: UTSObject {
    constructor(url: String, userAgent: String, contentDisposition: String, mimetype: String, contentLength: Number): super() {
        this.url = url
        this.userAgent = userAgent
        this.contentDisposition = contentDisposition
        this.mimetype = mimetype
        this.contentLength = contentLength
    }
    var url: String
    var userAgent: String
    var contentDisposition: String
    var mimetype: String
    var contentLength: Number
}
