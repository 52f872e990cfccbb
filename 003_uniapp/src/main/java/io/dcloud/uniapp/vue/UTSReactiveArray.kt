/*
 * Wraps a raw UTSArray so that reads and writes pass through reactive hooks, while the data itself
 * lives only in __v_raw. Single-element reads go through _tRG, and whole-array access calls
 * trackReactiveIterate. Mutations run on the raw array first, then report the length and index
 * changes through _tRS, using old values worked out after the fact. A readonly wrapper skips every
 * mutation, warns in dev builds and returns a placeholder result. __v_clone builds another view
 * over the same raw array with other flags.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.vue.shared.__DEV__
import io.dcloud.uts.UTSArray
import io.dcloud.uts.json.IJsonStringify
import io.dcloud.uts.minus
import io.dcloud.uts.plus

open class UTSReactiveArray<T> : UTSArray<T>, IUTSReactive<UTSArray<T>>, IJsonStringify {
    override lateinit var __v_raw: UTSArray<T>
    override var __v_isReadonly: Boolean = false
    override var __v_isShallow: Boolean = false
    override var __v_skip: Boolean = false

    constructor(raw: UTSArray<T>, isReadonly: Boolean = false, shallow: Boolean = false, skip: Boolean = false) {
        this.__v_raw = raw
        this.__v_isReadonly = isReadonly
        this.__v_isShallow = shallow
        this.__v_skip = skip
    }

    /**
     * Returns a new wrapper that shares this wrapper's raw array, so writes through either view
     * land in the same storage.
     */
    override fun __v_clone(isReadonly: Boolean, shallow: Boolean, skip: Boolean): UTSReactiveArray<T> {
        return UTSReactiveArray(this.__v_raw, isReadonly, shallow, skip)
    }

    /**
     * Reading the size also calls trackReactiveIterate on the raw array, so a length read counts
     * as a whole-array access.
     */
    override val size: Int
        get() {
            val target = toRaw(this)
            trackReactiveIterate(target, this.__v_isReadonly)
            return target.size
        }

    /**
     * Reads the element straight from the raw array and passes it to _tRG with its index and the
     * readonly and shallow flags; the result is cast back to T.
     */
    override fun get(index: Int): T {
        @Suppress("UNCHECKED_CAST")
        return _tRG<T, Int, T?>(this.__v_raw, index, this.__v_raw[index], this.__v_isReadonly, this.__v_isShallow) as T
    }

    override fun set(index: Int, element: T): T {
        // A readonly wrapper returns the passed element rather than the replaced one and leaves
        // the raw array unchanged.
        if (this.__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Set", index)
            }

            return element
        }

        val target = toRaw(this)
        // set on the raw list returns the previous element, which _tRS then receives as the old
        // value alongside the new element.
        val result = target.set(index, element)
        _tRS<T, Int, T?>(target, index, result, element)
        return result;
    }

    override fun indexOf(element: T): Int {
        val target = toRaw(this)
        // Only a writable wrapper passes each index to _tRG, with a null value, before searching;
        // the loop is bounded by this.length.
        if (!this.__v_isReadonly) {
            for (index in 0..<this.length.toInt()) {
                _tRG<T, Int, T?>(target, index, null, this.__v_isReadonly, this.__v_isShallow)
            }
        }

        val index = target.indexOf(element)
        // If the element itself is not found, the search is repeated with toRaw(element), so
        // either a wrapper or its raw object can match.
        if (index == -1) {
            return target.indexOf(toRaw(element))
        }

        return index
    }

    override fun lastIndexOf(element: T): Int {
        val target = toRaw(this)
        // Same two-step search as indexOf, but matching from the end.
        if (!this.__v_isReadonly) {
            for (index in 0..<this.length.toInt()) {
                _tRG<T, Int, T?>(target, index, null, this.__v_isReadonly, this.__v_isShallow)
            }
        }

        val index = target.lastIndexOf(element)
        if (index == -1) {
            return target.lastIndexOf(toRaw(element))
        }

        return index
    }

    override fun includes(element: T): Boolean {
        val target = toRaw(this)
        if (!this.__v_isReadonly) {
            for (index in 0..<this.length.toInt()) {
                _tRG<T, Int, T?>(target, index, null, this.__v_isReadonly, this.__v_isShallow)
            }
        }

        val res = target.includes(element)
        if (!res) {
            // if not found, search again with raw values
            return target.includes(toRaw(element))
        }
        return res
    }

    override fun push(vararg do_not_transform_spread: T): Int {
        if (this.__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Push")
            }
            return this.size
        }

        val target = toRaw(this)
        val result = target.push(*do_not_transform_spread)
        // The old length is derived from the new one: pushing 2 items onto 3 gives length 5,
        // reported as 3 -> 5.
        _tRS<T, String, Int>(target, "length", target.length - do_not_transform_spread.size, target.length)
        return result
    }

    override fun addAll(items: Collection<T>): Boolean {
        // Works like push for a whole collection; a readonly wrapper returns false, and the old
        // length is the new length minus items.size.
        if (this.__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Push")
            }
            return false
        }

        val target = toRaw(this)
        val result = target.addAll(items)
        _tRS<T, String, Int>(target, "length", target.length - items.size, target.length)
        return result
    }

    override fun pop(): T? {
        if (this.__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Pop")
            }

            return null
        }

        val target = toRaw(this)
        val result = target.pop()
        // The old length is computed as the new length plus one.
        _tRS<T, String, Int>(target, "length", target.length + 1, target.length)
        return result
    }

    override fun shift(): T? {
        if (this.__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Shift")
            }

            return null
        }

        val target = toRaw(this)
        // Lengths are read before and after the shift so that the change can be reported.
        val oldLength = target.length.toInt()
        val result = target.shift()
        val newLength = target.length.toInt()
        _tRS<UTSArray<T>, String, Int>(target, "length", oldLength, newLength)
        // An empty array keeps its length, so nothing per index is reported. Otherwise shifting
        // [a, b, c] reports index 0 a -> b, index 1 b -> c and index 2 c -> null, because index 2
        // now lies past the end. The old value at i > 0 is target[i - 1], since every element
        // moved down one slot.
        if (oldLength != newLength) {
            for (index in 0..<oldLength) {
                val newValue = if (index == newLength) null else target[index]

                if (index == 0) {
                    _tRS<UTSArray<T>, Int, T?>(target, index, result, newValue)
                } else {
                    _tRS<UTSArray<T>, Int, T?>(target, index, target[index - 1], newValue)
                }
            }
        }

        return result
    }

    override fun unshift(vararg do_not_transform_spread: T): Int {
        if (this.__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Unshift")
            }

            return this.size
        }

        val target = toRaw(this)
        val oldLength = target.length.toInt()
        val result = target.unshift(*do_not_transform_spread)
        val newLength = target.length.toInt()
        _tRS<UTSArray<T>, String, Int>(target, "length", oldLength, newLength)
        if (oldLength != newLength) {
            // After unshifting, every old element moved up by diff, so the old value at index i
            // now sits at target[diff + i]. Unshifting x, y onto [a, b] reports index 0 a -> x and
            // index 1 b -> y. Indices past the old length show up only through the length change.
            var diff = newLength - oldLength
            for (index in 0..<oldLength) {
                _tRS<UTSArray<T>, Int, T>(target, index, target[diff + index], target[index])
            }
        }

        return result
    }

    override fun splice(start: Number): UTSArray<T> {
        if (this.__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Splice")
            }

            return UTSArray()
        }

        val target = toRaw(this)
        val result = target.splice(start)
        // The old length is rebuilt as the current length plus the removed count: removing 2 from
        // 5 reports 5 -> 3.
        _tRS<UTSArray<T>, String, Int>(target, "length", target.length + result.length, target.length)
        return result
    }

    override fun splice(start: Number, deleteCount: Number): UTSArray<T> {
        if (this.__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Splice")
            }

            return UTSArray()
        }

        val target = toRaw(this)
        val result = target.splice(start, deleteCount)
        _tRS<UTSArray<T>, String, Int>(target, "length", target.length + result.length, target.length)
        return result
    }

    override fun splice(start: Number, deleteCount: Number, vararg do_not_transform_spread: T): UTSArray<T> {
        if (this.__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Splice")
            }

            return UTSArray()
        }

        val target = toRaw(this)
        val result = target.splice(start, deleteCount, *do_not_transform_spread)
        // Inserted items are subtracted back out. Splicing [a, b, c, d] at 1, removing 2 and
        // inserting x gives [a, x, d], reported as 3 + 2 - 1 = 4 -> 3.
        _tRS<UTSArray<T>, String, Int>(target, "length", (target.length + result.length) - do_not_transform_spread.size, target.length)
        return result
    }

    /**
     * Sorts the raw array in place and returns this wrapper; a readonly wrapper returns a new
     * empty UTSArray instead.
     */
    override fun sort(): UTSArray<T> {
        if (this.__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Sort")
            }

            return UTSArray<T>()
        }

        val target = toRaw(this)
        trackReactiveIterate(target, this.__v_isReadonly)
        target.sort()
        return this
    }

    override fun sort(compareFn: (a: T, b: T) -> Number): UTSArray<T> {
        if (this.__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Sort")
            }

            return UTSArray<T>()
        }

        val target = toRaw(this)
        trackReactiveIterate(target, this.__v_isReadonly)
        target.sort(compareFn)
        return this
    }

    /**
     * Returns the raw array's own iterator, so elements read through it skip get and _tRG; only
     * the whole-array trackReactiveIterate call is made. The same holds for both listIterator
     * overloads.
     */
    override fun iterator(): MutableIterator<T> {
        val target = toRaw(this)
        trackReactiveIterate(target, this.__v_isReadonly)
        val iterator = target.iterator()
        return iterator
    }

    override fun listIterator(): MutableListIterator<T> {
        val target = toRaw(this)
        trackReactiveIterate(target, this.__v_isReadonly)
        val iterator = target.listIterator()
        return iterator
    }

    override fun listIterator(index: Int): MutableListIterator<T> {
        val target = toRaw(this)
        trackReactiveIterate(target, this.__v_isReadonly)
        val iterator = target.listIterator(index)
        return iterator
    }

    override fun join(separator: String): String {
        val target = toRaw(this)
        val res = target.join(separator)

        // trackReactiveIterate runs here after the join rather than before it.
        trackReactiveIterate(target, this.__v_isReadonly)
        return res
    }

    override fun reverse(): UTSArray<T> {
        if (this.__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Reverse")
            }

            return UTSArray<T>()
        }

        // Reverses the raw array in place and returns this wrapper, not the raw array.
        val target = toRaw(this)
        target.reverse()
        trackReactiveIterate(target, this.__v_isReadonly)
        return this
    }

    /**
     * super<IUTSReactive> picks the interface's implementation from among the inherited ones;
     * toLog and toLogV2Simple do the same.
     */
    override fun toJSON(): Any? {
        return super<IUTSReactive>.toJSON()
    }

    override fun toLog(): Any? {
        return super<IUTSReactive>.toLog()
    }

    override fun toLogV2Simple(): Any {
        return super<IUTSReactive>.toLogV2Simple()
    }
}
