/*
 * Lists the four border line styles, with a Kotlin entries list built once from values().
 */
package io.dcloud.transition;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum BorderStyle {
    NONE,
    SOLID,
    DASHED,
    DOTTED;

    public static final EnumEntries<BorderStyle> ENTRIES = EnumEntriesKt.enumEntries(values());
}
