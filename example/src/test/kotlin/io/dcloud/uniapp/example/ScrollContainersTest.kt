package io.dcloud.uniapp.example

import android.os.SystemClock
import android.view.View
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.appframe.activity.UniPageActivity
import io.dcloud.uniapp.extapi.navigateTo
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.UniPageMeta
import io.dcloud.uniapp.framework.UniPageRoute
import io.dcloud.uniapp.framework.__uniRoutes
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.runtime.UniCustomEvent
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.ui.component.swiper.SwiperComponent2
import io.dcloud.uniapp.ui.view.refresh.wrapper.BounceSmartScrollerView
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VNode
import io.dcloud.uniapp.vue.VueComponentOptions
import io.dcloud.uniapp.vue._cC
import io.dcloud.uniapp.vue._cE
import io.dcloud.uts.Map
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/**
 * The scroll containers, on a page opened from the example's start: scroll-view (vertical with a refresher,
 * horizontal, mounted with a scroll position), scroll-into-view, a fling in a nested-scroll body, a swiper that starts on an item of its own and
 * the sticky sections of a list-view.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ScrollContainersTest {
    companion object {
        const val PATH = "pages/test/containers"
        var shown: UniPageActivity? = null
    }

    @Before
    fun setUp() {
        if (!UniAppManager.isCurrentAppInitialized) startApp()
        if (__uniRoutes.none { it.path == PATH }) __uniRoutes.push(UniPageRoute(PATH, ContainersPageClass, UniPageMeta(), _uM<String, Any>("navigationBarTitleText" to "Scroll containers")))
        shown?.let { restartFrames(it) }
        events.clear()
    }

    @Test
    fun scrollViewsScrollByAttributeAndByDragWithTheirEvents() {
        val activity = show()
        val page = ContainersPage.current!!
        val sv = onMain { activity.element("#sv") }
        val hs = onMain { activity.element("#hs") }
        // shown at their style sizes (xhdpi: 2 px a unit)
        assertEquals(listOf(400, 720), onMain { sv.getAndroidView<View>()!!.let { listOf(it.height, it.width) } })
        assertEquals(160, onMain { hs.getAndroidView<View>()!!.height })

        // by attribute
        onMain { page.top = 300; page.left = 200 }
        settle()
        assertEquals(listOf(300, 200), onMain { listOf(sv.scrollTop.toInt(), hs.scrollLeft.toInt()) })
        assertTrue(events.toString(), events.containsAll(listOf("sv:scroll", "hs:scroll")))

        // by drag (window px, 2 a unit): up to the end, then back
        events.clear()
        drag(activity, sv, 0f, -2400f)
        assertTrue(onMain { sv.scrollTop.toInt() } > 300)
        // its end comes once, after the lift: none while the finger rests
        drag(activity, hs, -1000f, 0f, beforeLift = { assertEquals(0, onMain { events.count { it == "hs:scrollend" } }) })
        assertTrue(onMain { hs.scrollLeft.toInt() } > 200)
        assertEquals(1, onMain { events.count { it == "hs:scrollend" } })
        assertTrue(events.toString(), events.containsAll(listOf("sv:scroll", "sv:scrollend", "sv:scrolltolower", "hs:scroll", "hs:scrollend")))
        drag(activity, sv, 0f, 3200f)
        assertEquals(0, onMain { sv.scrollTop.toInt() })
        assertTrue(events.toString(), events.contains("sv:scrolltoupper"))
    }

    @Test
    fun scrollIntoViewLandsAtTheTargetsTop() {
        show()
        val page = ContainersPage.current!!
        onMain { page.top = 300 }
        settle()
        onMain { page.into = "v15" }
        settle()
        assertEquals(750, onMain { page.sv().scrollTop.toInt() })
    }

    @Test
    fun aScrollViewSetPastItsEndThenDraggedOrScrolledIntoViewStaysWhenItsContentGrows() {
        val activity = show()
        val page = ContainersPage.current!!
        val sv = page.sv()
        onMain { page.top = 9999 }
        settle()
        drag(activity, sv, 0f, 200f)
        // a touch ends the fling that the release left in the content (no frame draws it here)
        onMain { tap(activity, sv.getAndroidView<View>()!!) }
        val y = onMain { sv.scrollTop.toInt() }
        onMain { page.extra = 1 }
        settle()
        assertEquals(y, onMain { sv.scrollTop.toInt() })
        // past the end again, then scrolled into view
        onMain { page.top = 9998 }
        settle()
        onMain { page.into = "v15" }
        settle()
        onMain { page.extra = 2 }
        settle()
        assertEquals(750, onMain { sv.scrollTop.toInt() })
    }

    @Test
    fun scrollViewsMountedWithAScrollTopOrLeftShowItOnceLaidOut() {
        val activity = show()
        val page = ContainersPage.current!!
        fun shown() = onMain { listOf(activity.element("#ms").scroller().scrollY, activity.element("#mh").scroller().scrollX) }
        // from the page's start: scroll-top 300 and scroll-left 150 (2 px a unit)
        assertEquals(listOf(600, 300), shown())
        // mounted again by v-if, with a scroll-top past the end: its end (12 rows of 50 in 200)
        onMain { page.mounted = false; page.mountTop = 9999 }
        settle()
        onMain { page.mounted = true }
        settle()
        assertEquals(listOf(800, 300), shown())
    }

    @Test
    fun anAnimatedScrollTopOrLeftSetAsItemsAreAddedMovesOverFramesToIt() {
        show()
        val page = ContainersPage.current!!
        val scrollers = onMain { listOf(page.sv().scroller(), page.`$el`!!.querySelector("#hs").scroller()) }
        onMain { page.animated = true }
        settle()
        // 4 rows and 4 columns added, with a top and a left past the old ends, in one update
        onMain { page.extra = 4; page.top = 1400; page.left = 1500 }
        val seen = listOf(mutableSetOf<Int>(), mutableSetOf())
        // computeScroll stands in for the draws that move a smooth scroll on a device
        repeat(30) { frame(); onMain { scrollers.forEach { it.computeScroll() }; seen[0].add(scrollers[0].scrollY); seen[1].add(scrollers[1].scrollX) } }
        assertEquals(listOf(2800, 3000), onMain { listOf(scrollers[0].scrollY, scrollers[1].scrollX) })
        assertTrue("$seen", seen.all { it.size > 5 })
    }

    @Test
    fun aFlingInANestedScrollBodyScrollsTheHeaderAwayThenTheList() {
        val activity = show()
        val outer = onMain { activity.element("#ns") }
        val list = onMain { activity.element("#nl") }
        drag(activity, list, 0f, -300f, steps = 4, hold = false)
        assertTrue(onMain { outer.scrollTop.toInt() + list.scrollTop.toInt() } > 0)
    }

    @Test
    fun aSwiperStartsOnItsCurrentItemAndAutoplayChangesSayAutoplay() {
        show()
        // it shows item 1 from the start: the last item it went to before autoplay's first step (an interval after the page opened)
        val opened = ContainersPage.current!!.openedAt
        assertEquals("$opened $swiperChanges", "1", swiperChanges.lastOrNull { it.first < opened + 1000 }?.second?.substringBefore(" "))
        repeat(4) { settle() }
        // the page lives on (no change of item refused during a move) and autoplay moves it item by item
        assertTrue(swiperChanges.toString(), swiperChanges.size >= 2)
        assertTrue(swiperChanges.toString(), swiperChanges.all { it.second.endsWith(" autoplay") })
    }

    @Test
    fun aPullOnTheScrollViewGivesRefresherRefresh() {
        val activity = show()
        val page = ContainersPage.current!!
        val sv = onMain { activity.element("#sv") }
        drag(activity, sv, 0f, 400f)
        assertTrue(events.toString(), events.containsAll(listOf("sv:refresherpulling", "sv:refresherrefresh")))
        // the page ends the refresh (the refresher stays open until it does): the refresher closes, in 0.6 s
        onMain { page.triggered = false }
        assertNotNull(events.toString(), awaitFrames { events.contains("sv:refresherrestore").takeIf { it } })
        repeat(2) { settle() }
        // a touch ends the fling that the release left in the content (no frame draws it here, so none ends it)
        onMain { tap(activity, sv.getAndroidView<View>()!!) }
    }

    @Test
    fun eachStickySectionsHeaderPinsInTurnAndItsRowsFollowIt() {
        val activity = show()
        val page = ContainersPage.current!!
        fun y(selector: String) = onMain { IntArray(2).also { activity.element(selector).getAndroidView<View>()!!.getLocationInWindow(it) }[1] }
        val top = y("#sl")
        // a section is 350 units (700 px): its header, then its rows, 100 px each
        assertEquals(listOf(top, top + 100), listOf(y("#sh0"), y("#s0r0")))
        onMain { page.listTop = 420 }
        settle()
        assertEquals(listOf(top, top + 60), listOf(y("#sh1"), y("#s1r1")))
        assertTrue(y("#sh0") + 100 <= top)
        onMain { page.listTop = 770 }
        settle()
        assertEquals(listOf(top, top + 60), listOf(y("#sh2"), y("#s2r1")))
        assertTrue(y("#sh1") + 100 <= top)
    }

    private fun UniPageActivity.element(selector: String): UniElement = page!!.document!!.body!!.querySelector(selector)

    /** The view that scrolls: a vertical one sits in its refresh wrapper. */
    private fun UniElement.scroller(): View = getAndroidView<View>()!!.let { (it as? BounceSmartScrollerView)?.innerView ?: it }

    private fun ContainersPage.sv(): UniElement = `$el`!!.querySelector("#sv")

    /** Opens the test page from the start page (once); each test puts back the scroll positions it moved. */
    private fun show(): UniPageActivity {
        if (shown == null) {
            onMain { navigateTo(NavigateToOptions(url = "/$PATH")) }
            shown = launchStarted(RuntimeEnvironment.getApplication())!! as UniPageActivity
            settle()
        }
        onMain { ContainersPage.current!!.let { it.top = 0; it.left = 0; it.into = ""; it.triggered = false; it.listTop = 0; it.extra = 0; it.animated = false } }
        settle()
        events.clear()
        return shown!!
    }

    /** Runs half a second of frames. */
    private fun settle() = repeat(30) { frame(); onMain {} }
}

