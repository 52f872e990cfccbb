/*
 * Abstract untyped, unnamed Property base; emptyProperty always returns null.
 */
package io.dcloud.animation

import android.util.Property

abstract class UniProperty : Property<Any, Any>(null, null) {
    companion object {
        @JvmStatic
        fun emptyProperty(): UniProperty? {
            return null
        }
    }
}
