package io.dcloud.uniapp.runtime

/**
 * A measured content size in px (text measurement); 0 by 0 until set.
 */
class UniLayoutSize(var width: Number = 0, var height: Number = 0)
