/*
 * Contract for a scrollable list backed by a RecyclerView that can also be observed for gestures.
 * It exposes scroll flags, content offsets, orientation and scroll extents. It offers several ways
 * to scroll, and some of them take a Function0 callback. The nested Defaults class holds static
 * helpers that fill in omitted arguments from a bit mask and then call the matching interface
 * method on the given component.
 */
package io.dcloud.uniapp.ui.view.list;

import androidx.recyclerview.widget.RecyclerView;

import io.dcloud.uniapp.ui.gesture.GestureObservable;

import java.util.List;

import kotlin.jvm.functions.Function0;

public interface ListComponent extends GestureObservable {
    boolean isScrollEnabled();

    void setScrollEnabled(boolean enabled);

    /** Scroll events are reported while the list's scrolling is switched on. */
    default boolean isScrollEventEnabled() {
        return isScrollEnabled();
    }

    boolean getCustomNestedScroll();

    void setCustomNestedScroll(boolean enabled);

    int getContentOffsetX();

    int getContentOffsetY();

    int getOrientation();

    int getScrollHeight();

    int getScrollWidth();

    void setScrollTop(
            float scrollTop,
            boolean animated,
            Function0<kotlin.Unit> callback
    );

    void setScrollLeft(
            float scrollLeft,
            boolean animated,
            Function0<kotlin.Unit> callback
    );

    void scrollTo(int scrollX, int scrollY, boolean animated, int duration);

    void scrollToContentOffset(
            float x,
            float y,
            boolean animated,
            Function0<kotlin.Unit> callback
    );

    void resetScroll();

    RecyclerView getInnerView();

    void setData(List<Integer> varData, List<Integer> styles, List<Integer> classList);

    String getNodeId();

    boolean fling(int velocityX, int velocityY);

    // Helpers that apply default arguments: a set bit in mask replaces the callback with null.
    abstract class Defaults {
        /**
         * Bit 4 marks the third parameter, callback, as omitted. For example, mask 4 calls
         * setScrollTop(scrollTop, animated, null), while mask 0 passes the given callback through.
         * animated has no default here, so bit 2 changes nothing.
         */
        public static void setScrollTopDefault(ListComponent component, float scrollTop, boolean animated, Function0<kotlin.Unit> callback, int mask, Object superMarker) {
            // Only a null superMarker is handled; any other value throws
            // UnsupportedOperationException without scrolling.
            if (superMarker == null) {
                if ((mask & 4) != 0) {
                    callback = null;
                }
                component.setScrollTop(scrollTop, animated, callback);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setScrollTop");
        }

        /**
         * Same handling as setScrollTopDefault, with bit 4 nulling the callback, but it delegates
         * to setScrollLeft.
         */
        public static void setScrollLeftDefault(ListComponent component, float scrollLeft, boolean animated, Function0<kotlin.Unit> callback, int mask, Object superMarker) {
            if (superMarker == null) {
                if ((mask & 4) != 0) {
                    callback = null;
                }
                component.setScrollLeft(scrollLeft, animated, callback);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setScrollLeft");
        }

        /**
         * Here the callback is the fourth parameter, so its bit is 8, not 4. Mask 12 still only
         * nulls the callback, because x, y and animated have no defaults.
         */
        public static void scrollToContentOffsetDefault(ListComponent component, float x, float y, boolean animated, Function0<kotlin.Unit> callback, int mask, Object superMarker) {
            if (superMarker == null) {
                if ((mask & 8) != 0) {
                    callback = null;
                }
                component.scrollToContentOffset(x, y, animated, callback);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: scrollToContentOffset");
        }
    }
}
