/*
 * Checks that style changes, DOM inserts, fullscreen, resize observers, client sizes, rpx,
 * wrapping, nested text and the waterflow reach the Android views and the bounding rects of one
 * layout page. The test also checks the pixels drawn for a radius, a box shadow and a dashed
 * border. The first setUp opens the page, and the page is kept in the companion object for every
 * later test, which only restarts frames. Each test makes its change on the main thread, advances
 * frames and then reads back. View pixels are halved to CSS px, while getBoundingClientRect values
 * are already in CSS px.
 */
package io.dcloud.uniapp.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import io.dcloud.uniapp.appframe.activity.UniPageActivity
import io.dcloud.uniapp.extapi.navigateTo
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.UniPageMeta
import io.dcloud.uniapp.framework.UniPageRoute
import io.dcloud.uniapp.framework.__uniRoutes
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.runtime.IUniNativeElement
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniResizeObserver
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VNode
import io.dcloud.uniapp.vue.VueComponentOptions
import io.dcloud.uniapp.vue._cE
import io.dcloud.uts.Map
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/** A page of the boxes the layout tests change and read. */
open class GenPagesLayoutLayout(__ins: ComponentInternalInstance, __renderer: String?) : Page(__ins, __renderer) {
    override fun `$render`(): Any? {
        val items = _uA<VNode>()
        // Four items of 100, 60, 80 and 40 px in height go into the waterflow, which has two
        // columns.
        listOf(100, 60, 80, 40).forEach { items.push(_cE("flow-item", _uM("class" to "item", "style" to _uM("height" to "${it}px")))) }
        val cells = _uA<VNode>()
        // Three cells of 150 px in a row 360 px wide: two fit (300 px), so the third wraps to a
        // second line.
        repeat(3) { cells.push(_cE("view", _uM("class" to "cell"))) }
        return _cE("view", _uM("class" to "page"), _uA(
            _cE("view", _uM("id" to "box", "class" to "box")),
            _cE("view", _uM("id" to "grow", "class" to "box grow")),
            _cE("view", _uM("id" to "list"), _uA(_cE("view", _uM("id" to "first", "class" to "row")), _cE("view", _uM("id" to "second", "class" to "row")))),
            _cE("view", _uM("id" to "bordered", "class" to "bordered")),
            _cE("view", _uM("id" to "rpx", "class" to "rpx")),
            _cE("view", _uM("id" to "full", "class" to "small")),
            _cE("view", _uM("id" to "observed", "class" to "small")),
            _cE("view", _uM("id" to "wrap", "class" to "wrap"), cells),
            _cE("text", _uM("id" to "plain"), "Hello world"),
            _cE("text", _uM("id" to "outer"), _uA(_cE("text", null, "Hello "), _cE("text", null, "world"))),
            _cE("waterflow", _uM("id" to "flow", "class" to "flow", "crossAxisCount" to 2), items),
            // the drawn borders, over the page's top
            _cE("view", _uM("class" to "drawn"), _uA(
                _cE("view", _uM("id" to "circle", "class" to "circle")),
                _cE("view", _uM("id" to "unshadowed", "class" to "framed")),
                _cE("view", _uM("id" to "shadowed", "class" to "framed shadowed")),
                _cE("view", _uM("id" to "dashed", "class" to "dashed"))
            ))
        ))
    }
    companion object {
        val styles: Map<String, Map<String, Map<String, Any?>>> by lazy {
            _uM(
                "page" to _uM("" to _uM("flex" to 1)),
                "box" to _uM("" to _uM("width" to "200px", "height" to "20px", "backgroundColor" to "#ff0000")),
                "grow" to _uM("" to _uM("transitionProperty" to "width", "transitionDuration" to "300ms")),
                "row" to _uM("" to _uM("height" to "20px")),
                "bordered" to _uM("" to _uM("width" to "100px", "height" to "30px", "padding" to "5px", "borderWidth" to "2px", "borderStyle" to "solid", "borderColor" to "#000000")),
                "small" to _uM("" to _uM("width" to "100px", "height" to "10px")),
                "rpx" to _uM("" to _uM("width" to "750rpx", "height" to "10px")),
                "wrap" to _uM("" to _uM("width" to "360px", "flexDirection" to "row", "flexWrap" to "wrap")),
                "cell" to _uM("" to _uM("width" to "150px", "height" to "20px")),
                "flow" to _uM("" to _uM("height" to "200px")),
                "item" to _uM("" to _uM("backgroundColor" to "#00ff00")),
                "drawn" to _uM("" to _uM("position" to "absolute", "left" to "0px", "top" to "0px", "width" to "360px", "height" to "100px", "flexDirection" to "row", "alignItems" to "center", "backgroundColor" to "#ffffff")),
                "circle" to _uM("" to _uM("width" to "100px", "height" to "100px", "borderRadius" to "50%", "backgroundColor" to "#0000ff")),
                "framed" to _uM("" to _uM("width" to "60px", "height" to "40px", "marginLeft" to "20px", "border" to "1px solid #000000")),
                "shadowed" to _uM("" to _uM("boxShadow" to "0px 0px 0px 6px #ff0000")),
                "dashed" to _uM("" to _uM("width" to "80px", "height" to "40px", "marginLeft" to "20px", "border" to "2px dashed #ff0000"))
            )
        }
    }
}

