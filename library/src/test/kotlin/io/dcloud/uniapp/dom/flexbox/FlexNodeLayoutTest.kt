/*
 * Builds small FlexNode trees, runs calculateLayout on the root and compares each node's computed
 * x, y, width and height with values worked out by hand. The helpers apply a style block to a new
 * node, and box reads the four layout values in that order. Several tests change a style on the
 * same tree and lay it out again, to check that the new value takes effect and that the dirty
 * flags follow.
 */
package io.dcloud.uniapp.dom.flexbox

import io.dcloud.uniapp.util.SoLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlexNodeLayoutTest {

    @Before
    fun loadLayoutLibrary() {
        SoLoader.loadLibraryIfNeed()
    }

    private fun root(style: FlexNode.() -> Unit) = FlexNode(FlexNode.Level.ROOT).apply(style)

    /**
     * Inserting at index getChildCount() appends, so children keep the order in which a test
     * declares them.
     */
    private fun FlexNode.child(style: FlexNode.() -> Unit) = FlexNode().apply(style).also { addChildAt(it, getChildCount()) }

    private fun FlexNode.box() = listOf(layoutX, layoutY, getLayoutWidth(), getLayoutHeight())

    /**
     * Compares with a 0.01 tolerance, for boxes with fractional values such as the shrink results
     * of 66.67 and 26.67.
     */
    private fun assertBox(expected: List<Float>, node: FlexNode) {
        node.box().forEachIndexed { i, value -> assertEquals(expected[i], value, 0.01f) }
    }

    @Test
    fun rowLaysOutFixedGrowingAndPercentChildrenInsidePadding() {
        val root = root {
            setFlexDirection(FlexCSSDirection.ROW)
            setStyleWidth(300f)
            setStyleHeight(100f)
            setPadding(FlexNodeStyle.Edge.EDGE_ALL, FlexValue.point(10f))
        }
        val fixed = root.child { setStyleWidth(50f) }
        val growing = root.child {
            setFlexGrow(1f)
            setMargin(FlexEdge.LEFT, FlexValue.point(5f))
            setStyleHeight(FlexValue.percent(50))
        }
        root.calculateLayout()

        assertEquals(listOf(0f, 0f, 300f, 100f), root.box())
        // stretched over the 80px line; the grower takes 300 - 2 * 10 - 50 - 5
        assertEquals(listOf(10f, 10f, 50f, 80f), fixed.box())
        // The grower starts after the padding, the fixed child and its own margin: 10 + 50 + 5 =
        // 65. Its 50% height resolves against the 80px content height, not the 100px root, giving
        // 40.
        assertEquals(listOf(65f, 10f, 225f, 40f), growing.box())
        assertEquals(10f, root.getPadding(FlexEdge.TOP))
        assertEquals(5f, growing.getMargin(FlexNodeStyle.Edge.EDGE_LEFT))
    }

    @Test
    fun justifyContentAndAlignPlaceChildrenOnBothAxes() {
        val root = root {
            setStyleWidth(200f)
            setStyleHeight(200f)
            setJustifyContent(FlexJustify.SPACE_BETWEEN)
            setAlignItems(FlexAlign.CENTER)
        }
        val first = root.child { setStyleWidth(100f); setStyleHeight(20f) }
        val hidden = root.child { setStyleHeight(50f); setDisplay(FlexNodeStyle.Display.DISPLAY_NONE) }
        val last = root.child { setStyleWidth(40f); setStyleHeight(30f); setAlignSelf(FlexAlign.FLEX_END) }
        root.calculateLayout()

        // With no direction set, the children stack as a column, and the display-none child takes
        // no room. Space-between therefore leaves 200 - 20 - 30 = 170px free: first sits at y 0
        // and last at y 170. Centered across, first is at x (200 - 100) / 2 = 50, and align-self
        // flex-end puts last at x 200 - 40 = 160.
        assertEquals(listOf(50f, 0f, 100f, 20f), first.box())
        assertEquals(listOf(160f, 170f, 40f, 30f), last.box())
        assertEquals(listOf(0f, 0f, 0f, 0f), hidden.box())
        assertEquals(FlexNodeStyle.Display.DISPLAY_NONE, hidden.layoutDisplay)

        root.setJustifyContent(FlexJustify.CENTER)
        root.setFlexDirection(FlexCSSDirection.COLUMN_REVERSE)
        root.calculateLayout()
        // 150px free, half of it before the pair, which the reversed column stacks bottom up
        assertEquals(105f, first.layoutY)
        // Counting up from the bottom edge there are 75px free, then first at 200 - 75 - 20 = 105;
        // last lies directly above it at 105 - 30 = 75.
        assertEquals(75f, last.layoutY)
    }

    @Test
    fun growStopsAtMaxWidthAndShrinkIsWeightedByTheBasis() {
        val root = root { setFlexDirection(FlexCSSDirection.ROW); setStyleWidth(200f); setStyleHeight(10f) }
        val wide = root.child { setStyleWidth(80f); setFlexShrink(1f) }
        val narrow = root.child { setStyleWidth(40f); setFlexShrink(1f) }
        val capped = root.child { setFlexGrow(1f); setStyleMaxWidth(FlexValue.point(30f)) }
        root.calculateLayout()
        // The three children leave 200 - 80 - 40 = 80px free, but max-width stops the grower at
        // 30, placed after the 120px of fixed widths.
        assertBox(listOf(120f, 0f, 30f, 10f), capped)

        // 20px too many, taken from the bases 80 and 40 in proportion to them
        root.setStyleWidth(100f)
        root.calculateLayout()
        assertBox(listOf(0f, 0f, 80f - 20f * 80f / 120f, 10f), wide)
        assertBox(listOf(80f - 20f * 80f / 120f, 0f, 40f - 20f * 40f / 120f, 10f), narrow)
        assertEquals(0f, capped.getLayoutWidth())
    }

    @Test
    fun absoluteChildIsPlacedByItsInsetsOutsideTheFlow() {
        val root = root { setStyleWidth(300f); setStyleHeight(100f); setBorderWidth(FlexNodeStyle.Edge.EDGE_ALL, FlexValue.point(2f)); setBorderStyle(FlexNodeStyle.Edge.EDGE_ALL, CssBorderStyle.BORDER_STYLE_BORDER) }
        // a width without a border style (none by default) takes no room
        val inFlow = root.child { setStyleHeight(30f); setBorderWidth(FlexNodeStyle.Edge.EDGE_ALL, FlexValue.point(3f)) }
        val corner = root.child {
            setPositionType(FlexPositionType.ABSOLUTE)
            setPosition(FlexEdge.RIGHT, FlexValue.point(0f))
            setPosition(FlexEdge.BOTTOM, FlexValue.point(0f))
            setStyleWidth(20f)
            setStyleHeight(FlexValue.percent(50))
        }
        // With left and right insets and no width, the width is whatever lies between the insets.
        // With top 5 and no height or content, the band sits at y 2 + 5 = 7 with height 0.
        val band = root.child {
            setPositionType(FlexPositionType.ABSOLUTE)
            setPosition(FlexEdge.LEFT, FlexValue.percent(10))
            setPosition(FlexEdge.RIGHT, FlexValue.point(10f))
            setPosition(FlexEdge.TOP, FlexValue.point(5f))
        }
        root.calculateLayout()

        // The in-flow child starts inside the 2px border and stretches across the 296px between
        // the borders. Its own 3px border has no style, so it reads back as 0.
        assertEquals(listOf(2f, 2f, 296f, 30f), inFlow.box())
        assertEquals(0f, inFlow.getBorder(FlexNodeStyle.Edge.EDGE_TOP))
        // Insets count from the inner edge of the border: x = 300 - 2 - 20 = 278, the height is
        // 50% of 96 = 48, and y = 100 - 2 - 48 = 50.
        assertEquals(listOf(278f, 50f, 20f, 48f), corner.box())
        // left: 10% of the 296px padding box
        assertBox(listOf(2f + 29.6f, 7f, 296f - 29.6f - 10f, 0f), band)
    }

    @Test
    fun measureFunctionSizesALeafAndReplaceRuleOverridesItsStyle() {
        val modes = mutableListOf<FlexMeasureMode>()
        // half as high as wide, like an image of mode widthFix
        val halfAsHigh = object : FlexNodeAPI.MeasureFunction {
            // Records every width mode it is asked with and returns a packed width and height. The
            // width is the offered one, or 120 when the width is undefined, and the height is half
            // of it.
            override fun measure(node: FlexNodeAPI<*>, width: Float, widthMode: FlexMeasureMode, height: Float, heightMode: FlexMeasureMode): Long {
                modes += widthMode
                val w = if (widthMode == FlexMeasureMode.UNDEFINED) 120f else width
                return FlexOutput.make(w, w / 2)
            }
        }
        val root = root { setStyleWidth(300f); setAlignItems(FlexAlign.FLEX_START) }
        val text = root.child { setMeasureFunction(halfAsHigh) }
        val image = root.child { setStyleWidth(100f); setStyleHeight(240f); setMeasureFunction(halfAsHigh) }
        root.calculateLayout()

        // The text node is offered the 300px root width as AT_MOST and fills it, giving 300 x 150.
        // Under the default rule the image keeps its styled height of 240. The root has no height,
        // so it wraps both children: 150 + 240 = 390.
        assertEquals(listOf(300f, 150f), listOf(text.getLayoutWidth(), text.getLayoutHeight()))
        assertEquals(FlexMeasureMode.AT_MOST, modes.first())
        assertEquals(240f, image.getLayoutHeight())
        assertEquals(390f, root.getLayoutHeight())

        // With REPLACE the measured size overrides the style. Offered its 100px width, the image
        // becomes 50 high and sits below the text at y 150, and the root shrinks to 150 + 50 =
        // 200.
        image.measureFuncRule = FlexNode.MeasureFuncRule.REPLACE
        root.calculateLayout()
        assertEquals(listOf(0f, 150f, 100f, 50f), image.box())
        assertEquals(200f, root.getLayoutHeight())
    }

    @Test
    fun layoutClearsDirtyFlagsAndOnlyAChangedStyleSetsThemAgain() {
        // Fresh nodes are dirty, and calculateLayout clears that. Writing the same height again
        // leaves the child clean, while a new height marks both the child and the root, and the
        // next layout picks up 20.
        val root = root { setStyleWidth(100f); setStyleHeight(100f) }
        val child = root.child { setStyleHeight(10f) }
        assertTrue(root.isDescendantDirty())
        root.calculateLayout()
        assertFalse(root.isDescendantDirty())
        assertTrue(child.hasNewLayout())

        child.markLayoutSeen()
        child.setStyleHeight(10f)
        assertFalse(child.isDirty)
        child.setStyleHeight(20f)
        assertTrue(child.isDirty)
        assertTrue(root.isDescendantDirty())
        root.calculateLayout()
        assertFalse(root.isDescendantDirty())
        assertEquals(20f, child.getLayoutHeight())
    }
}
