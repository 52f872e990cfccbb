/*
 * Show options: like OnLaunchOptions, a required path plus an optional app scheme, app link and
 * query object.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class OnShowOptions(
    @JsonNotNull
    var path: String,
    var appScheme: String? = null,
    var appLink: String? = null,
    var query: UTSJSONObject? = null
) : UTSObject()
