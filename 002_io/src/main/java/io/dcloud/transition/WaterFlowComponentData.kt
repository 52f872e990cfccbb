/*
 * Reads waterflow layout settings from the wrapped element and returns the caller's fallback, or
 * zeros, when the element is absent, is not a UniWaterFlowElementImpl, or is already destroyed.
 */
package io.dcloud.transition

import io.dcloud.animation.ScrollViewComponentData
import io.dcloud.uniapp.runtime.IUniNativeElement
import io.dcloud.uniapp.runtime.UniWaterFlowElementImpl

class WaterFlowComponentData(id: String, node: IUniNativeElement): ScrollViewComponentData(id, node) {

  /**
   * Example: getCrossAxisCount(2) returns the element's crossAxisCount while the element is live,
   * and 2 once it has been destroyed.
   */
  fun getCrossAxisCount(i: Int): Int {
    val node = this.node
    if(node!=null && node is UniWaterFlowElementImpl) {
      if(!node.isDestroy) {
        return node.crossAxisCount
      }
    }
    return i
  }

  fun getMainAxisGapPx(f: Float): Float {
    val node = this.node
    if(node!=null && node is UniWaterFlowElementImpl) {
      if(!node.isDestroy) {
        return node.mainAxisGapPx
      }
    }
    return f
  }

  fun getCrossAxisGapPx(f: Float): Float {
    val node = this.node
    if(node!=null && node is UniWaterFlowElementImpl) {
      if(!node.isDestroy) {
        return node.crossAxisGapPx
      }
    }
    return f
  }

  fun getPadding(): FloatArray {
    val node = this.node
    if(node!=null && node is UniWaterFlowElementImpl) {
      if(!node.isDestroy) {
        return node.padding
      }
    }
    // Each fallback call returns a new four-entry array of zeros.
    return floatArrayOf(0F, 0F, 0F,0F)
  }

  fun getVerticalScrollRange(): Int {
    val node = node
    if(node!=null && node is UniWaterFlowElementImpl) {
      if(!node.isDestroy) {
        return node.waterFlowVerticalScrollRange
      }
    }
    return 0
  }

}
