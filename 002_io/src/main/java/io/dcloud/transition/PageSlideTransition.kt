/*
 * A Slide transition that captures values only for PageFrameView, so other views in the scene get
 * no captured values from it. When a created animator is cancelled, the view's current translation
 * is saved as a TranslationInfo tag on the scene root through ViewTagStore under
 * R.id.cancel_translation_info, for later code that reads that tag.
 */
package io.dcloud.transition

import android.animation.Animator
import android.os.Build
import android.transition.Slide
import android.transition.TransitionValues
import android.view.ViewGroup
import io.dcloud.animation.ViewTagStore
import io.dcloud.uniapp.R
import io.dcloud.uniapp.appframe.ui.PageFrameView

class PageSlideTransition(i:Int) : Slide(i) {
    /**
     * Snapshot of the view's translation at the moment a slide was cancelled.
     */
    class TranslationInfo {
        var translationX: Float = 0F
        var translationY: Float = 0F
    }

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

    override fun createAnimator(
        sceneRoot: ViewGroup,
        startValues: TransitionValues?,
        endValues: TransitionValues?
    ): Animator? {
        val animator = super.createAnimator(sceneRoot, startValues, endValues)
        // The cancel listener is only attached when start values exist, since the view to read
        // comes from them.
        if (startValues != null) {
            val view = startValues.view
            animator?.addListener(object :Animator.AnimatorListener{
                override fun onAnimationStart(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {

                }

                override fun onAnimationCancel(animation: Animator) {
                    // Remember where the cancelled slide stopped
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                        val translationInfo =
                            TranslationInfo()
                        translationInfo.translationX = view.translationX
                        translationInfo.translationY = view.translationY
                        ViewTagStore.setTag(sceneRoot, R.id.cancel_translation_info, translationInfo)
                    }
                }

                override fun onAnimationRepeat(animation: Animator) {

                }
            })
        }

        return animator
    }

}
