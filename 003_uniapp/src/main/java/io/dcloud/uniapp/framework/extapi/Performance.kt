package io.dcloud.uniapp.framework.extapi

import io.dcloud.uts.Date
import io.dcloud.uts.UTSArray
import io.dcloud.uts.minus

/** The app's performance records (getPerformance): navigation entries and their observers. */
interface Performance {
    fun createObserver(callback: (entryList: PerformanceObserverEntryList) -> Unit): PerformanceObserver
    fun getEntries(): UTSArray<PerformanceEntry>
    fun getEntriesByType(entryType: String): UTSArray<PerformanceEntry>
    fun getEntriesByName(name: String, entryType: String): UTSArray<PerformanceEntry>
    fun setBufferSize(size: Number)
}

/** The entries an observer is handed. */
interface PerformanceObserverEntryList {
    fun getEntries(): UTSArray<PerformanceEntry>
    fun getEntriesByType(entryType: String): UTSArray<PerformanceEntry>
    fun getEntriesByName(name: String, entryType: String): UTSArray<PerformanceEntry>
}

/** Which entry types an observer wants. */
open class PerformanceObserverOptions(open var entryTypes: UTSArray<String>? = null, open var type: String? = null)

/** Calls its callback with each new entry of the types it observes, until disconnect. */
interface PerformanceObserver {
    fun observe(options: PerformanceObserverOptions)
    fun disconnect()
}

/**
 * One record: its type ("navigation"), its name (the route type, e.g. "navigateTo"), when it
 * started and how long it took (ms), and the pages it went from and to.
 */
open class PerformanceEntry(
    private val entryType: String,
    private val name: String,
    open var startTime: Number,
    open var duration: Number
) {
    open var referrerPath: String? = null
    open var path: String? = null
    open var pageId: Number? = null

    open fun getEntryType(): String = entryType

    open fun getName(): String = name
}

/** The entries kept, oldest first; past the size the oldest are dropped. */
open class PerformanceEntryQueue<T> : UTSArray<T>() {
    private var queueSize: Number = PERFORMANCE_QUEUE_SIZE

    override fun push(vararg items: T): Int {
        super.push(*items)
        while (size > queueSize.toInt()) {
            removeAt(0)
        }
        return size
    }

    open fun getQueueSize(): Number = queueSize

    open fun setQueueSize(size: Number) {
        queueSize = size
        while (this.size > size.toInt()) {
            removeAt(0)
        }
    }

    open fun setLength(length: Int) {
        while (size > length) {
            removeAt(size - 1)
        }
    }

    companion object {
        const val PERFORMANCE_QUEUE_SIZE: Int = 30
    }
}

/**
 * Follows one route: before it starts (a new navigation entry named by the route type), after it,
 * and when the new page is ready (the duration).
 */
open class PerformanceProvider {
    private var status: PerformanceEntryStatus? = null

    open fun onBefore(type: String) {
        val entryStatus = PerformanceEntryStatus("navigation", type)
        entryStatus.entryData.startTime = Date.now()
        entryStatus.state = PerformanceEntryStatus.STATE_BEFORE
        status = entryStatus
    }

    open fun onAfter(type: String) {
        status?.state = PerformanceEntryStatus.STATE_AFTER
    }

    open fun onReady() {
        status?.let {
            it.entryData.duration = Date.now() - it.entryData.startTime
            it.state = PerformanceEntryStatus.STATE_READY
        }
    }

    open fun getEntryStatus(): PerformanceEntryStatus? = status

    open fun removeAllStatus() {
        status = null
    }
}

/** Hands a finished entry to the list of all entries and to the observers of its type. */
open class PerformanceAllocate(
    private val allEntryList: PerformanceObserverEntryListImpl,
    private val observerList: UTSArray<PerformanceObserverImpl>
) {
    open fun pushEntryStatus(status: PerformanceEntryStatus?) {
        val entry = status?.entryData ?: return
        allEntryList.push(entry)
        for (observer in ArrayList(observerList)) {
            if (observer.observes(entry.getEntryType())) {
                val list = PerformanceObserverEntryListImpl()
                list.push(entry)
                observer.callback(list)
            }
        }
    }
}

open class PerformanceObserverImpl(
    private val performance: PerformanceImpl,
    val callback: (entryList: PerformanceObserverEntryList) -> Unit
) : PerformanceObserver {
    private val entryTypes = ArrayList<String>()

    override fun observe(options: PerformanceObserverOptions) {
        entryTypes.clear()
        options.entryTypes?.let { entryTypes.addAll(it) }
        options.type?.let { entryTypes.add(it) }
        performance.connect(this)
    }

    override fun disconnect() {
        performance.disconnect(this)
    }

    open fun observes(entryType: String): Boolean = entryTypes.contains(entryType)
}
