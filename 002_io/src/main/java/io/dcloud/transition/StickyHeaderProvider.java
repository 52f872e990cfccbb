/*
 * Maps an adapter position to its sticky header and says whether a header exists there.
 */
package io.dcloud.transition;

public interface StickyHeaderProvider {
    StickyHeader getStickyHeader(int position);

    boolean hasStickyHeader(int position);
}
