/*
 * Lets a caller place a view inside given left, top, right and bottom bounds, and add or remove
 * global layout listeners.
 */
package io.dcloud.animation;

import android.view.View;
import android.view.ViewTreeObserver;

public interface LayoutObserver {
    void layoutView(View view, int left, int top, int right, int bottom, int frozenIndex);
    void addLayoutListener(ViewTreeObserver.OnGlobalLayoutListener listener);
    void removeLayoutListener(ViewTreeObserver.OnGlobalLayoutListener listener);
}
