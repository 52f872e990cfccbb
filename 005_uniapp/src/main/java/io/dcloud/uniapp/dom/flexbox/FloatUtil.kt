package io.dcloud.uniapp.dom.flexbox

import kotlin.math.abs

object FloatUtil {
    private const val EPSILON = 0.0001f

    /** Equal within EPSILON; two NaNs (undefined values) are equal too. */
    fun floatsEqual(f1: Float, f2: Float): Boolean {
        if (f1.isNaN() || f2.isNaN()) {
            return f1.isNaN() && f2.isNaN()
        }
        return abs(f2 - f1) < EPSILON
    }
}
