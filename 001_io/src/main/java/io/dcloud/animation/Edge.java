/*
 * Names four edges; ENTRIES lists them in TOP, LEFT, RIGHT, BOTTOM order, built once from
 * allValues.
 */
package io.dcloud.animation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Edge {
   TOP,
   LEFT,
   RIGHT,
   BOTTOM;

   public static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(allValues());

   public static final Edge[] allValues() {
      return new Edge[]{TOP, LEFT, RIGHT, BOTTOM};
   }
}
