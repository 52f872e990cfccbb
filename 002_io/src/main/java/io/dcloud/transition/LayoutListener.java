/*
 * Lets a view register and remove global layout listeners, and reports a view's laid-out bounds
 * together with an extra offset value.
 */
package io.dcloud.transition;

import android.view.View;
import android.view.ViewTreeObserver;

public interface LayoutListener {
    void addLayoutListener(ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener);

    void onViewLayout(View view, int left, int top, int right, int bottom, int offset);

    void removeLayoutListener(ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener);
}
