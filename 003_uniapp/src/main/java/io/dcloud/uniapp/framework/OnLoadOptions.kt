/*
 * Holds page load options as a JSON object whose dynamic fields can be read one at a time as
 * strings, counted, or copied into a new map.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject

open class OnLoadOptions: UTSJSONObject {
    constructor() : super() {
    }
    /**
     * Returns the field as a string, or null when getString finds no string value.
     */
    open fun get(name: String): String? {
        val value = getString(name);
        return if (value == null) null else value
    }
    open fun getSize(): Number {
        return getDynamicJSONFields().size;
    }
    /**
     * The copy is a fresh map, so changes to it do not touch these options, and the log form
     * reuses the same copy.
     */
    override fun toMap(): Map<String, Any?> {
        val map = Map<String, Any?>();
        map.putAll(getDynamicJSONFields());
        return map;
    }
    override fun toLogMap(): Map<String, Any?> {
        return toMap();
    }
}
