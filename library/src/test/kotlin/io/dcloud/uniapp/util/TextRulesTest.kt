/*
 * Checks three helpers: WhiteSpaceUtil.transform for the CSS white-space modes,
 * SingleFunctionParser with BezierArgumentParser reading cubic-bezier arguments, and SPUtil
 * keeping string values per named store.
 */
package io.dcloud.uniapp.util

import io.dcloud.animation.BezierArgumentParser
import io.dcloud.animation.WhiteSpaceUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TextRulesTest {

    @Test
    fun whiteSpaceModes() {
        val text = "  a \t b\n \n c  "
        // normal and nowrap collapse each run of spaces, tabs and newlines into one space, keeping
        // one at either end. pre-line keeps the newlines but drops the blanks around them, so "\n
        // \n c" becomes "\n\nc". pre changes nothing.
        assertEquals(" a b c ", WhiteSpaceUtil.transform("normal", text))
        assertEquals(" a b c ", WhiteSpaceUtil.transform("nowrap", text))
        assertEquals(" a b\n\nc ", WhiteSpaceUtil.transform("pre-line", text))
        assertEquals(text, WhiteSpaceUtil.transform("pre", text))
    }

    @Test
    fun cubicBezierArguments() {
        // Spaces around the call and the commas are accepted, as is a value written as .1. Another
        // function name gives null, and a bad number or an unclosed call throws
        // IllegalArgumentException.
        assertEquals(listOf(0.25f, 0.1f, 0.25f, 1f), SingleFunctionParser(" cubic-bezier(0.25, .1, 0.25 ,1) ", BezierArgumentParser()).parse("cubic-bezier"))
        assertNull(SingleFunctionParser("steps(4, end)", BezierArgumentParser()).parse("cubic-bezier"))
        for (bad in listOf("cubic-bezier(0.1, x)", "cubic-bezier(0.1, 0.2")) {
            try {
                SingleFunctionParser(bad, BezierArgumentParser()).parse("cubic-bezier")
                throw AssertionError("accepted $bad")
            } catch (e: IllegalArgumentException) {
            }
        }
    }

    @Test
    fun preferencesKeepValuesPerStore() {
        // initialize comes first. A value put with a store name is kept apart from the default
        // store, and an absent key reads as null.
        SPUtil.initialize(RuntimeEnvironment.getApplication())
        SPUtil.put("k", "v1")
        SPUtil.put("k", "v2", "other")
        assertEquals("v1", SPUtil.get("k"))
        assertEquals("v2", SPUtil.get("k", "other"))
        assertNull(SPUtil.get("missing"))
    }
}
