/*
 * Slides page frames in or out and ignores every other view in the scene, because start and end
 * values are captured only for PageFrameView. Each animator it creates gets a
 * TranslationRestoreListener bound to the start view and the scene root, and TranslationInfo is
 * the holder that listener fills.
 */
package io.dcloud.animation

import android.animation.Animator
import android.transition.Slide
import android.transition.TransitionValues
import android.view.View
import android.view.ViewGroup

import io.dcloud.uniapp.appframe.ui.PageFrameView

class PageSlideTransition(gravity: Int) : Slide(gravity) {

    override fun captureStartValues(transitionValues: TransitionValues) {
        if (transitionValues.view is PageFrameView) {
            super.captureStartValues(transitionValues)
        }
    }

    override fun captureEndValues(transitionValues: TransitionValues) {
        if (transitionValues.view is PageFrameView) {
            super.captureEndValues(transitionValues)
        }
    }

    override fun createAnimator(sceneRoot: ViewGroup, startValues: TransitionValues?, endValues: TransitionValues?): Animator? {
        val animator = super.createAnimator(sceneRoot, startValues, endValues)
        // Without start values there is no view to bind the listener to, so the animator is
        // returned unchanged.
        if (startValues != null) {
            val view: View = startValues.view
            if (animator != null) {
                animator.addListener(TranslationRestoreListener(view, sceneRoot))
            }
        }

        return animator
    }

    class TranslationInfo {
        var translationX: Float = 0f
        var translationY: Float = 0f
    }
}
