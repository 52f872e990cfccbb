/*
 * Draws a thin horizontal loading bar whose progress is simulated by chained animations while a
 * page loads. start() resets the bar and runs three slowing stages toward 30, 70 and 95, each
 * launched from the previous stage's end listener only while finished is false. finish() sets that
 * flag, runs quickly to 100 and then fades the view out. Only one animator is tracked at a time,
 * and setAlphaInt must come before setColorInt because the colour's alpha is fixed when the
 * drawable is built.
 */
package io.dcloud.uniapp.ui.view.webview.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.ProgressBar

internal class WebViewProgressBar(context: Context) :
    ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal) {
    /**
     * Alpha for the bar colour, 0 to 255; separate from the view's float alpha that start() and
     * fadeOut() change.
     */
    private var alpha = 255
    private var finished = false

    private var animator: ObjectAnimator? = null

    init {
        // Progress values used in this class are percentages.
        max = 100
    }

    fun setAlphaInt(alpha: Int) {
        this.alpha = alpha
    }
    fun setColorInt(color:Int){
        val foregroundColor = Color.argb(alpha, Color.red(color), Color.green(color),Color.blue(color))
        val background = ClipDrawable(ColorDrawable(Color.TRANSPARENT), Gravity.START, ClipDrawable.HORIZONTAL)
        // A ClipDrawable at level 10000 is drawn whole, so the transparent track spans the full
        // width.
        background.level = 10000
        val progressDrawable = ClipDrawable(ColorDrawable(foregroundColor), Gravity.START, ClipDrawable.HORIZONTAL)
        // The same clip drawable fills both the secondary and primary progress layers, so both
        // show in the same colour.
        val layers = arrayOf<Drawable>(background, progressDrawable, progressDrawable)
        val layerDrawable = LayerDrawable(layers)
        layerDrawable.setId(0, android.R.id.background)
        layerDrawable.setId(1, android.R.id.secondaryProgress)
        layerDrawable.setId(2, android.R.id.progress)
        setProgressDrawable(layerDrawable)
    }

    fun start() {
        // Listeners are removed first because cancel fires onAnimationEnd, which would otherwise
        // start the next stage or the fade-out.
        animator?.removeAllListeners()
        animator?.cancel()
        setProgress(0)
        setAlpha(1f)
        finished = false
        val slowInterpolate = DecelerateInterpolator()
        val animator = animateProgress(
            30, 2000,
            slowInterpolate,
            object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    if (!finished) {
                        this@WebViewProgressBar.animator =
                            animateProgress(70, 2000, slowInterpolate, object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    super.onAnimationEnd(animation)
                                    if (!finished) {
                                        this@WebViewProgressBar.animator =
                                            animateProgress(95, 50000, slowInterpolate, null)
                                        this@WebViewProgressBar.animator?.start()
                                    }
                                }
                            })
                        this@WebViewProgressBar.animator?.start()
                    }
                }
            }
        )
        this@WebViewProgressBar.animator = animator
        animator.start()
    }

    fun finish() {
        // Repeated calls do nothing, so the completion animation is not restarted.
        if (finished) return
        finished = true
        // Cancelling fires the running stage's end listener, but finished is already true, so no
        // further stage starts.
        animator?.cancel()
        val fastInterpolator = AccelerateInterpolator()
        val animator = animateProgress(
            100, 400, fastInterpolator,
            object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    if (finished) fadeOut()
                }
            }
        )
        this@WebViewProgressBar.animator = animator
        animator.start()
    }

    private fun animateProgress(
        progress: Int, duration: Int, interpolator: Interpolator, listener: AnimatorListenerAdapter?
    ): ObjectAnimator {
        // Animates from the current progress through setProgress, so each stage continues from
        // wherever the previous one ended or was cancelled.
        val animation = ObjectAnimator
            .ofInt(this, "progress", this.progress, progress)
            .setDuration(duration.toLong())
        animation.interpolator = interpolator
        if (listener != null) animation.addListener(listener)
        return animation
    }

    private fun fadeOut() {
        val fadeOut = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f)
            .setDuration(1000)
        fadeOut.interpolator = DecelerateInterpolator()
        fadeOut.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Progress is reset only once the bar is invisible; start() restores the view
                // alpha to 1 for the next load.
                progress = 0
            }
        })
        // Tracked so that a later start() cancels the fade with its listener removed, skipping
        // this reset.
        animator = fadeOut
        fadeOut.start()
    }
}
