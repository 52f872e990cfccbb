/*
 * Lists the four sides of a box, with a Kotlin entries list built from values().
 */
package io.dcloud.transition;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Side {
    TOP,
    LEFT,
    RIGHT,
    BOTTOM;

    public static final EnumEntries<Side> ENTRIES = EnumEntriesKt.enumEntries(values());
}
