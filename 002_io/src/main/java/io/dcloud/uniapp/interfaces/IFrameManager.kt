/*
 * Contract for showing, hiding and closing native page frames; each call takes an options map and
 * a completion callback that defaults to a no-op.
 */
package io.dcloud.uniapp.interfaces

import io.dcloud.uniapp.appframe.IUniNativePage
import io.dcloud.uniapp.appframe.ui.PageFrameView

interface IFrameManager {
    fun showFrame(page:IUniNativePage,options: Map<String, Any?>,callback: () -> Unit = {});
    fun hideFrame(page:IUniNativePage, options: Map<String, Any?>,callback: () -> Unit = {}): IUniNativePage;
    fun closeFrame(page:IUniNativePage, options: Map<String, Any?>,callback: () -> Unit = {}):IUniNativePage;
    fun getTopFrame(): PageFrameView
}
