// Stands in for the runtime library's JS Map and Set (insertion ordered) and the map builders _uM/utsMapOf.
package io.dcloud.uts

import io.dcloud.uts.android.ClassLogWrapper
import io.dcloud.uts.log.LogSelf
import io.dcloud.uts.log.LogSelfV2Simple

open class Map<K, V> : java.util.LinkedHashMap<K, V>, LogSelf, LogSelfV2Simple {
    constructor() : super()

    constructor(initialCapacity: Int) : super(initialCapacity)

    /** JS `new Map([[k, v], ...])`. */
    constructor(entries: UTSArray<out UTSArray<*>>?) : super() {
        if (entries != null) for (i in 0 until entries.size) {
            val entry = entries[i]
            @Suppress("UNCHECKED_CAST")
            put(entry.getOrNull(0) as K, entry.getOrNull(1) as V)
        }
    }

    open operator fun set(key: K, value: V): Map<K, V> {
        put(key, value)
        return this
    }

    open fun has(key: K): Boolean = containsKey(key)

    open fun delete(key: K): Boolean {
        val had = containsKey(key)
        remove(key)
        return had
    }

    open fun forEach(action: (value: V, key: K) -> Unit) {
        // Copying the entries first skips entries added during the loop and still visits removed
        // ones, unlike JS Map forEach.
        for (entry in ArrayList(entries)) action(entry.value, entry.key)
    }

    open fun forEach(action: (V) -> Unit) {
        for (entry in ArrayList(entries)) action(entry.value)
    }

    open fun forEach(action: (value: V, key: K, thisArg: Map<K, V>) -> Unit) {
        for (entry in ArrayList(entries)) action(entry.value, entry.key, this)
    }

    /** for..of over the map: `[key, value]` pairs. */
    open fun valueIterator(): UTSIterator<UTSArray<Any?>> =
        UTSIterator(ArrayList(entries).map { UTSArray<Any?>(it.key, it.value) }.iterator())

    /**
     * The map itself is returned, so stringify writes it as an object of its keys, whereas JS
     * JSON.stringify gives {} for a Map.
     */
    open fun toJSON(): Any? = this

    override fun toLog(): Any? = this

    override fun toLogV2Simple(): Any = ClassLogWrapper.wrapClass(this, null, HashSet())
}

open class Set<E> : java.util.LinkedHashSet<E>, LogSelf, LogSelfV2Simple {
    constructor() : super()

    /** JS `new Set(iterable)`. */
    constructor(items: UTSArray<E>?) : super() {
        if (items != null) for (i in 0 until items.size) add(items[i])
    }

    open fun has(value: E): Boolean = contains(value)

    open fun delete(value: E): Boolean = remove(value)

    open fun toJSON(): Any? {
        val result = UTSArray<E>()
        for (item in this) result.add(item)
        return result
    }

    override fun toLog(): Any? = this

    override fun toLogV2Simple(): Any = ClassLogWrapper.wrapClass(this, null, HashSet())
}

fun <K, V> _uM(vararg pairs: Pair<K, V>): Map<K, V> {
    val map = Map<K, V>()
    for ((k, v) in pairs) map.put(k, v)
    return map
}

fun <K, V> utsMapOf(vararg pairs: Pair<K, V>): Map<K, V> = _uM(*pairs)