private val events = mutableListOf<String>()

/** The swiper's changes since the page was opened, each at its time (uptime ms). */
private val swiperChanges = mutableListOf<Pair<Long, String>>()

/** An event handler that notes "id:type". */
private fun note(id: String) = fun(e: UniEvent) { events.add("$id:${e.type}") }

private fun rows(prefix: String, count: Int, cls: String): List<VNode> = (0 until count).map { _cE("view", _uM("id" to "$prefix$it", "key" to it, "class" to cls)) }

private fun styles(vararg entries: Pair<String, Map<String, Any?>>): Map<String, Map<String, Map<String, Any?>>> =
    _uM(*entries.map { it.first to _uM<String, Map<String, Any?>>("" to it.second) }.toTypedArray())

/** One page of the containers: two scroll-views, a nested scroll-view, a swiper, a list-view of sticky sections and two scroll-views shown by v-if. */
open class ContainersPage(__ins: ComponentInternalInstance, __renderer: String?) : Page(__ins, __renderer) {
    init { current = this }
    val openedAt = SystemClock.uptimeMillis()
    open var top: Number by `$data`
    open var left: Number by `$data`
    open var into: String by `$data`
    open var triggered: Boolean by `$data`
    open var listTop: Number by `$data`
    open var extra: Number by `$data`
    open var animated: Boolean by `$data`
    open var mounted: Boolean by `$data`
    open var mountTop: Number by `$data`
    override fun data(): Map<String, Any?> = _uM("top" to 0, "left" to 0, "into" to "", "triggered" to false, "listTop" to 0, "extra" to 0, "animated" to false, "mounted" to true, "mountTop" to 300)
    override fun `$render`(): Any? = _cE("view", _uM("class" to "page"), _uA(
        // a vertical scroll-view of 30 rows (and any extra ones) with a refresher, and a horizontal one of 20 columns (and as many extra)
        _cE("scroll-view", _uM("id" to "sv", "class" to "box", "scrollWithAnimation" to animated, "scrollTop" to top, "scrollIntoView" to into,
            "refresherEnabled" to true, "refresherTriggered" to triggered,
            "onScroll" to note("sv"), "onScrollend" to note("sv"), "onScrolltolower" to note("sv"), "onScrolltoupper" to note("sv"),
            "onRefresherpulling" to note("sv"), "onRefresherrestore" to note("sv"),
            "onRefresherrefresh" to fun(e: UniEvent) { note("sv")(e); triggered = true }), _uA(*rows("v", 30 + extra.toInt(), "row").toTypedArray())),
        _cE("scroll-view", _uM("id" to "hs", "class" to "hbox", "direction" to "horizontal", "scrollWithAnimation" to animated, "scrollLeft" to left,
            "onScroll" to note("hs"), "onScrollend" to note("hs")), _uA(*rows("h", 20 + extra.toInt(), "col").toTypedArray())),
        // a nested scroll-view: a 100 px header over a list-view body of 40 items
        _cE("scroll-view", _uM("id" to "ns", "class" to "nested", "type" to "nested"), _uA(
            _cE("nested-scroll-header", null, _uA(_cE("view", _uM("class" to "head")))),
            _cE("nested-scroll-body", null, _uA(
                _cE("list-view", _uM("id" to "nl", "class" to "nested"), _uA(*(0 until 40).map { _cE("list-item", _uM("key" to it, "class" to "item"), _uA(_cE("text", null, "Item $it"))) }.toTypedArray()))
            ))
        )),
        // a circular autoplay swiper of three items that starts on item 1 (below the screen: it needs no touch)
        _cE("swiper", _uM("id" to "sw", "class" to "swiper", "current" to 1, "circular" to true, "autoplay" to true, "interval" to 1000,
            "onChange" to fun(e: UniCustomEvent<SwiperComponent2.ChangeDetail>) { swiperChanges.add(SystemClock.uptimeMillis() to "${e.detail.current} ${e.detail.source}") }),
            _uA(*(0 until 3).map { _cE("swiper-item", _uM("key" to it, "class" to "page"), _uA(_cE("text", null, "Item $it"))) }.toTypedArray())),
        // a list-view of three sticky sections, each a header over six rows (50 px each)
        _cE("list-view", _uM("id" to "sl", "class" to "box", "scrollTop" to listTop), _uA(*(0 until 3).map { s ->
            _cE("sticky-section", _uM("key" to s), _uA(
                _cE("sticky-header", _uM("id" to "sh$s", "key" to "h"), _uA(_cE("text", _uM("class" to "item"), "Header $s"))),
                *(0 until 6).map { _cE("list-item", _uM("id" to "s${s}r$it", "key" to it, "class" to "item"), _uA(_cE("text", null, "Row $s.$it"))) }.toTypedArray()
            ))
        }.toTypedArray())),
        // shown by v-if (from the start): a scroll-view of 12 rows and a horizontal one of 10 columns, mounted with a scroll-top and a scroll-left
        if (mounted) _cE("view", null, _uA(
            _cE("scroll-view", _uM("id" to "ms", "class" to "box", "scrollTop" to mountTop), _uA(*rows("m", 12, "row").toTypedArray())),
            _cE("scroll-view", _uM("id" to "mh", "class" to "hbox", "direction" to "horizontal", "scrollLeft" to 150), _uA(*rows("n", 10, "col").toTypedArray())))) else _cC("v-if", true)
    ))
    companion object {
        var current: ContainersPage? = null
        val styles = styles(
            "page" to _uM("flex" to 1),
            "box" to _uM("height" to "200px"),
            "row" to _uM("height" to "50px", "borderBottomWidth" to "1px", "borderBottomColor" to "#cccccc"),
            "hbox" to _uM("height" to "80px", "flexDirection" to "row"),
            "col" to _uM("width" to "80px", "height" to "80px", "borderRightWidth" to "1px", "borderRightColor" to "#cccccc"),
            "nested" to _uM("height" to "250px"),
            "item" to _uM("height" to "50px"),
            "head" to _uM("height" to "100px", "backgroundColor" to "#eeeeee"),
            "swiper" to _uM("height" to "200px")
        )
    }
}

private val ContainersPageClass = CreateVueComponent(ContainersPage::class.java, fun() = VueComponentOptions(type = "page", name = "", inheritAttrs = true, props = Map(), propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = ContainersPage.styles), fun(i: ComponentInternalInstance, r: String?) = ContainersPage(i, r))
