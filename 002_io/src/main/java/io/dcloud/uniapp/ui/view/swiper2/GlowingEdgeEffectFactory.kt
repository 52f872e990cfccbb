/*
 * Gives the RecyclerView a ThresholdEdgeEffect for every edge, whatever the direction, so all
 * edges share one over-scroll effect.
 */
package io.dcloud.uniapp.ui.view.swiper2

import android.widget.EdgeEffect
import androidx.recyclerview.widget.RecyclerView
import io.dcloud.transition.ThresholdEdgeEffect

class GlowingEdgeEffectFactory : RecyclerView.EdgeEffectFactory() {
    override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
        return ThresholdEdgeEffect(view.context)
    }
}
