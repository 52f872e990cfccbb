/*
 * Six companion overloads choose a list-rendering routine by the compile-time type of the source:
 * object, string, number, array, map or set. Each overload passes the source, callback, cache and
 * index unchanged to the matching render*List function and returns the UTSArray it produces. The
 * overloads differ only in the item and key types the callback receives.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.IUTSObject
import io.dcloud.uts.Map
import io.dcloud.uts.Set
import io.dcloud.uts.UTSArray

open class RenderHelpers {
    companion object {
        /**
         * Object sources give the callback a String key, while every other overload gives it a
         * Number key.
         */
        fun <T : IUTSObject> renderList(
            source: T?,
            renderItem: (item: Any, key: String, index: Number, cached: Any?) -> Any,
            cache: UTSArray<Any>? = null,
            index: Number? = null
        ): UTSArray<Any> {
            return renderObjectList(source, renderItem, cache, index);
        }

        fun renderList(
            source: String?,
            renderItem: (item: String, key: Number, index: Number, cached: Any?) -> Any,
            cache: UTSArray<Any>? = null,
            index: Number? = null
        ): UTSArray<Any> {
            return renderStringList(source, renderItem, cache, index);
        }

        fun renderList(
            source: Number?,
            renderItem: (item: Number, key: Number, index: Number, cached: Any?) -> Any,
            cache: UTSArray<Any>? = null,
            index: Number? = null
        ): UTSArray<Any> {
            return renderNumberList(source, renderItem, cache, index);
        }

        fun <T> renderList(
            source: UTSArray<T>?,
            renderItem: (item: T, key: Number, index: Number, cached: Any?) -> Any,
            cache: UTSArray<Any>? = null,
            index: Number? = null
        ): UTSArray<Any> {
            return renderArrayList(source, renderItem, cache, index);
        }

        /**
         * Map entries reach the callback as a UTSArray item with a Number key, not as a typed key
         * and value.
         */
        fun <K, V> renderList(
            source: Map<K, V>?,
            renderItem: (item: UTSArray<Any>, key: Number, index: Number, cached: Any?) -> Any,
            cache: UTSArray<Any>? = null,
            index: Number? = null
        ): UTSArray<Any> {
            return renderMapList(source, renderItem, cache, index);
        }

        fun <T> renderList(
            source: Set<T>?,
            renderItem: (item: T, key: Number, index: Number, cached: Any?) -> Any,
            cache: UTSArray<Any>? = null,
            index: Number? = null
        ): UTSArray<Any> {
            return renderSetList(source, renderItem, cache, index);
        }
    }
}
