/*
 * Stores performance entries in a sized queue and answers lookups by type, or by type and name
 * together.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uts.UTSArray

// PerformanceObserverEntryList 实现类
open class PerformanceObserverEntryListImpl(): PerformanceObserverEntryList {
	/*private*/ open var _queue: PerformanceEntryQueue<PerformanceEntry> = PerformanceEntryQueue<PerformanceEntry>()
	open fun push(vararg do_not_transform_spread: PerformanceEntry): Unit {
		this._queue.push(*do_not_transform_spread)
	}
	override fun getEntries(): UTSArray<PerformanceEntry> {
		// Returns the backing queue itself, so callers see later pushes and clears.
		return this._queue
	}
	override fun getEntriesByType(entryType: String): UTSArray<PerformanceEntry> {
		return this._queue.filter({ entry -> entry.getEntryType() == entryType })
	}
	override fun getEntriesByName(name: String, entryType: String): UTSArray<PerformanceEntry> {
		// Both type and name must match; an entry with the right name but another type is skipped.
		return this._queue.filter({ entry -> entry.getEntryType() == entryType && entry.getName() == name })
	}
	open fun clear(): Unit {
		this._queue.setLength(0)
	}
	open fun getBufferSize(): Number {
		return this._queue.getQueueSize()
	}
	open fun setBufferSize(size: Number): Unit {
		this._queue.setQueueSize(size)
	}
}
