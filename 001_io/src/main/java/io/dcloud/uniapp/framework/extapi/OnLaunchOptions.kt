/*
 * Holds a launch path marked JsonNotNull, plus optional appScheme, appLink and query values that
 * stay null unless they are given.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

@Suppress("UNCHECKED_CAST", "USELESS_CAST")
open class OnLaunchOptions(
    @JsonNotNull
    open var path: String,
    open var appScheme: String? = null,
    open var appLink: String? = null,
    open var query: UTSJSONObject? = null
) : UTSObject()
