package io.dcloud.uniapp.ui.component.swiper

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.viewpager2.widget.ViewPager2

/**
 * Moves a ViewPager2 to a page over a given duration (the swiper's duration attribute), which
 * setCurrentItem can't: the move is a fake drag animated over the page distance.
 */
class ViewPager2SlowScrollHelper(private val viewPager: ViewPager2, private var duration: Long) {

    private var animator: ValueAnimator? = null
    private var target = 0

    fun setScrollDuration(duration: Long) {
        this.duration = duration
    }

    fun smoothScrollTo(position: Int) {
        val current = viewPager.currentItem
        val size = if (viewPager.orientation == ViewPager2.ORIENTATION_HORIZONTAL) viewPager.width else viewPager.height
        animator?.cancel()
        if (position == current) return
        // Unmeasured pagers and zero durations jump without the animation.
        if (size <= 0 || duration <= 0) {
            viewPager.setCurrentItem(position, duration > 0)
            return
        }
        target = position
        val distance = (position - current) * size
        var dragged = 0
        animator = ValueAnimator.ofInt(0, distance).apply {
            this.duration = this@ViewPager2SlowScrollHelper.duration
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                val value = it.animatedValue as Int
                // A drag to the next page moves the content backwards, hence the negative offset.
                if (viewPager.isFakeDragging) viewPager.fakeDragBy(-(value - dragged).toFloat())
                dragged = value
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    viewPager.beginFakeDrag()
                }

                override fun onAnimationEnd(animation: Animator) {
                    if (viewPager.isFakeDragging) viewPager.endFakeDrag()
                }
            })
            start()
        }
    }

    /** Ends a move at once on its page (ViewPager2 takes no other change of item during its fake drag). */
    fun stop() {
        if (animator?.isRunning != true) return
        animator?.cancel()
        viewPager.setCurrentItem(target, false)
    }
}
