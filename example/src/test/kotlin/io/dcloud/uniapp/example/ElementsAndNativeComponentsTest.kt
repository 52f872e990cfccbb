/*
 * Runs checks on two pages. One is a page of native components (selector queries, clones, buttons,
 * a textarea) opened once from the entry page. The other is a drawing page with spinners, a
 * list-view, a picker-view and a scroll-view, opened the first time show() is called. Tests post
 * their checks to the main thread and move the clock frame by frame. Each page stores itself in a
 * companion field (vm, DrawingPage.current) in its init so the tests reach its data. Touches go
 * through tap and drag on the activity, and spinners are judged by the pixels they draw into
 * bitmaps.
 */
package io.dcloud.uniapp.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.appframe.activity.UniPageActivity
import io.dcloud.uniapp.extapi.navigateTo
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.UniPageMeta
import io.dcloud.uniapp.framework.UniPageRoute
import io.dcloud.uniapp.framework.UniPickerViewChangeEvent
import io.dcloud.uniapp.framework.__uniRoutes
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.framework.extapi.NodeInfo
import io.dcloud.uniapp.runtime.IUniNativeElement
import io.dcloud.uniapp.runtime.UniDocument
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponentOptions
import io.dcloud.uniapp.vue._cE
import io.dcloud.uts.Map
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/** Selector queries, clones, buttons and the textarea on a page of their own, opened from the example app's entry page. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
// the spinner's method runs first: between methods Robolectric empties the choreographer, which drops a running animation's frames
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ElementsAndNativeComponentsTest {
    @Before
    fun setUp() {
        // Only the first test in name order opens the page; later tests reuse it and restart its
        // frames.
        if (activity == null) {
            val entry = startApp()
            __uniRoutes.push(UniPageRoute("pages/elements/native", GenNativePageClass, UniPageMeta(), Map()))
            onMain { navigateTo(NavigateToOptions(url = "/pages/elements/native")) }
            activity = launchStarted(entry)!!
            // The drawing page's route is only registered here; show() navigates to it when it is
            // first needed.
            __uniRoutes.push(UniPageRoute(PATH, DrawingPageClass, UniPageMeta(), _uM<String, Any>("navigationBarTitleText" to "Drawing")))
        } else {
            restartFrames(activity!!)
        }
    }

    @After
    fun settle() {
        repeat(30) { frame(); onMain {} }
    }

    @Test
    fun aBusySpinnerTurnsAlsoInAListItemScrolledBackAndContentTallerThanItsParentScrolls() {
        // Opens the drawing page on the first call; here that is the spinner test, which runs
        // first in name order.
        val activity = show()
        // drawn every 10 frames over a turn of 1.3 s: a red arc that moves
        fun turns(selector: String) {
            // Eight bitmaps 160ms apart: at least one must hold over 100 strong red pixels, and
            // they may not all be the same.
            val view = onMain { activity.element(selector).getAndroidView<View>()!! }
            val drawn = (0 until 8).map { repeat(10) { frame(); onMain {} }; draw(view) }
            assertTrue(drawn.maxOf { red(it) } > 100)
            assertFalse(drawn.all { it.sameAs(drawn[0]) })
        }
        turns("#spin")
        val inList = onMain { activity.element("#lspin").getAndroidView<View>()!! }
        // A listTop of 2000 scrolls the first item and its spinner out of the list. Setting it
        // back to 0 brings the item back, and its spinner must turn again.
        onMain { DrawingPage.current!!.listTop = 2000 }
        settle()
        // The scrolled-away spinner's view is expected to be detached from the window before it
        // returns.
        assertFalse(onMain { inList.isAttachedToWindow })
        onMain { DrawingPage.current!!.listTop = 0 }
        settle()
        turns("#lspin")
        // a picker column and a scroll-view with one child taller than them scroll by a finger's drag
        // the column ignores a scroll's end within 200 ms of its own scroll at start, by the wall clock (Date.now)
        Thread.sleep(250)
        drag(activity, onMain { activity.element("#picker") }, 0f, -150f, steps = 20)
        // An upward drag of 150px moves the column on, so the last reported index must be above 0.
        // The message lists every change on failure.
        assertTrue(pickerChanges.toString(), pickerChanges.lastOrNull()?.let { it > 0 } == true)
        val one = onMain { activity.element("#one") }
        drag(activity, one, 0f, -200f, steps = 20)
        // Ten 40px rows are 400px in a 150px box, so an upward drag of 200px must leave a positive
        // scrollTop.
        assertTrue(onMain { one.scrollTop.toInt() } > 0)
    }

    /**
     * Looks up a CSS selector within the body of the page this activity shows.
     */
    private fun UniPageActivity.element(selector: String): UniElement = page!!.document!!.body!!.querySelector(selector)

    /**
     * Draws the view as it is now into a new bitmap of the view's own size, on the main thread.
     */
    private fun draw(view: View): Bitmap = onMain { Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) } }

    /**
     * Counts pixels that are near opaque, strongly red and low in green and blue, as the #ff0000
     * spinner colour paints them.
     */
    private fun red(bitmap: Bitmap): Int = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        .count { Color.alpha(it) > 200 && Color.red(it) > 200 && Color.green(it) < 60 && Color.blue(it) < 60 }

    private fun show(): UniPageActivity {
        // The drawing page is opened once and kept in shown, so later calls return the same
        // activity without navigating again.
        if (shown == null) {
            onMain { navigateTo(NavigateToOptions(url = "/$PATH")) }
            // The navigation ran from the Application, so the started intent is read from it.
            shown = launchStarted(RuntimeEnvironment.getApplication())!! as UniPageActivity
            settle()
        }
        return shown!!
    }

    @Test
    fun aQueryWithAMissingNodeGivesNullToItsCallbackAndTheOthersTheirOwnNode() {
        // One slot per selected node, in query order. calls counts the callbacks so the wait ends
        // only when all three have run.
        val got = arrayOfNulls<Any>(3)
        var calls = 0
        onMain {
            vm.createSelectorQuery().select("#missing").boundingClientRect { got[0] = it; calls++ }
                .select("#box").boundingClientRect { got[1] = it; calls++ }
                .select("#outer").boundingClientRect { got[2] = it; calls++ }.exec()
        }
        assertEquals(3, awaitFrames { calls.takeIf { it == 3 } })
        assertNull(got[0])
        // The missing selector gets null, while the two found nodes report their own ids.
        assertEquals(listOf("box", "outer"), listOf((got[1] as NodeInfo).id, (got[2] as NodeInfo).id))
    }

    @Test
    fun aCloneAppendedToThePageIsShownWithItsOriginalsTagAndStyleAndFoundByItsId() {
        val (orig, clone) = onMain {
            val orig = doc.getElementById("orig")!!
            // The clone gets a new id and is appended to the page view, the parent of outer. The
            // test then waits until its Android view is attached and laid out.
            val clone = (orig as IUniNativeElement).cloneNode()!!
            clone.setAttribute("id", "copy")
            doc.getElementById("outer")!!.parentNode!!.appendChild(clone)
            orig to clone
        }
        val view = awaitFrames { clone.getAndroidView<View>()?.takeIf { it.isAttachedToWindow && it.width > 0 } }!!
        onMain {
            assertSame(clone, doc.getElementById("copy"))
            assertEquals("VIEW", clone.tagName)
            val origView = orig.getAndroidView<View>()!!
            // The clone's size comes from the copied inline style, 70 by 30px, so its view must
            // match the original's.
            assertEquals(listOf(origView.width, origView.height), listOf(view.width, view.height))
        }
    }

    @Test
    fun aDisabledButtonGivesNoClickAndAnEnabledOneDoes() {
        // Both buttons are tapped, but only the enabled one is expected to add its id.
        for (id in listOf("off", "on")) onMain { tap(activity!!, doc.getElementById(id)!!.getAndroidView<View>()!!) }
        awaitFrames { vm.clicked.takeIf { it.isNotEmpty() } }
        // Five more frames give a late click from the disabled button time to show up before the
        // list is compared.
        repeat(5) { frame(); onMain {} }
        assertEquals(listOf("on"), vm.clicked)
    }

    @Test
    fun aTextareaIsDrawnAndKeepsItsScrollbar() {
        // The textarea is drawn once into a throwaway bitmap. Afterwards it must still report its
        // vertical scrollbar and a thumb drawable.
        val view = awaitFrames { doc.getElementById("ta")?.getAndroidView<View>()?.takeIf { it.width > 0 } }!!
        onMain {
            view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
            assertTrue(view.isVerticalScrollBarEnabled)
            assertNotNull(view.verticalScrollbarThumbDrawable)
        }
    }

    private val doc: UniDocument get() = (activity as UniPageActivity).page!!.document

    companion object {
        private var activity: Activity? = null
        private lateinit var vm: GenNativePage
        /**
         * Route of the drawing page, registered in setUp and opened by show().
         */
        const val PATH = "pages/test/drawing"
        /**
         * The drawing page's activity, set by the first show() and reused after that.
         */
        var shown: UniPageActivity? = null
    }

    /** The test page: two boxes, a view with an inline style, a disabled and an enabled button, a textarea. */
    open class GenNativePage(__ins: ComponentInternalInstance, __renderer: String?) : Page(__ins, __renderer) {
        init {
            vm = this
        }
        /**
         * Ids of the buttons whose click handler ran, in order.
         */
        val clicked = mutableListOf<String>()
        override fun `$render`(): Any? {
            return _cE("view", _uM("class" to "page"), _uA(
                _cE("view", _uM("id" to "box", "class" to "box")),
                _cE("view", _uM("id" to "outer", "class" to "box")),
                _cE("view", _uM("id" to "orig", "style" to _uM("width" to "70px", "height" to "30px", "backgroundColor" to "#ff0000"))),
                _cE("button", _uM("id" to "off", "disabled" to true, "onClick" to fun() { clicked.add("off") }), "off"),
                _cE("button", _uM("id" to "on", "onClick" to fun() { clicked.add("on") }), "on"),
                _cE("textarea", _uM("id" to "ta", "class" to "ta", "value" to "1\n2\n3\n4\n5\n6\n7\n8"))
            ))
        }
    }
}

