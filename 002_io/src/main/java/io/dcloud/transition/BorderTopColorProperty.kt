/*
 * Exposes a view's top border color as an Int property for property animation; reads return 0 and
 * writes do nothing when the view has no border drawable.
 */
package io.dcloud.transition

import android.util.Property
import android.view.View
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.util.ViewUtils

class BorderTopColorProperty: Property<View, Int>(Int::class.java, "borderTopColor") {
  override fun get(v: View): Int {
    return ViewUtils.getBorderDrawable(v)?.getBorderColor(FlexNodeStyle.Edge.EDGE_TOP) ?: 0
  }

  override fun set(`object`: View, value: Int) {
    ViewUtils.getBorderDrawable(`object`)?.setBorderColor(FlexNodeStyle.Edge.EDGE_TOP, value)
  }

}
