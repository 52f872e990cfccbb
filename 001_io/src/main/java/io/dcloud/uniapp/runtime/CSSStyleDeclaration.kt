package io.dcloud.uniapp.runtime

import io.dcloud.animation.camelizeKeys
import io.dcloud.animation.toCamelCase
import io.dcloud.uts.Map
import io.dcloud.uts.utsMapOf

class CSSStyleDeclaration {

    constructor() : this(null)

    private val pStyles = utsMapOf<String, Any?>()

    constructor(styleProxy: IUniNativeElement?) {
        this.styleProxy = styleProxy
    }

    private var styleProxy: IUniNativeElement? = null

    /**
     * Each entry is written as "key:value;" in map order, for example width 100 then color red
     * gives "width:100;color:red;".
     */
    val cssText: String
        get() {
            val builder = StringBuilder()
            for (key in pStyles.keys) {
                builder.append(key + ':').append(pStyles[key]).append(";")
            }
            return builder.toString()
        }

    fun getPropertyValue(property: String): String {
        val ret = pStyles[property.toCamelCase()]
        // Missing keys and values that are not strings, booleans or numbers read as "".
        if (ret is String) {
            return ret
        } else if (ret is Boolean || ret is Number) {
            return ret.toString()
        }
        return ""
    }


    fun removeProperty(property: String): Any? {
        val value = pStyles.remove(property.toCamelCase())
        // The element takes a removed property as an empty value, as a style patch hands it on;
        // its update stores that value here, so it is taken out again.
        if (styleProxy != null && styleProxy!!.isInitProps) {
            styleProxy!!.syncStyle(utsMapOf(property.toCamelCase() to ""))
            pStyles.remove(property.toCamelCase())
        }
        return value
    }

    val length: Int
        get() = pStyles.size

    fun setProperty(propertyName: String, value: Any?) {
        // The native element is updated only after its props are initialised; before that the
        // value is only held in pStyles.
        if (styleProxy != null && styleProxy!!.isInitProps) {
            styleProxy!!.syncStyle(
                utsMapOf(
                    propertyName.toCamelCase() to value
                )
            )
        }
        // Stored under the camelized key, which getPropertyValue and removeProperty look up.
        pStyles[propertyName.toCamelCase()] = value
    }

    fun setProperty(propertyName: String, value: String = "") {
        if (styleProxy != null && styleProxy!!.isInitProps) {
            styleProxy!!.syncStyle(
                utsMapOf(
                    propertyName.toCamelCase() to value
                )
            )
        }
        // Stored under the camelized key, which getPropertyValue and removeProperty look up.
        pStyles[propertyName.toCamelCase()] = value
    }

    fun putAll(style: Map<String, Any?>) {
        // Keys are camelized before storing, and nothing is pushed to styleProxy here.
        val filterStyleMap = style.camelizeKeys()
        pStyles.putAll(filterStyleMap)
    }

    /**
     * Returns the backing map itself, so a caller's changes alter this declaration.
     */
    fun getStyleMap(): Map<String, Any?> {
        return pStyles
    }


    operator fun get(key: String): Any? {
        return getPropertyValue(key)
    }

    operator fun set(key: String, value: Any?) {
        setProperty(key, value)
    }

}
