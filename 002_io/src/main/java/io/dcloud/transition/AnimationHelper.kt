package io.dcloud.transition

import io.dcloud.uniapp.R

/**
 * Activity animations for page open (type 1) and close (type 2), by the page's animationType.
 * The platform's fades, entering from the left and leaving to the right, and the library's entering
 * from the right (res/anim); the types without one (0) run without animation.
 */
object AnimationHelper {
    const val OPEN = 1
    const val CLOSE = 2

    fun getEnterAnim(type: Int, animationType: String?): Int = when (animationType) {
        "none" -> 0
        "fade-in", "fade-out", "zoom-fade-in", "zoom-fade-out" -> android.R.anim.fade_in
        "slide-in-left" -> if (type == OPEN) android.R.anim.slide_in_left else 0
        "slide-out-left" -> if (type == CLOSE) android.R.anim.slide_in_left else 0
        "slide-in-right", "pop-in", "auto", null -> if (type == OPEN) R.anim.slide_in_right else android.R.anim.fade_in
        else -> if (type == CLOSE) android.R.anim.fade_in else 0
    }

    fun getExitAnim(type: Int, animationType: String?): Int = when (animationType) {
        "none" -> 0
        "fade-in", "fade-out", "zoom-fade-in", "zoom-fade-out" -> android.R.anim.fade_out
        "slide-in-right", "slide-out-right", "pop-in", "pop-out", "auto", null ->
            if (type == CLOSE) android.R.anim.slide_out_right else 0
        else -> 0
    }
}
