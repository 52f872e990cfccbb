// Stands in for the runtime library's JS Array (UTSArray), its iterator and the array builders _uA/utsArrayOf.
package io.dcloud.uts

import io.dcloud.uts.android.ClassLogWrapper
import io.dcloud.uts.log.LogSelf
import io.dcloud.uts.log.LogSelfV2Simple

/** SameValueZero: numbers compare by value (1 == 1.0, NaN == NaN), the rest by equals. */
internal fun jsSameValue(a: Any?, b: Any?): Boolean {
    if (a is Number && b is Number) {
        val x = a.toDouble()
        val y = b.toDouble()
        return x == y || (x.isNaN() && y.isNaN())
    }
    return a == b
}

/** JS relative index: negative counts from the end, clamped to [0, length]. */
internal fun relativeIndex(index: Number, length: Int): Int {
    val d = index.toDouble()
    if (d.isNaN()) return 0
    val i = if (d < 0) length + d else d
    return i.coerceIn(0.0, length.toDouble()).toInt()
}

open class UTSArray<E> : java.util.ArrayList<E>, LogSelf, LogSelfV2Simple {
    constructor() : super()

    constructor(vararg items: E) : super(items.size) {
        for (item in items) add(item)
    }

    open var length: Number
        get() = size
        set(value) {
            // Any negative length empties the array and a fractional one is cut toward zero, where
            // JS Array throws a RangeError for both.
            val n = value.toInt()
            while (size > n) removeAt(size - 1)
            @Suppress("UNCHECKED_CAST")
            while (size < n) add(null as E)
        }

    open operator fun get(index: Number): E = get(index.toInt())

    open operator fun set(index: Number, value: E) {
        val i = index.toInt()
        @Suppress("UNCHECKED_CAST")
        while (size <= i) add(null as E)
        set(i, value)
    }

    open fun push(vararg items: E): Int {
        for (item in items) add(item)
        return size
    }

    open fun pop(): E? = if (size == 0) null else removeAt(size - 1)

    open fun shift(): E? = if (size == 0) null else removeAt(0)

    open fun unshift(vararg items: E): Int {
        for ((i, item) in items.withIndex()) add(i, item)
        return size
    }

    open fun includes(element: E): Boolean {
        for (i in 0 until size) if (jsSameValue(get(i), element)) return true
        return false
    }

    open fun splice(start: Number): UTSArray<E> = splice(start, size)

    open fun splice(start: Number, deleteCount: Number): UTSArray<E> = spliceItems(start, deleteCount, emptyArray<Any?>())

    open fun splice(start: Number, deleteCount: Number, vararg items: E): UTSArray<E> = spliceItems(start, deleteCount, items)

    private fun spliceItems(start: Number, deleteCount: Number, items: Array<out Any?>): UTSArray<E> {
        val from = relativeIndex(start, size)
        val dc = deleteCount.toDouble().let { if (it.isNaN()) 0.0 else it }
        val count = dc.coerceIn(0.0, (size - from).toDouble()).toInt()
        val removed = UTSArray<E>()
        repeat(count) { removed.add(removeAt(from)) }
        @Suppress("UNCHECKED_CAST")
        for ((i, item) in items.withIndex()) add(from + i, item as E)
        return removed
    }

    open fun slice(): UTSArray<E> = slice(0, size)

    open fun slice(start: Number): UTSArray<E> = slice(start, size)

    open fun slice(start: Number, end: Number): UTSArray<E> {
        val from = relativeIndex(start, size)
        val to = relativeIndex(end, size)
        val result = UTSArray<E>()
        for (i in from until to) result.add(get(i))
        return result
    }

    open fun concat(vararg items: UTSArray<*>): UTSArray<E> {
        val result = slice()
        @Suppress("UNCHECKED_CAST")
        for (array in items) for (i in 0 until array.size) result.add(array[i] as E)
        return result
    }

    open fun join(separator: String): String {
        val sb = StringBuilder()
        for (i in 0 until size) {
            if (i > 0) sb.append(separator)
            val item = get(i)
            if (item != null) sb.append(item.toString_number_nullable())
        }
        return sb.toString()
    }

    open fun reverse(): UTSArray<E> {
        var i = 0
        var j = size - 1
        while (i < j) {
            val tmp = get(i)
            set(i++, get(j))
            set(j--, tmp)
        }
        return this
    }

    /** JS default sort: by string value, in place. */
    open fun sort(): UTSArray<E> = sortWith { a, b -> a.toString_number_nullable().compareTo(b.toString_number_nullable()) }

    open fun sort(compareFn: (a: E, b: E) -> Number): UTSArray<E> = sortWith { a, b ->
        val r = compareFn(a, b).toDouble()
        if (r < 0) -1 else if (r > 0) 1 else 0
    }

    private fun sortWith(comparator: Comparator<E>): UTSArray<E> {
        val sorted = ArrayList<E>(size)
        for (i in 0 until size) sorted.add(get(i))
        java.util.Collections.sort(sorted, comparator)
        for (i in 0 until sorted.size) set(i, sorted[i])
        return this
    }

    open fun find(predicate: (E) -> Boolean): E? {
        for (i in 0 until size) get(i).let { if (predicate(it)) return it }
        return null
    }

    open fun findIndex(predicate: (E) -> Boolean): Number {
        for (i in 0 until size) if (predicate(get(i))) return i
        return -1
    }

    open fun filter(predicate: (E) -> Boolean): UTSArray<E> {
        val result = UTSArray<E>()
        for (i in 0 until size) get(i).let { if (predicate(it)) result.add(it) }
        return result
    }

    open fun <R> map(transform: (E) -> R): UTSArray<R> {
        val result = UTSArray<R>()
        for (i in 0 until size) result.add(transform(get(i)))
        return result
    }

    open fun forEach(action: (E) -> Unit) {
        var i = 0
        // Size is read again before each call, so items the callback pushes are visited too,
        // unlike JS forEach, which stops at the length the array had when it began.
        while (i < size) action(get(i++))
    }

    open fun forEach(action: (E, Number) -> Unit) {
        var i = 0
        while (i < size) action(get(i), i++)
    }

    open fun some(predicate: (E) -> Boolean): Boolean {
        for (i in 0 until size) if (predicate(get(i))) return true
        return false
    }

    open fun toJSON(): Any? = this

    override fun toLog(): Any? = this

    override fun toLogV2Simple(): Any = ClassLogWrapper.wrapClass(this, null, HashSet())

    companion object {
        fun <T> fromNative(list: List<T>): UTSArray<T> {
            val result = UTSArray<T>()
            result.addAll(list)
            return result
        }

        fun fromNative(arr: IntArray): UTSArray<Number> {
            val result = UTSArray<Number>()
            for (i in arr) result.add(i)
            return result
        }
    }
}

/** JS iterator, as returned by Map.valueIterator(). */
open class UTSIterator<T>(private val source: Iterator<T>) : Iterator<T> {
    override fun hasNext(): Boolean = source.hasNext()

    override fun next(): T = source.next()
}

/** for..of over an array: reads by index, so the loop sees the array as it changes (no ConcurrentModification). */
fun <T> resolveUTSValueIterator(value: UTSArray<T>): Iterator<T> = object : Iterator<T> {
    private var i = 0

    override fun hasNext(): Boolean = i < value.size

    override fun next(): T = value[i++]
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray(*items)

fun <T> utsArrayOf(vararg items: T): UTSArray<T> = UTSArray(*items)
