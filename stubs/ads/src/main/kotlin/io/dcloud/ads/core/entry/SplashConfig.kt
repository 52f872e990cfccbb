// Stand-in for the ad SDK's splash ad config (the SDK is not rebuilt): the size asked for.
package io.dcloud.ads.core.entry

class SplashConfig private constructor(val width: Int, val height: Int) {
    class Builder {
        private var width = 0
        private var height = 0

        fun width(width: Int): Builder = apply { this.width = width }

        fun height(height: Int): Builder = apply { this.height = height }

        fun build(): SplashConfig = SplashConfig(width, height)
    }
}
