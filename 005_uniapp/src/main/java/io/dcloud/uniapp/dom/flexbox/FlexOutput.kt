/*
 * Packs a width and height into one Long and splits it again: width goes in the high 32 bits and
 * height in the low 32 bits. This matches the Long result that MeasureFunction.measure returns.
 */
package io.dcloud.uniapp.dom.flexbox

object FlexOutput {
    /**
     * 进行数据压缩,使得x,y汇聚到一个Long中
     */
    
    fun make(width: Float, height: Float): Long {
        // Float sizes are truncated by toInt, so 12.9f becomes 12.
        return make(width.toInt(), height.toInt())
    }

    /**
     * 进行数据压缩,使得x,y汇聚到一个Long中
     */
    
    fun make(width: Int, height: Int): Long {
        // Example: make(100, 50) gives (100 shl 32) or 50; getWidth then returns 100 and getHeight
        // returns 50.
        return width.toLong() shl 32 or height.toLong()
    }

    /**
     * 获得 x的值
     */
    
    fun getWidth(measureOutput: Long): Int {
        return (measureOutput shr 32 and 0xFFFFFFFFL).toInt()
    }

    /**
     * 获得 y的值
     */
    
    fun getHeight(measureOutput: Long): Int {
        return (measureOutput and 0xffffffffL).toInt()
    }
}
