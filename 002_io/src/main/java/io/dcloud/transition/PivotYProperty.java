/*
 * Exposes a View's pivot Y as an animatable Float property named transformY. A null view is
 * ignored on set and reads as 0 on get.
 */
package io.dcloud.transition;

import android.util.Property;
import android.view.View;

public final class PivotYProperty extends Property<View, Float> {
    public void set(View view, float pivot) {
        if (view != null) {
            view.setPivotY(pivot);
        }
    }

    @Override
    public void set(View view, Float value) {
        set(view, value.floatValue());
    }

    public PivotYProperty() {
        super(Float.TYPE, "transformY");
    }

    @Override
    public Float get(View view) {
        return Float.valueOf(view != null ? view.getPivotY() : 0.0f);
    }
}
