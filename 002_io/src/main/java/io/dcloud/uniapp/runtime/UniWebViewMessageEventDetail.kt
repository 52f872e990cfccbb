/*
 * Carries messages from a web view as an array of JSON objects, keeping the caller's array itself.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

class UniWebViewMessageEventDetail: UTSObject {
    constructor(data: UTSArray<UTSJSONObject>): super() {
        this.data = data
    }
    var data: UTSArray<UTSJSONObject>
}
