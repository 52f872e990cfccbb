/*
 * Checks UniCssParser.parseTextShadow, which splits a text-shadow value into x offset, y offset,
 * blur and colour.
 */
package io.dcloud.uniapp.util

import io.dcloud.animation.TextShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** text-shadow parsing, which the text layout and the text element now share. */
class UniCssParserTest {
    @Test
    fun parsesOffsetsBlurAndColorInEitherOrder() {
        assertEquals(TextShadow("1px", "2px", "3px", "red"), UniCssParser.parseTextShadow("1px 2px 3px red"))
        // The colour may lead or trail, and extra spaces are ignored.
        assertEquals(TextShadow("1px", "2px", "3px", "#f00"), UniCssParser.parseTextShadow(" #f00 1px  2px 3px "))
    }

    @Test
    fun twoPartsAreOffsetsOnlyAndOnePartIsRejected() {
        // Two lengths get blur "0" and no colour; a single length gives null.
        assertEquals(TextShadow("1px", "2px", "0", null), UniCssParser.parseTextShadow("1px 2px"))
        assertNull(UniCssParser.parseTextShadow("1px"))
    }
}
