/*
 * Keeps an element's inline styles in a local map keyed by normalized property names, and each
 * setProperty also pushes that one entry to the optional proxy element through syncStyle. putAll,
 * removeProperty and reads touch only the local map and call nothing on the proxy.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.transition.TextNormalizer
import io.dcloud.uts.Map
import io.dcloud.uts.utsMapOf

class CSSStyleDeclaration constructor(
    private val styleProxy: IUniNativeElement? = null
) {

    private val pStyles: Map<String, Any?> = utsMapOf()

    /**
     * Appends entries as name:value; in the map's key order, with values rendered by
     * StringBuilder.append, so {width=10} gives width:10; and an empty map gives an empty string.
     */
    fun getCssText(): String {
        var styleString = StringBuilder();
        pStyles.keys.forEach {
            styleString.append("$it:")
            styleString.append(this.pStyles[it])
            styleString.append(";")
        }
        return styleString.toString()
    }

    fun getLength(): Int {
        return pStyles.size
    }

    /**
     * Only a String value is returned; a missing key, a null or a non-String such as the number 10
     * all yield an empty string.
     */
    fun getPropertyValue(property: String): String {
        val value = this.pStyles[TextNormalizer.normalize(property)]
        if(value is String){
            return value as String
        }
        return ""
    }

    fun removeProperty(property: String): Any? {
        return this.pStyles.remove(TextNormalizer.normalize(property))
    }

    // The proxy and the local map both receive the normalized name
    fun setProperty(propertyName: String, value: Any?) {
        styleProxy?.syncStyle(utsMapOf(TextNormalizer.normalize(propertyName) to value))
        pStyles[TextNormalizer.normalize(propertyName)] = value
    }

    /**
     * Chosen when only a name is passed, so setProperty("color") stores and syncs an empty string.
     */
    fun setProperty(propertyName: String, value: String = "") {
        styleProxy?.syncStyle(utsMapOf(TextNormalizer.normalize(propertyName) to value))
        pStyles[TextNormalizer.normalize(propertyName)] = value
    }
    
    /**
     * Existing keys are overwritten, and syncStyle is not called for these entries.
     */
    fun putAll(style: Map<String, Any?>){
        this.pStyles.putAll(TextNormalizer.normalize(style))
    }

    /**
     * Returns the backing map itself, so writes through it skip normalization and the proxy.
     */
    fun getStyleMap(): Map<String, Any?>{
        return this.pStyles
    }

    /**
     * Follows getPropertyValue, so non-String values read back as an empty string.
     */
    fun get(key: String): Any? {
        return this.getPropertyValue(key)
    }

    fun set(key: String, value: Any?): Unit {
        this.setProperty(key, value)
    }

}
