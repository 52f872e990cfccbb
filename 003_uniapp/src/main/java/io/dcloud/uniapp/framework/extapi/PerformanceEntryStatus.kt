/*
 * Tracks one performance entry through numbered states and fills its PerformanceEntry from the
 * current page. Setting state to STATE_BEFORE records the route as referrerPath, and STATE_AFTER
 * records pageId and path. Setting BEFORE and then AFTER therefore captures the page that is
 * current at each of the two moments.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.framework.runtime.currentPage
import io.dcloud.uniapp.runtime.UniNativePage
import io.dcloud.uts.parseInt

open class PerformanceEntryStatus {
	private var _state: Number;
	open var state: Number
	get() {
		return _state
	}
	set(value) {
		// The value is stored first, and STATE_EMPTY or any unknown value runs no hook.
		_state = value
		if (_state == STATE_BEFORE) {
			// 起始
			this.executeBefore()
		} else if (_state == STATE_AFTER) {
			// 结束
			this.executeAfter()
		} else if (_state == STATE_READY) {
			this.executeReady()
		}
	}
	open val entryData: PerformanceEntry
	get() {
		return this._entryData
	}
	protected open lateinit var _entryData: PerformanceEntry;
	constructor(entryType: String, name: String) {
		// Assigns the backing field directly, so construction runs no hook.
		this._state = STATE_EMPTY
		this._entryData = PerformanceEntry(entryType, name, 0, 0)
	}
	open fun executeBefore() {
		// With no current page, the entry is left unchanged.
		currentPage?.let { it ->
			this._entryData.referrerPath = (it.route)
		}
	}
	open fun executeAfter() {
		currentPage?.let { it ->
			this._entryData.pageId = parseInt(it.`$nativePage`!!.pageId)
			this._entryData.path = (it.route)
		}
	}
	/**
	 * 预留
	 */
	open fun executeReady() {}
	/**
	 * 获取页面实例对象
	 */
	open fun getCurrentInnerPage(): UniNativePage? {
		return currentPage?.`$nativePage`
	}
	companion object {
		/**
		 * 处于这个状态，表示entry对象为空信息
		 */
		var STATE_EMPTY: Number = 0
		/**
		 * 处于这个状态，表示entry信息刚刚开始启动，填充基础性数据
		 */
		var STATE_BEFORE: Number = 1
		/**
		 * 处于这个状态，表示entry信息结束，填充完整性数据
		 */
		var STATE_AFTER: Number = 2
		/**
		 * 就绪状态
		 */
		var STATE_READY: Number = 3
	}
}
