/*
 * Contract for a scroll container. It covers upper and lower lengths, programmatic scrolling by
 * position or by top and left values, registration of ScrollListener instances, a scrollable flag,
 * content extents and stop. ScrollListener reports position changes plus start, end and action
 * events, and the last two carry a direction string. The Defaults helpers fill in omitted
 * arguments from a bit mask before delegating to the controller.
 */
package io.dcloud.uniapp.ui.view.scroller;

import android.view.ViewGroup;

import io.dcloud.uniapp.interfaces.ICallBack;

import kotlin.jvm.functions.Function0;

public interface ScrollController {

    void setUpperLength(float u);

    void setLowwerLength(float u);

    void setScrollTop(float p, boolean animated, Function0<kotlin.Unit> callBack);

    void setScrollLeft(float p, boolean animated, Function0<kotlin.Unit> callBack);

    void setCallBack(ICallBack callBack, boolean isRefresh);

    void addScrollListener(ScrollListener listener);

    void removeScrollListener(ScrollListener listener);

    void scrollTo(int scrollx, int scrolly, boolean smooth);

    ViewGroup getScrollerView();

    boolean isScrollable();

    void setScrollable(boolean measureSelf);

    int getScrollHeight();

    int getScrollWidth();

    void stop();

    // Helpers that apply default arguments: animated defaults to false, the callback to null.
    abstract class Defaults {
        /**
         * Bit 2 marks animated and bit 4 marks the callback as omitted. For example, mask 6 calls
         * setScrollTop(p, false, null), and mask 2 keeps the given callback. Bit 1, for p, is
         * ignored because p has no default.
         */
        public static void setScrollTopDefault(ScrollController controller, float p, boolean animated, Function0<kotlin.Unit> callBack, int mask, Object superMarker) {
            // A non-null superMarker is rejected with UnsupportedOperationException before any
            // scroll is requested.
            if (superMarker == null) {
                if ((mask & 2) != 0) {
                    animated = false;
                }
                if ((mask & 4) != 0) {
                    callBack = null;
                }
                controller.setScrollTop(p, animated, callBack);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setScrollTop");
        }

        /**
         * Same mask handling as setScrollTopDefault, delegating to setScrollLeft instead.
         */
        public static void setScrollLeftDefault(ScrollController controller, float p, boolean animated, Function0<kotlin.Unit> callBack, int mask, Object superMarker) {
            if (superMarker == null) {
                if ((mask & 2) != 0) {
                    animated = false;
                }
                if ((mask & 4) != 0) {
                    callBack = null;
                }
                controller.setScrollLeft(p, animated, callBack);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setScrollLeft");
        }
    }

    interface ScrollListener {
        void onScrollChanged(ViewGroup view, int x, int y, int oldX, int oldY);

        void onScrollStart(ViewGroup view, int x, int y);

        /**
         * Unlike onScrollStart, end and action events also carry a direction string.
         */
        void onScrollEnd(ViewGroup view, int x, int y, String direction);

        void onScrollAction(ViewGroup view, int x, int y, String direction);
    }
}
