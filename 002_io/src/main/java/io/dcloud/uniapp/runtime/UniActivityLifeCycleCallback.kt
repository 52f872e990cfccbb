/*
 * Lifecycle hooks tied to a page: UniActivityCallbackUtil.getLifeCycleCbLs picks registered
 * instances of this class for a route, and each hook receives that route inside UniActivityParams.
 */
package io.dcloud.uniapp.runtime

import android.os.Bundle
import io.dcloud.uts.IUniActivityCallback

/**
 * Base activity lifecycle callback; every hook is a no-op, override the ones needed.
 */
open class UniActivityLifeCycleCallback: IUniActivityCallback {

    /**
     * onCreate and onPreCreate are the only hooks also given the saved-instance Bundle, which may
     * be null.
     */
    open fun onCreate(params: UniActivityParams,savedInstanceState: Bundle?) {};
    open fun onPreCreate(params: UniActivityParams,savedInstanceState: Bundle?) {};
    open fun onStart(params: UniActivityParams) {}
    open fun onPreStart(params: UniActivityParams) {}
    open fun onRestart(params: UniActivityParams) {};
    open fun onPreRestart(params: UniActivityParams) {};
    open fun onResume(params: UniActivityParams) {};
    open fun onPreResume(params: UniActivityParams) {};
    open fun onPause(params: UniActivityParams) {};
    open fun onPrePause(params: UniActivityParams) {};
    open fun onStop(params: UniActivityParams) {};
    open fun onPreStop(params: UniActivityParams) {}
    open fun onDestroy(params: UniActivityParams) {};
    open fun onPreDestroy(params: UniActivityParams) {};

}
