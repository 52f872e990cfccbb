/*
 * A page event rather than a custom event, carrying a mutable JSON data field.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uts.UTSJSONObject

class UniWebViewServiceMessageEvent(type: String, data: UTSJSONObject): UniPageEvent(type) {
    var data: UTSJSONObject = data
}
