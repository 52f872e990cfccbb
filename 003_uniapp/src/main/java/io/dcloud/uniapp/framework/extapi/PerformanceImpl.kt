/*
 * Collects performance entries around page routing and hands them to registered observers. Route
 * hooks feed the provider before and after each navigation; when a page becomes ready, or right
 * after a back navigation, the provider's collected status is passed to the allocator and then
 * cleared. The allocator gets the same entry list and observer array that connect, disconnect and
 * the getEntries queries work on.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsArrayOf

open class PerformanceImpl(): Performance {
	/*private*/ open var _allEntryList: PerformanceObserverEntryListImpl = PerformanceObserverEntryListImpl()
	/*private*/ open var _observerList: UTSArray<PerformanceObserverImpl> = utsArrayOf()
	/*private*/ open var _provider: PerformanceProvider = PerformanceProvider()
	/*private*/ open var _allocate: PerformanceAllocate = PerformanceAllocate(this._allEntryList, this._observerList)
	init {
		io.dcloud.uniapp.framework.runtime.onBeforeRoute({ type ->
			this._provider.onBefore(type)
		})
		io.dcloud.uniapp.framework.runtime.onAfterRoute({ type ->
			this._provider.onAfter(type)
			// Back navigation dispatches as soon as the route completes; other route types rely on
			// the page-ready hook.
			if (type == io.dcloud.uniapp.framework.runtime.NAVIGATE_BACK) {
				this.dispatchObserver()
			}
		})
		io.dcloud.uniapp.framework.runtime.onPageReady({ page ->
			this.dispatchObserver()
		})
	}
	/*private*/ open fun dispatchObserver(): Unit {
		this._provider.onReady()
		this._allocate.pushEntryStatus(this._provider.getEntryStatus())
		// Cleared after pushing, so the next route's measurements start from an empty status.
		this._provider.removeAllStatus()
	}
	override fun createObserver(callback: (entryList: PerformanceObserverEntryList) -> Unit): PerformanceObserver {
		return PerformanceObserverImpl(this, callback)
	}
	open fun connect(observer: PerformanceObserverImpl): Unit {
		val index = this._observerList.indexOf(observer)
		// Connecting the same observer twice keeps a single copy.
		if (index < 0) {
			this._observerList.push(observer)
		}
	}
	open fun disconnect(observer: PerformanceObserverImpl): Unit {
		val index = this._observerList.indexOf(observer)
		if (index >= 0) {
			this._observerList.splice(index, 1)
		}
	}
	override fun getEntries(): UTSArray<PerformanceEntry> {
		return this._allEntryList.getEntries()
	}
	override fun getEntriesByType(entryType: String): UTSArray<PerformanceEntry> {
		return this._allEntryList.getEntriesByType(entryType)
	}
	override fun getEntriesByName(name: String, entryType: String): UTSArray<PerformanceEntry> {
		return this._allEntryList.getEntriesByName(name, entryType)
	}
	override fun setBufferSize(size: Number): Unit {
		this._allEntryList.setBufferSize(size)
	}
}
