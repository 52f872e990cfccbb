/*
 * Load options as a JSON object: get reads string values, and size counts entries once, at
 * construction.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uts.UTSJSONObject

open class OnLoadOptions : UTSJSONObject() {
    open var size: Number = toMap().size

    open fun get(name: String): String? {
        return super.getString(name);
    }
}
