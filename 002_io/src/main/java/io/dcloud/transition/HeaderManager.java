package io.dcloud.transition;

/**
 * Called when a sticky header it manages changes state.
 */
public interface HeaderManager {
    void onHeaderChanged(StickyHeader stickyHeader);
}
