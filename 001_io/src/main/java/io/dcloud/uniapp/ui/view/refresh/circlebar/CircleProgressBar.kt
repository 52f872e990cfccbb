package io.dcloud.uniapp.ui.view.refresh.circlebar

import android.content.Context
import androidx.appcompat.widget.AppCompatImageView
import io.dcloud.animation.CircularProgressDrawable

/**
 * The round spinner of loading-indicator and the refresh headers: an image view drawing a
 * CircularProgressDrawable, coloured, with or without its arrow, spinning between start and stop.
 */
class CircleProgressBar(context: Context) : AppCompatImageView(context) {

    private var progressDrawable: CircularProgressDrawable? = CircularProgressDrawable(context, this)

    /** Between start and stop: a spinner out of the window (a list item scrolled away) spins again when back. */
    private var spinning = false

    init {
        progressDrawable?.setBackgroundColor(0)
        setImageDrawable(progressDrawable)
    }

    fun setColorSchemeColors(vararg colors: Int) {
        progressDrawable?.setColorSchemeColors(*colors)
    }

    fun setShowArrow(show: Boolean) {
        progressDrawable?.setShowArrow(show)
    }

    fun start() {
        spinning = true
        progressDrawable?.start()
    }

    fun stop() {
        spinning = false
        progressDrawable?.stop()
    }

    fun isRunning(): Boolean = progressDrawable?.isRunning == true

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (spinning) progressDrawable?.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        progressDrawable?.stop()
    }

    /** Stops the spinner and lets go of its drawable. */
    fun release() {
        progressDrawable?.stop()
        setImageDrawable(null)
        progressDrawable = null
    }
}
