/*
 * Carries the url and src of a finished web view load.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uts.UTSObject

class UniWebViewLoadEventDetail: UTSObject {
    constructor(url: String, src: String): super() {
        this.url = url
        this.src = src
    }
    var url: String
    var src: String
}
