/*
 * Reads the water-flow layout settings from the node held by the scroll-view base. Each resolver
 * returns the element's live value only while the node is a UniWaterFlowElementImpl that is not
 * destroyed. Otherwise it returns a fallback, which is the caller's default for count and gaps,
 * four zeros for padding and 0 for scroll range. Callers can therefore query it at any point in
 * the element's life.
 */
package io.dcloud.animation

import io.dcloud.uniapp.runtime.IUniNativeElement
import io.dcloud.uniapp.runtime.UniWaterFlowElementImpl

/**
 * WaterFlow 组件数据
 */
class WaterFlowComponentData(
    id: String,
    node: IUniNativeElement
) : ScrollViewComponentData(id, node) {

    /**
     * 从 WaterFlowElement 读取列数
     * 如果无法获取则使用默认值
     */
    fun resolveCrossAxisCount(defaultCount: Int): Int {
        // Copying into a local val gives a stable value, so the type check smart-casts it for the
        // property reads below.
        val waterFlowElement = node
        if (waterFlowElement is UniWaterFlowElementImpl && !waterFlowElement.isDestroy) {
            return waterFlowElement.crossAxisCount
        }
        return defaultCount
    }

    /**
     * 从 WaterFlowElement 读取主轴间距（像素）
     * 如果无法获取则使用默认值
     */
    fun resolveMainAxisGap(defaultGap: Float): Float {
        val waterFlowElement = node
        if (waterFlowElement is UniWaterFlowElementImpl && !waterFlowElement.isDestroy) {
            return waterFlowElement.mainAxisGapPx
        }
        return defaultGap
    }

    /**
     * 从 WaterFlowElement 读取交叉轴间距（像素）
     * 如果无法获取则使用默认值
     */
    fun resolveCrossAxisGap(defaultGap: Float): Float {
        val waterFlowElement = node
        if (waterFlowElement is UniWaterFlowElementImpl && !waterFlowElement.isDestroy) {
            return waterFlowElement.crossAxisGapPx
        }
        return defaultGap
    }

    /**
     * 从 WaterFlowElement 读取 padding（像素）
     * 如果无法获取则返回全 0
     */
    fun resolvePadding(): FloatArray {
        val waterFlowElement = node
        if (waterFlowElement is UniWaterFlowElementImpl && !waterFlowElement.isDestroy) {
            // This returns the element's own array as is.
            return waterFlowElement.padding
        }
        // A new array is built on every fallback call.
        return floatArrayOf(0f, 0f, 0f, 0f)
    }

    /**
     * 从 WaterFlowElement 读取纵向滚动区域高度（像素）
     * 如果无法获取则返回 0
     */
    fun resolveVerticalScrollRange(): Int {
        val waterFlowElement = node
        if (waterFlowElement is UniWaterFlowElementImpl && !waterFlowElement.isDestroy) {
            return waterFlowElement.waterFlowVerticalScrollRange
        }
        return 0
    }
}
