/*
 * Callbacks for a RecyclerView's scrolling: offset changes with both old and new values, the
 * position where scrolling stopped, and reaching the lower or upper end together with a direction
 * string.
 */
package io.dcloud.transition;

import androidx.recyclerview.widget.RecyclerView;

public interface ScrollListener {
    void onScrollChanged(RecyclerView recyclerView, int scrollX, int scrollY, int oldScrollX, int oldScrollY);

    void onScrollStopped(RecyclerView recyclerView, int scrollX, int scrollY);

    void onScrollToLower(RecyclerView recyclerView, int scrollX, int scrollY, String direction);

    void onScrollToUpper(RecyclerView recyclerView, int scrollX, int scrollY, String direction);
}
