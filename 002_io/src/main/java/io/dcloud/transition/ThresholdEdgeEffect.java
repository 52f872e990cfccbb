/*
 * Overscroll glow that ignores small pulls and otherwise behaves like the platform EdgeEffect.
 */
package io.dcloud.transition;

import android.content.Context;
import android.widget.EdgeEffect;

public final class ThresholdEdgeEffect extends EdgeEffect {
    public ThresholdEdgeEffect(Context context) {
        super(context);
    }

    @Override
    public void onPull(float deltaDistance, float displacement) {
        // Pulls of 0.05 or less of the view size are dropped, so small drags draw no glow.
        if (deltaDistance > 0.05F) {
            super.onPull(deltaDistance, displacement);
        }
    }
}