val GenPagesLayoutLayoutClass = CreateVueComponent(GenPagesLayoutLayout::class.java, fun(): VueComponentOptions {
    return VueComponentOptions(type = "page", name = "", inheritAttrs = true, props = Map(), propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = GenPagesLayoutLayout.styles)
}, fun(instance: ComponentInternalInstance, renderer: String?): GenPagesLayoutLayout {
    return GenPagesLayoutLayout(instance, renderer)
})

/** Layout changes reach the views, and what the layout stand-in lays out (a 360 x 640 CSS px window at scale 2). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LayoutChangesTest {
    companion object {
        /**
         * Shared across test instances so the page is opened only once; it is null until the first
         * setUp.
         */
        private var page: Activity? = null
    }

    private val activity get() = page!!
    /** The page's body (read on the main thread). */
    private val body get() = (activity as UniPageActivity).page!!.document!!.body!!

    @Before
    fun setUp() {
        if (page == null) {
            val start = startApp()
            __uniRoutes.push(UniPageRoute(path = "pages/layout/layout", component = GenPagesLayoutLayoutClass, meta = UniPageMeta(isQuit = false), style = _uM<String, Any>("navigationBarTitleText" to "Layout")))
            onMain { navigateTo(NavigateToOptions(url = "/pages/layout/layout")) }
            // The activity returned by launchStarted becomes the page every test uses; the next
            // line asserts that it was not null.
            page = launchStarted(start)
            assertNotNull("the layout page was not opened", page)
        } else {
            restartFrames(activity)
        }
    }

    @After
    fun settle() {
        // the page's pending work is done before Robolectric resets the main thread
        frames(30)
    }

    /** The element of that id (read on the main thread). */
    private fun element(id: String): UniElement = body.querySelector("#$id")!!
    private fun view(id: String): View = element(id).getAndroidView<View>()!!
    // Each of the n steps calls frame(), then makes an empty onMain call.
    private fun frames(n: Int = 20) = repeat(n) { frame(); onMain {} }
    /** The view's width and height in CSS px. */
    private fun viewSize(id: String) = onMain { view(id).let { listOf(it.width / 2f, it.height / 2f) } }
    // The rect is x, y, width and height in CSS px, straight from getBoundingClientRect with no
    // halving.
    private fun rect(id: String) = onMain { element(id).getBoundingClientRect()!!.let { listOf(it.x.toFloat(), it.y.toFloat(), it.width.toFloat(), it.height.toFloat()) } }

    @Test
    fun aWidthSetRemovedAndTransitionedShowsInTheViewsSize() {
        assertEquals(listOf(200f, 20f), viewSize("box"))
        onMain { element("box").style.setProperty("width", "150px") }
        frames()
        assertEquals(listOf(150f, 20f), viewSize("box"))
        // without a width the box stretches over its column
        onMain { element("box").style.removeProperty("width") }
        frames()
        // With no width, the box stretches over its column, the 360 CSS px window.
        assertEquals(listOf(360f, 20f), viewSize("box"))
        assertEquals(360f, rect("box")[2])

        onMain { element("grow").style.setProperty("width", "300px") }
        // Eight frames is early in the 300ms transition from 200px, so the width is expected to
        // lie strictly between 200 and 300.
        frames(8)
        val midway = viewSize("grow")[0]
        assertTrue("midway through the transition the width is $midway", midway > 200f && midway < 300f)
        // Thirty more frames run the transition to its end at 300px.
        frames(30)
        assertEquals(listOf(300f, 20f), viewSize("grow"))
    }

    @Test
    fun aViewInsertedAboveMovesTheOneBelow() {
        val before = rect("second")
        onMain {
            // The new 30px view goes before first, so second moves down by 30 and keeps its x,
            // width and height.
            val inserted = (activity as UniPageActivity).page!!.document!!.createElement("view")
            inserted.style.setProperty("height", "30px")
            element("list").insertBefore(inserted, element("first"))
        }
        frames()
        val after = rect("second")
        assertEquals(listOf(before[0], before[1] + 30f, before[2], before[3]), after)
        // the view is where the rect says
        val at = onMain { IntArray(2).also { view("second").getLocationInWindow(it) } }
        val list = onMain { IntArray(2).also { view("list").getLocationInWindow(it) } }
        // The view offset inside list, halved, must match the rect offset: a second row at 20 CSS
        // px below list moves to 50, which is 100 px on screen.
        assertEquals(before[1] + 30f - rect("list")[1], (at[1] - list[1]) / 2f)
    }

    @Test
    fun fullscreenFillsTheWindowAndExitRestoresTheSize() {
        val content = onMain { activity.findViewById<ViewGroup>(android.R.id.content)!! }
        onMain { element("full").requestFullscreen(null) }
        frames()
        // Fullscreen makes the view the size of the content frame; both sides are halved to CSS
        // px.
        assertEquals(onMain { listOf(content.width / 2f, content.height / 2f) }, viewSize("full"))
        onMain { element("full").getUniPage().exitFullscreen(null) }
        frames()
        assertEquals(listOf(100f, 10f), viewSize("full"))
    }

    @Test
    fun aResizeObserverGetsTheNewSize() {
        val sizes = ArrayList<List<Float>>()
        onMain {
            // Each entry's contentRect is recorded, and only the last entry, read after the
            // frames, is compared.
            UniResizeObserver { entries -> entries.forEach { sizes.add(listOf(it.contentRect.width.toFloat(), it.contentRect.height.toFloat())) } }
                .observe(element("observed"))
            element("observed").style.setProperty("width", "120px")
            element("observed").style.setProperty("height", "40px")
        }
        frames()
        assertEquals(listOf(120f, 40f), onMain { sizes.lastOrNull() })
    }

    @Test
    fun clientSizesAreTheLayoutsLessTheBorders() {
        val client = onMain { (element("bordered") as IUniNativeElement).let { listOf(it.getClientLeft(), it.getClientTop(), it.getClientWidth(), it.getClientHeight()) } }
        // The border is 2px, so clientLeft and clientTop are 2; the width and height are 100 and
        // 30 less twice the border.
        assertEquals(listOf(2f, 2f, 96f, 26f), client)
    }

    @Test
    fun rpxAreAPartOfTheWindowsWidth() {
        assertEquals(360f, rect("rpx")[2])
    }

    @Test
    fun aWrappingRowWrapsItsChildren() {
        val cells = onMain { element("wrap").children.map { it.getBoundingClientRect()!! } }
        val wrap = rect("wrap")
        // The cells sit at x 0 and 150 on the first line, and the third wraps to x 0.
        assertEquals(listOf(0f, 150f, 0f), cells.map { it.x.toFloat() - wrap[0] })
        assertEquals(listOf(0f, 0f, 20f), cells.map { it.y.toFloat() - wrap[1] })
        // Two lines of 20px cells give the row a height of 40.
        assertEquals(40f, wrap[3])
    }

    @Test
    fun aTextWithNestedTextsHasItsTextsHeight() {
        val plain = rect("plain")
        assertTrue(plain[3] > 0f)
        // A text built from nested texts lays out on one line as tall as the same words in a
        // single text.
        assertEquals(plain[3], rect("outer")[3])
    }

    @Test
    fun aWaterflowsItemsAreTheirColumnsWidth() {
        val items = onMain { element("flow").children.map { it.getBoundingClientRect()!!.width.toFloat() } }
        // The waterflow has no width, so it spans 360 CSS px, and its two columns make each item
        // 180 wide.
        assertEquals(listOf(180f, 180f, 180f, 180f), items)
    }

    /** Where the element's box (its layout rect) lies in the window, in pixels: left, top, right, bottom. */
    private fun box(id: String): IntArray = onMain {
        // unshadowed is the anchor: its view's window position matches its rect, and any element's
        // pixel box is that position plus the rect difference times 2. For example, an element 80
        // CSS px to the right of unshadowed starts 160 px further right.
        val plain = element("unshadowed")
        val at = IntArray(2).also { plain.getAndroidView<View>()!!.getLocationInWindow(it) }
        val p = plain.getBoundingClientRect()!!
        val r = element(id).getBoundingClientRect()!!
        val x = at[0] + ((r.x.toFloat() - p.x.toFloat()) * 2).toInt()
        val y = at[1] + ((r.y.toFloat() - p.y.toFloat()) * 2).toInt()
        intArrayOf(x, y, x + (r.width.toFloat() * 2).toInt(), y + (r.height.toFloat() * 2).toInt())
    }

    @Test
    fun aRadiusAShadowAndADashedBorderAreDrawn() {
        val bitmap = onMain {
            val window = activity.window.decorView
            // The whole decor view is drawn into one bitmap, so pixel reads use the same window
            // coordinates that box() returns.
            Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
        }
        // a 50% radius makes the 100px square a circle: its centre is filled, its corners are not
        val circle = box("circle")
        assertEquals(Color.BLUE, bitmap.getPixel((circle[0] + circle[2]) / 2, (circle[1] + circle[3]) / 2))
        // The square is 200 px on screen, a circle of radius 100 px. The point 6 px in from the
        // corner lies about 133 px from the centre, outside the circle, so it is white.
        assertEquals(Color.WHITE, bitmap.getPixel(circle[0] + 6, circle[1] + 6))

        // a box shadow shows outside the box, and the box with its border keeps the size of one without shadow
        val plain = box("unshadowed")
        val shadow = box("shadowed")
        // The top and the width match those of the unshadowed box, so the shadow does not enlarge
        // the box.
        assertEquals(plain[1], shadow[1])
        assertEquals(plain[2] - plain[0], shadow[2] - shadow[0])
        val middle = (shadow[1] + shadow[3]) / 2
        // The leftmost pixel of the box is in the 1px black border, which is 2 px on screen.
        assertEquals(Color.BLACK, bitmap.getPixel(shadow[0], middle))
        // 6 px to the left lies inside the 12 px shadow band, so it is red, while the same offset
        // from the unshadowed box is white.
        assertEquals(Color.RED, bitmap.getPixel(shadow[0] - 6, middle))
        assertEquals(Color.WHITE, bitmap.getPixel(shadow[0] + 6, middle))
        assertEquals(Color.WHITE, bitmap.getPixel(plain[0] - 6, middle))

        // a dashed border is red in dashes along its top edge, with gaps between them
        val dashed = box("dashed")
        // This reads the row 1 px below the top edge, inside the 4 px dashed border, and skips 20
        // px at each end to leave out the corners.
        val top = (dashed[0] + 20 until dashed[2] - 20).map { bitmap.getPixel(it, dashed[1] + 1) }
        assertTrue(top.any { it == Color.RED })
        assertTrue(top.any { it == Color.WHITE })
    }
}
