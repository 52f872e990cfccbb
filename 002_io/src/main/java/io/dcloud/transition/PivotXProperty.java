/*
 * Exposes a View's pivot X as an animatable Float property named transformX. A null view is
 * ignored on set and reads as 0 on get.
 */
package io.dcloud.transition;

import android.util.Property;
import android.view.View;

public final class PivotXProperty extends Property<View, Float> {
    public void set(View view, float pivot) {
        if (view != null) {
            view.setPivotX(pivot);
        }
    }

    @Override
    public void set(View view, Float value) {
        set(view, value.floatValue());
    }

    public PivotXProperty() {
        super(Float.TYPE, "transformX");
    }

    @Override
    public Float get(View view) {
        return Float.valueOf(view != null ? view.getPivotX() : 0.0f);
    }
}
