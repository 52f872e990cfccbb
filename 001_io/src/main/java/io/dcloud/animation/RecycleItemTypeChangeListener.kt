package io.dcloud.animation

/** Listener a list item takes for changes of its recycle type (no events are sent to it yet). */
interface RecycleItemTypeChangeListener
