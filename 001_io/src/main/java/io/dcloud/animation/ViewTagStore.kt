/*
 * Attaches key/value tags to views without storing anything on the View objects themselves. Each
 * view is mapped through its hashCode() to its own ViewTagMap, which is created on the first
 * setTag call.
 */
package io.dcloud.animation

import android.view.View

object ViewTagStore {
    private val viewTags = mutableMapOf<Int, ViewTagMap>()

    fun setTag(view: View, key: Int, value: Any?) {
        val hashCode = view.hashCode()
        if (viewTags.containsKey(hashCode)) {
            val tagMap = viewTags[hashCode]!!
            tagMap.putTag(key, value)
        } else {
            val tagMap = ViewTagMap()
            tagMap.putTag(key, value)
            viewTags[hashCode] = tagMap
        }
    }

    /**
     * Removing a tag from a view that was never tagged does nothing.
     */
    fun removeTag(view: View, key: Int) {
        val hashCode = view.hashCode()
        if (viewTags.containsKey(hashCode)) {
            val tagMap = viewTags[hashCode]!!
            tagMap.removeTag(key)
        }
    }

    /**
     * A null result means the same thing whether the key is missing or was stored with a null
     * value.
     */
    fun getTag(view: View, key: Int): Any? {
        val hashCode = view.hashCode()
        return viewTags[hashCode]?.getTag(key)
    }

    /**
     * Holds the tags of a single view keyed by int; putting a key that already exists replaces its
     * earlier value.
     */
    class ViewTagMap {
        val tags = mutableMapOf<Int, Any?>()

        fun putTag(key: Int, value: Any?) {
            tags[key] = value
        }

        fun getTag(key: Int): Any? {
            return tags[key]
        }

        fun removeTag(key: Int){
            tags.remove(key)
        }
    }
}
