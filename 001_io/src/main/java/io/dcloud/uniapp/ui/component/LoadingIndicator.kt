/*
 * Wraps CircleProgressBar as a component whose style keys colour, animating and arrow drive the
 * bar directly, and releases the bar during destroy.
 */
package io.dcloud.uniapp.ui.component

import android.content.Context
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.view.refresh.circlebar.CircleProgressBar
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil

/**
 * <b>描述：</b>LoadingIndicator组件
 */
class LoadingIndicator constructor(proxy: PageProxy, componentData: IComponentData) :
  BasicComponent<CircleProgressBar>(proxy, componentData) {

  override fun initComponentView(context: Context): CircleProgressBar {
    return CircleProgressBar(context)
  }

  override fun setStyleProperty(key: String?, value: Any?): Boolean {
    when(key){
      "color" -> {
        // A null colour leaves the bar unchanged but the key is still claimed.
        value?.let {
          // -0x10000 is the colour used when the string cannot be parsed.
          val color = ResourceUtils.getColor(
            value.toString(),
            -0x10000
          )
          hostView?.setColorSchemeColors(color)
        }
        return true
      }
      "animating" -> {
        // A false or unreadable value stops the bar.
        if (UniUtil.getBoolean(
            value,
            false
          )
        ){ hostView?.start() }
        else hostView?.stop()
        return true
      }
      "arrow" -> {
        // The arrow stays shown unless the value reads as false.
        hostView?.setShowArrow(value.let { UniUtil.getBoolean(it, true) })
        return true
      }
    }
    return super.setStyleProperty(key, value)
  }

  override fun destroy() {
    super.destroy()
    // The bar is released after the base destroy has run.
    hostView?.release()
  }
}
