/*
 * Exposes the rpx design width, which is 750 with no setter in this class.
 */
package io.dcloud.animation

abstract class RpxConfig() {

    companion object{
        private var designWidth: Float = 750f // 默认设计基准为 750rpx

        fun getDesignWidth(): Float{
            return designWidth
        }
    }
}
