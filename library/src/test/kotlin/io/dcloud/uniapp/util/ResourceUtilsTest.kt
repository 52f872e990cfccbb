/*
 * Checks ResourceUtils colour parsing and its fallback to a caller's default, as well as
 * light-colour detection and gradient shader building.
 */
package io.dcloud.uniapp.util

import android.graphics.Color
import android.graphics.LinearGradient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourceUtilsTest {

    @Test
    fun parsesCssColourForms() {
        // Hex forms: 3 digits double each digit (#f00 is ff0000), and 4 digits add an alpha digit
        // (#1238 gives alpha 88 on 11 22 33). 6 digits are RGB in any letter case, and 8 digits
        // end with alpha (80).
        assertEquals(Color.RED, ResourceUtils.getColor("#f00"))
        assertEquals(Color.argb(0x88, 0x11, 0x22, 0x33), ResourceUtils.getColor("#1238"))
        assertEquals(Color.rgb(0x12, 0xab, 0xef), ResourceUtils.getColor("#12ABef"))
        assertEquals(Color.argb(0x80, 0x12, 0x34, 0x56), ResourceUtils.getColor("#12345680"))
        // rgb() allows surrounding spaces, and an rgba alpha of 0.5 becomes 128. Percent channels
        // scale to 255, so 50% gives 128, and colour names ignore case.
        assertEquals(Color.rgb(10, 20, 30), ResourceUtils.getColor(" rgb(10, 20, 30) "))
        assertEquals(Color.argb(128, 0, 122, 255), ResourceUtils.getColor("rgba(0, 122, 255, 0.5)"))
        assertEquals(Color.argb(255, 255, 128, 0), ResourceUtils.getColor("rgb(100%, 50%, 0%)"))
        assertEquals(Color.rgb(0x66, 0x33, 0x99), ResourceUtils.getColor("RebeccaPurple"))
        // The second argument is the default, but "transparent" parses as a colour, so the default
        // is not returned.
        assertEquals(Color.TRANSPARENT, ResourceUtils.getColor("transparent", Color.BLACK))
        assertTrue(ResourceUtils.isNamedColor("aliceblue"))
        assertFalse(ResourceUtils.isNamedColor("10px"))
    }

    @Test
    fun unparsableColourGivesTheDefault() {
        for (bad in listOf(null, "", "#12", "#ggg", "rgb(1, 2)", "rgba(1, 2, 3, x)", "blue-ish", "rgb(1,2,3")) {
            // The input doubles as the failure message, so a failing case names itself.
            assertEquals(bad, Int.MIN_VALUE, ResourceUtils.getColor(bad, Int.MIN_VALUE))
        }
        // Channels outside 0..255 and alpha outside 0..1 are clamped.
        assertEquals(Color.argb(255, 255, 0, 0), ResourceUtils.getColor("rgba(300, -5, 0, 2)"))
    }

    @Test
    fun lightColoursAndGradients() {
        assertTrue(ResourceUtils.isLightColor(Color.WHITE))
        assertTrue(ResourceUtils.isLightColor(Color.YELLOW))
        assertFalse(ResourceUtils.isLightColor(Color.BLACK))
        assertFalse(ResourceUtils.isLightColor(Color.BLUE))
        // A gradient needs a direction or angle and at least two stops; a single stop or a
        // non-gradient value gives null.
        assertTrue(ResourceUtils.getShader("linear-gradient(to right, red, rgba(0, 0, 255, 0.5) 80%)", 100, 50) is LinearGradient)
        assertTrue(ResourceUtils.getShader("linear-gradient(45deg, #fff, #000)", 100, 50) is LinearGradient)
        assertNull(ResourceUtils.getShader("linear-gradient(to right, red)", 100, 50))
        assertNull(ResourceUtils.getShader("url(a.png)", 100, 50))
    }
}