/**
 * Class styles by name, with each class's plain rules under the empty-string key.
 */
private val styles: Map<String, Map<String, Map<String, Any?>>> = _uM(
    "page" to _uM("" to _uM("flex" to 1, "backgroundColor" to "#ffffff")),
    "box" to _uM("" to _uM("width" to "50px", "height" to "40px")),
    "ta" to _uM("" to _uM("width" to "200px", "height" to "60px"))
)

/**
 * Pairs the native page class with its options and a factory; the route pushed in setUp points at
 * this value.
 */
private val GenNativePageClass = CreateVueComponent(ElementsAndNativeComponentsTest.GenNativePage::class.java, fun(): VueComponentOptions {
    return VueComponentOptions(type = "page", name = "", inheritAttrs = true, props = Map(), propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = styles)
}, fun(instance: ComponentInternalInstance, renderer: String?): ElementsAndNativeComponentsTest.GenNativePage {
    return ElementsAndNativeComponentsTest.GenNativePage(instance, renderer)
})

/**
 * The first column's index from each picker-view change event, in order. It is top-level so the
 * page's handler and the test share it.
 */
private val pickerChanges = mutableListOf<Int>()

/** A spinner, a list-view whose first item has one, a picker-view of one column, and a scroll-view with one child of ten rows. */
open class DrawingPage(__ins: ComponentInternalInstance, __renderer: String?) : Page(__ins, __renderer) {
    // Each DrawingPage built becomes current, which the spinner test uses to set listTop.
    init { current = this }
    // Reactive data, starting at 0 in data(), and bound to the list-view's scrollTop.
    open var listTop: Number by `$data`
    override fun data(): Map<String, Any?> = _uM("listTop" to 0)
    override fun `$render`(): Any? = _cE("view", _uM("class" to "page"), _uA(
        _cE("view", null, _uA(_cE("loading-indicator", _uM("id" to "spin", "class" to "spin")))),
        _cE("list-view", _uM("class" to "box", "scrollTop" to listTop), _uA(*(0 until 30).map {
            // Of the 30 items, only item 0 (type spin) holds a loading-indicator. The others are
            // of type row and have no child; each item is 100px high by its class.
            _cE("list-item", _uM("key" to it, "type" to if (it == 0) "spin" else "row", "class" to "item"), _uA(if (it == 0) _cE("loading-indicator", _uM("id" to "lspin", "class" to "spin")) else null))
        }.toTypedArray())),
        _cE("picker-view", _uM("id" to "picker", "style" to "height:150px", "value" to _uA<Number>(0), "onChange" to fun(e: UniPickerViewChangeEvent) { pickerChanges.add(e.detail.value[0].toInt()) }), _uA(
            _cE("picker-view-column", null, _uA(*(0 until 10).map { _cE("view", _uM("key" to it, "class" to "row")) }.toTypedArray())))),
        _cE("scroll-view", _uM("id" to "one", "class" to "box"), _uA(_cE("view", null, _uA(*(0 until 10).map { _cE("view", _uM("key" to it, "class" to "row")) }.toTypedArray()))))
    ))
    companion object {
        var current: DrawingPage? = null
        // Wraps each rule set under the empty-string key to build the class style map. The spin
        // rules make both indicators 40px, red and animating.
        val styles: Map<String, Map<String, Map<String, Any?>>> = _uM(*listOf<Pair<String, Map<String, Any?>>>(
            "page" to _uM("flex" to 1),
            "spin" to _uM("width" to "40px", "height" to "40px", "color" to "#ff0000", "animating" to true),
            "box" to _uM("height" to "150px"),
            "item" to _uM("height" to "100px"),
            "row" to _uM("height" to "40px")
        ).map { it.first to _uM<String, Map<String, Any?>>("" to it.second) }.toTypedArray())
    }
}

/**
 * Pairs DrawingPage with its options and a factory; the route for PATH in setUp points at this
 * value.
 */
private val DrawingPageClass = CreateVueComponent(DrawingPage::class.java, fun() = VueComponentOptions(type = "page", name = "", inheritAttrs = true, props = Map(), propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = DrawingPage.styles), fun(i: ComponentInternalInstance, r: String?) = DrawingPage(i, r))
