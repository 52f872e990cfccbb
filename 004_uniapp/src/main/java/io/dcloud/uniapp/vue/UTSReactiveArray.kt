/*
 * Wraps a raw UTSArray so that reads record dependencies and writes report changes. Calling
 * super() with no arguments puts no elements into the wrapper itself. Element access goes to the
 * raw array reached through toRaw(this), or through __v_raw directly in get. Reads call
 * trackReactiveGet or trackReactiveIterate, and most mutators call triggerReactiveSet with the old
 * and new values. A readonly wrapper drops mutations, warns only under __DEV__, and returns a
 * neutral value instead of throwing. __v_clone builds another view over the same raw array with
 * different flags.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.vue.shared.__DEV__
import io.dcloud.uts.UTSArray
import io.dcloud.uts.json.IJsonStringify
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.utsArrayOf

open class UTSReactiveArray<T> : UTSArray<T>, IUTSReactive<UTSArray<T>>, IJsonStringify {
    /**
     * The backing array that every read and write is forwarded to; clones share this same
     * instance.
     */
    override var __v_raw: UTSArray<T>

    override var __v_isReadonly: Boolean

    override var __v_isShallow: Boolean

    override var __v_skip: Boolean

    constructor(raw: UTSArray<T>, isReadonly: Boolean = false, shallow: Boolean = false, skip: Boolean = false) : super() {
        __v_raw = raw
        __v_isReadonly = isReadonly
        __v_isShallow = shallow
        __v_skip = skip
    }

    /**
     * The new wrapper points at the same raw array, so writes through either view change the same
     * storage; only the flags differ.
     */
    override fun __v_clone(isReadonly: Boolean, shallow: Boolean, skip: Boolean): UTSReactiveArray<T> {
        return UTSReactiveArray(this.__v_raw, isReadonly, shallow, skip)
    }

    override val size: Int
        get() {
            // Reading size records an iteration dependency on the raw array before returning its
            // count.
            val target = toRaw(this) as UTSArray<T>
            trackReactiveIterate(target, this.__v_isReadonly)
            return target.size
        }

    override fun get(index: Int): T {
        // The caller gets whatever trackReactiveGet returns for the raw element, with the readonly
        // and shallow flags passed along, rather than the raw element itself.
        return trackReactiveGet(this.__v_raw, index as Any, this.__v_raw[index], this.__v_isReadonly, this.__v_isShallow) as T
    }

    override fun set(index: Int, value: T): T {
        // On a readonly view the write is dropped and the given value is returned as if it had
        // been stored.
        if (this.__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Set", index);
            }
            return value;
        }
        val target = toRaw(this) as UTSArray<T>;
        // MutableList.set returns the element that was there before, so the trigger receives the
        // old value followed by the new one.
        val result = target.set(index, value);
        triggerReactiveSet(target, index as Any, result, value);
        return result;
    }

    override fun indexOf(value: T): Int {
        val target = toRaw(this) as UTSArray<T>;
        // A search tracks every index from 0 until length, so a change at any position counts as a
        // dependency of the result; readonly views skip this tracking.
        if (!this.__v_isReadonly) {
            for (i in 0 until this.length.toInt()) {
                trackReactiveGet(target, i, null, this.__v_isReadonly, this.__v_isShallow);
            }
        }
        return target.indexOf(value);
    }

    override fun lastIndexOf(value: T): Int {
        val target = toRaw(this) as UTSArray<T>;
        if (!this.__v_isReadonly) {
            for (i in 0 until this.length.toInt()) {
                trackReactiveGet(target, i, null, this.__v_isReadonly, this.__v_isShallow);
            }
        }
        return target.lastIndexOf(value);
    }

    override fun includes(value: T): Boolean {
        val target = toRaw(this) as UTSArray<T>;
        if (!this.__v_isReadonly) {
            for (i in 0 until this.length.toInt()) {
                trackReactiveGet(target, i, null, this.__v_isReadonly, this.__v_isShallow);
            }
        }
        return target.includes(value);
    }

    override fun push(vararg do_not_transform_spread: T): Int {
        if (this.__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Push");
            }
            // The readonly path returns the current size, and reading it through the size getter
            // still records an iteration dependency.
            return this.size.toInt();
        }
        val target = toRaw(this) as UTSArray<T>;
        val result = target.push(*do_not_transform_spread);
        // The old length is rebuilt as the new length minus the pushed count; for example, pushing
        // 2 onto 3 elements reports "length" going from 3 to 5.
        triggerReactiveSet(target, "length", (target.length - do_not_transform_spread.size)!!, target.length);
        return result;
    }

    override fun addAll(items: Collection<T>): Boolean {
        if (this.__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Push");
            }
            return false;
        }
        val target = toRaw(this) as UTSArray<T>;
        val result = target.addAll(items);
        // addAll rebuilds the old length the same way push does, but returns false instead of the
        // size when the view is readonly.
        triggerReactiveSet(target, "length", (target.length - items.size)!!, target.length);
        return result;
    }

    override fun pop(): T? {
        if (this.__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Pop");
            }
            return null;
        }
        val target = toRaw(this) as UTSArray<T>;
        val result = target.pop();
        // The old length is taken as the current length plus one; popping from 4 elements reports
        // 4 to 3.
        triggerReactiveSet(target, "length", target.length + 1, target.length);
        return result;
    }

    override fun shift(): T? {
        if (this.__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Shift");
            }
            return null;
        }
        val target = toRaw(this) as UTSArray<T>;
        // Lengths are measured before and after, so per-index triggers fire only when an element
        // was actually removed.
        val oldLength = target.length.toInt();
        val result = target.shift();
        val newLength = target.length.toInt();
        triggerReactiveSet(target, "length", oldLength, newLength);
        if (oldLength != newLength) {
            // every remaining element moved one slot to the front
            for (i in 0 until oldLength) {
                // For example, [a,b,c] becomes [b,c]: the triggers are length 3→2, index 0 a→b,
                // index 1 b→c, and index 2 c→null. Index 2 has no new value because i equals
                // newLength there.
                val newValue = if (i == newLength) null else target.get(i);
                if (i == 0) {
                    triggerReactiveSet(target, 0, result, newValue)
                } else {
                    triggerReactiveSet(target, i, target.get(i - 1), newValue)
                }
            }
        }
        return result;
    }

    override fun unshift(vararg do_not_transform_spread: T): Int {
        if (this.__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Unshift");
            }
            return this.size.toInt();
        }
        val target = toRaw(this) as UTSArray<T>;
        val oldLength = target.length.toInt();
        val result = target.unshift(*do_not_transform_spread);
        val newLength = target.length.toInt();
        triggerReactiveSet(target, "length", oldLength, newLength);
        if (oldLength != newLength) {
            // the previous elements now sit `diff` slots further back
            val diff = newLength - oldLength;
            for (i in 0 until oldLength) {
                triggerReactiveSet(target, i, target.get(diff + i), target.get(i));
            }
        }
        return result;
    }

    override fun splice(start: Number): UTSArray<T> {
        if (this.__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Splice");
            }
            return utsArrayOf();
        }
        val target = toRaw(this) as UTSArray<T>;
        val result = target.splice(start);
        // The old length is the remaining length plus the removed count; splice(1) on 5 elements
        // removes 4 and reports 5 to 1.
        triggerReactiveSet(target, "length", target.length + result.length, target.length);
        return result;
    }

    override fun splice(start: Number, deleteCount: Number): UTSArray<T> {
        if (this.__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Splice");
            }
            return utsArrayOf();
        }
        val target = toRaw(this) as UTSArray<T>;
        val result = target.splice(start, deleteCount);
        triggerReactiveSet(target, "length", target.length + result.length, target.length);
        return result;
    }

    override fun splice(start: Number, deleteCount: Number, vararg do_not_transform_spread: T): UTSArray<T> {
        if (this.__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Splice");
            }
            return utsArrayOf();
        }
        val target = toRaw(this) as UTSArray<T>;
        val result = target.splice(start, deleteCount, *do_not_transform_spread);
        // Inserted items are subtracted back out. For example, splice(1, 2, x) on 5 elements
        // leaves 4, and the old length is rebuilt as 4 + 2 - 1 = 5.
        triggerReactiveSet(target, "length", target.length + result.length - do_not_transform_spread.size, target.length);
        return result;
    }

    override fun sort(): UTSArray<T> {
        if (this.__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Sort");
            }
            // A readonly sort returns a new empty array, not the unsorted contents.
            return utsArrayOf();
        }
        val target = toRaw(this) as UTSArray<T>;
        // Sorting happens in place on the raw array, and no trigger or tracking call is made here.
        val result = target.sort();
        return result;
    }

    override fun sort(compareFn: (a: T, b: T) -> Number): UTSArray<T> {
        if (this.__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Sort");
            }
            return utsArrayOf();
        }
        val target = toRaw(this) as UTSArray<T>;
        val result = target.sort(compareFn);
        return result;
    }

    override fun iterator(): MutableIterator<T> {
        val target = toRaw(this) as UTSArray<T>;
        trackReactiveIterate(target, this.__v_isReadonly);
        // The returned iterator belongs to the raw array, so the elements it yields skip
        // trackReactiveGet, and changes made through it call no trigger here.
        val iterator = target.iterator();
        return iterator
    }

    override fun listIterator(): MutableListIterator<T> {
        val target = toRaw(this) as UTSArray<T>;
        trackReactiveIterate(target, this.__v_isReadonly);
        val iterator = target.listIterator();
        return iterator
    }

    override fun listIterator(index: Int): MutableListIterator<T> {
        val target = toRaw(this) as UTSArray<T>;
        trackReactiveIterate(target, this.__v_isReadonly);
        val iterator = target.listIterator(index);
        return iterator
    }

    override fun join(separator: String): String {
        val target = toRaw(this) as UTSArray<T>;
        val res = target.join(separator);
        
        // Tracking runs after the join, so the dependency covers the whole array rather than
        // individual indexes.
        trackReactiveIterate(target, this.__v_isReadonly);
        return res;
    }

    override fun reverse(): UTSArray<T> {
        if (this.__v_isReadonly) {
            if (__DEV__) {
                readonlyWarning(this, "Reverse");
            }
            return utsArrayOf();
        }
        val target = toRaw(this) as UTSArray<T>;
        // The raw array is reversed in place, and only an iteration dependency is recorded, not a
        // trigger.
        val res = target.reverse();
        trackReactiveIterate(target, this.__v_isReadonly);
        return res;

    }

    override fun toJSON(): Any? {
        // toJSON and the two log methods below delegate explicitly to the IUTSReactive
        // implementations.
        return super<IUTSReactive>.toJSON()
    }

    override fun toLog(): Any? {
        return super<IUTSReactive>.toLog()
    }

    override fun toLogV2Simple(): Any {
        return super<IUTSReactive>.toLogV2Simple()
    }
}
