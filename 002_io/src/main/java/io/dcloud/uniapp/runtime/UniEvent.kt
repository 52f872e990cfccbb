package io.dcloud.uniapp.runtime

/**
 * Base DOM event. UniElementImpl fills target and currentTarget on dispatch and walks up the
 * parents while bubbles is set and stopPropagation() was not called.
 */
open class UniEvent(var type: String) {
    var target: UniElement? = null
    var currentTarget: UniElement? = null

    /**
     * Plain events do not bubble; touch and pointer events turn this on.
     */
    open var bubbles: Boolean = false
    open var cancelable: Boolean = false

    /**
     * Creation time in milliseconds since the epoch.
     */
    var timeStamp: Number = System.currentTimeMillis()

    var defaultPrevented: Boolean = false
        private set
    private var stopPropagation = false

    /**
     * Marks the default action as not wanted. Subclasses with a native default (touch) also
     * block it.
     */
    open fun preventDefault() {
        defaultPrevented = true
    }

    /**
     * Stops bubbling after the listeners of the current element have run.
     */
    fun stopPropagation() {
        stopPropagation = true
    }

    fun isStopPropagation(): Boolean {
        return stopPropagation
    }
}
