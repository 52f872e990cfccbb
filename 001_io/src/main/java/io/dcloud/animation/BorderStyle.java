/*
 * Names four border line styles; ENTRIES exposes them in declaration order, built once from the
 * array allValues returns.
 */
package io.dcloud.animation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum BorderStyle {
   NONE,
   SOLID,
   DASHED,
   DOTTED;

   public static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(allValues());

   public static final BorderStyle[] allValues() {
      return new BorderStyle[]{NONE, SOLID, DASHED, DOTTED};
   }
}
