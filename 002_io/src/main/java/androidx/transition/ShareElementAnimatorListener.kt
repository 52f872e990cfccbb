/*
 * Ties a shared-element animator's lifecycle to the animated view and an optional end view. Start
 * hides the end view in a posted callback, and end shows it again. Pause, and an end that follows
 * a cancel, store the matrix from viewBounds in a view tag. A normal end clears that tag and, for
 * "enter", removes the ghost. Except for "return", end also clears the animation matrix and
 * restores transforms.
 */
package androidx.transition

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Matrix
import android.view.View
import android.view.ViewGroup
import io.dcloud.animation.ViewTagStore
import io.dcloud.uniapp.R

class ShareElementAnimatorListener(
    private val sceneRoot: ViewGroup,
    private val endView: View?,
    private val viewBounds: UniShareElementTransition.ViewBounds,
    private val transition: UniShareElementTransition,
    private val view: View,
    private val transforms: UniShareElementTransition.Transforms?
) : AnimatorListenerAdapter() {
    /**
     * One reused instance. The tag holds this same object, so each store overwrites the earlier
     * value.
     */
    private val tempMatrix = Matrix()
    private var isCanceled = false
    private var isEnded = false
    private fun setCurrentMatrix(currentMatrix: Matrix) {
        tempMatrix.set(currentMatrix)
        ViewTagStore.setTag(view, R.id.transitionTransform, tempMatrix)
        if (transforms != null) {
            transforms.restore(view)
        }
    }

    override fun onAnimationStart(animation: Animator) {
        ViewTagStore.removeTag(sceneRoot, R.id.cancel_translation_info)
        isEnded = false
        super.onAnimationStart(animation)
        if (endView != null) {
            var endViewAlpha: Float
            // The alpha is read in a posted callback, so the isEnded check stops an animation that
            // has already ended from leaving the end view hidden.
            endView.post {
                endViewAlpha = ViewUtils.getTransitionAlpha(endView)
                // hide the end view while the shared element is animating
                if (!isEnded && endViewAlpha > 0.0f) {
                    ViewUtils.setTransitionAlpha(endView, 0.0f)
                }
            }
        }
    }

    override fun onAnimationEnd(animation: Animator) {
        isEnded = true
        if (endView != null && ViewUtils.getTransitionAlpha(endView) < 1.0f) {
            // make the end view visible again
            ViewUtils.setTransitionAlpha(endView, 1.0f)
        }
        // Animator calls onAnimationCancel before onAnimationEnd, so the flag is already set here.
        if (isCanceled) {
            setCurrentMatrix(viewBounds.matrix)
        } else {
            if (transition.type == "enter") {
                GhostViewUtils.removeGhost(view)
            }
            ViewTagStore.setTag(view, R.id.transitionTransform, null)
        }
        // A return transition keeps its animation matrix and transforms as they are.
        if (transition.type == "return") {
            return
        }

        ViewUtils.setAnimationMatrix(view, null)
        if (transforms != null) {
            transforms.restore(view)
        }
    }

    override fun onAnimationResume(animation: Animator) {
        transition.setIdentityTransforms(view)
    }

    override fun onAnimationPause(animation: Animator) {
        setCurrentMatrix(viewBounds.matrix)
    }

    override fun onAnimationCancel(animation: Animator) {
        isCanceled = true
    }
}
