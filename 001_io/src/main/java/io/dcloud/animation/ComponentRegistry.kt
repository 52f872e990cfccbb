/*
 * Keeps process-wide maps from type name to ComponentClassHolder and to an optional
 * ElementFactory. Registration is synchronized on the companion; findHolder and findFormatter are
 * not.
 */
package io.dcloud.animation

import android.text.TextUtils

abstract class ComponentRegistry {

    companion object{

    private val holders: MutableMap<String, ComponentClassHolder> = mutableMapOf()
    private val formatters: MutableMap<String, ElementFactory> = mutableMapOf()


    @Synchronized
    fun register(type: String, holder: ComponentClassHolder): Boolean {
        return register(type, holder, null)
    }

    @Synchronized
    fun register(type: String, holder: ComponentClassHolder, formatter: ElementFactory?): Boolean {
        // An empty type is rejected with false. Otherwise any earlier holder for the type is
        // replaced. A null formatter leaves any formatter already registered for that type in
        // place.
        if (TextUtils.isEmpty(type)) {
            return false
        } else {
            holders[type] = holder
            if (formatter != null) {
                formatters[type] = formatter
            }
        }
        return true
    }

    fun findHolder(type: String): ComponentClassHolder? {
        return holders[type]
    }

    fun findFormatter(type: String): ElementFactory? {
        return formatters[type]
    }

    }

}
