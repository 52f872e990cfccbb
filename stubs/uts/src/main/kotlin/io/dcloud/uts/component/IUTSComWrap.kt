// Stands in for the runtime library's native-component contracts that the project's UTSContainer implements:
// the host-view wrapper (IUTSComWrap) and the measure hooks (IMeasureAble, UTSSize, UTSMeasureMode).
package io.dcloud.uts.component

import android.view.View
import java.util.WeakHashMap

/** A component that supplies its own native host view. */
interface IUTSComWrap<T : View> {
    /** Records which component wraps the host view (kept weakly, so it dies with the view). */
    fun wrapComponentHostView(hostView: T, component: IUTSComWrap<T>) {
        synchronized(hostViews) { hostViews[hostView] = component }
    }

    companion object {
        internal val hostViews = WeakHashMap<View, IUTSComWrap<*>>()
    }
}

/** A size in px, given to and returned by a component's measure hook. */
open class UTSSize(var width: Number = 0, var height: Number = 0)

/** How a measured width and height are bound: exactly, at most, or not at all (flexbox measure modes). */
open class UTSMeasureMode(var width: Number = 0, var height: Number = 0)

/** A component that measures its own content. */
interface IMeasureAble {
    fun NVMeasure(size: UTSSize): UTSSize

    fun NVMeasure(size: UTSSize, mode: UTSMeasureMode): UTSSize
}
