/*
 * Records where a view stood when its transition animator is cancelled. On API levels above
 * Lollipop it copies the view's X and Y translation into a TranslationInfo tagged on the scene
 * root under cancel_translation_info; start, end and repeat do nothing.
 */
package io.dcloud.animation

import android.animation.Animator
import android.os.Build
import android.view.View
import android.view.ViewGroup

import io.dcloud.uniapp.R

class TranslationRestoreListener(private val view: View, private val sceneRoot: ViewGroup) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
    }

    override fun onAnimationCancel(animation: Animator) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            val translationInfo = PageSlideTransition.TranslationInfo()
            translationInfo.translationX = view.translationX
            translationInfo.translationY = view.translationY
            ViewTagStore.setTag(sceneRoot, R.id.cancel_translation_info, translationInfo)
        }
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
