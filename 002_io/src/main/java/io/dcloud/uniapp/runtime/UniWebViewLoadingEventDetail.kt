/*
 * Carries the url and src of a web view that is still loading.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uts.UTSObject

class UniWebViewLoadingEventDetail: UTSObject {
    constructor(url: String, src: String): super() {
        this.url = url
        this.src = src
    }
    var url: String
    var src: String
}
