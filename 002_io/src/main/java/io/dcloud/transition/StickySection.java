/*
 * Describes a group of sticky headers by its index, its last header and a push flag.
 */
package io.dcloud.transition;

public interface StickySection {
    StickyHeader getLastStickyHeader();

    boolean getPushPinnedHeader();

    int getIndex();
}
