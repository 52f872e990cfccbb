/*
 * Holds the outer and inset shadow lists, corner radii, scale and pixel geometry for a box shadow,
 * and compares them with a requested style.
 */
package io.dcloud.animation

class BoxShadowInfo(
    var normalShadows: List<BoxShadow?>,
    var insetShadows: List<BoxShadow?>,
    var radii: FloatArray,
    var scale: Float
) {
    var width: Int = 0

    var height: Int = 0

    var offsetX: Int = 0

    var offsetY: Int = 0

    var blur: Int = 0

    var spread: Int = 0

    var shadowType: String? = null

    /**
     * The scaled value is truncated toward zero; for example, width 10 at scale 0.25 gives 2.
     */
    val scaledWidth: Int
        get() = (width * scale).toInt()

    val scaledHeight: Int
        get() = (height * scale).toInt()

    /**
     * Only radii indices 0, 2, 4 and 6 are compared, so values at odd indices never affect the
     * result.
     */
    fun matches(style: String, offsetX: Int, offsetY: Int, radii: FloatArray): Boolean {
        return this.shadowType == style &&
                this.offsetX == offsetX &&
                this.offsetY == offsetY &&
                this.radii[0] == radii[0] &&
                this.radii[2] == radii[2] &&
                this.radii[4] == radii[4] &&
                this.radii[6] == radii[6]
    }
}
