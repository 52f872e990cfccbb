/*
 * Calls a listener once per display frame by having a Choreographer frame callback post itself
 * again while started. The listener is held weakly; once it is collected, the callback neither
 * calls it nor re-posts. start posts only when not already running, and stop clears the flag and
 * removes any pending callback.
 */
package io.dcloud.uniapp.dom

import android.view.Choreographer
import java.lang.ref.WeakReference

class UniFrameRateControl(listener: VSyncListener, val pageId: String) {
    private var mListener: WeakReference<VSyncListener>? = null
    private var mChoreographer: Choreographer?
    private var mVSyncFrameCallback: Choreographer.FrameCallback = Choreographer.FrameCallback {
        if (mListener?.get() != null) {
            try {
                mListener!!.get()!!.OnVSync()
                //此处发出下一帧的监听
                if (mChoreographer != null && isStart) {
                    // Checking isStart here lets stop() end the chain even while a callback is
                    // running.
                    mChoreographer!!.postFrameCallback(mVSyncFrameCallback)
                }
            } catch (e: UnsatisfiedLinkError) {
            }
        }
    }
    private var isStart = false

    init {
        mListener = WeakReference(listener)
        mChoreographer = Choreographer.getInstance()
    }

    fun start() {
        if (mChoreographer != null && !isStart) {
            isStart = true
            mChoreographer!!.postFrameCallback(mVSyncFrameCallback)
        }
    }

    fun stop() {
        if (mChoreographer != null) {
            isStart = false
            mChoreographer!!.removeFrameCallback(mVSyncFrameCallback)
        }
    }

    interface VSyncListener {
        fun OnVSync()
    }
}
