/*
 * Drives the example app's pages with navigateTo under Robolectric and checks pull-down refresh,
 * the enter animation, a title-bar double tap that scrolls to the top, and the names of shared
 * elements. Three page classes share testStyles and the same component options. setUp registers
 * seven routes once per process. Every navigation goes through open: it reads the activity that
 * the current top activity started, passes that activity's start options to a check, then launches
 * it and makes it the new top. The jobs run in a fixed order inside one test method, and each job
 * opens its pages on top of the previous ones.
 */
package io.dcloud.uniapp.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import com.scwang.smart.refresh.layout.constant.RefreshState
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.appframe.activity.UniPageActivity
import io.dcloud.uniapp.appframe.activity.UniTranslucentActivity
import io.dcloud.uniapp.appframe.ui.NavigationBarView
import io.dcloud.uniapp.appframe.ui.PageRefreshLayout
import io.dcloud.uniapp.extapi.navigateTo
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.UniPageMeta
import io.dcloud.uniapp.framework.UniPageRoute
import io.dcloud.uniapp.framework.__uniRoutes
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.framework.extapi.StartPullDownRefreshOptions
import io.dcloud.uniapp.framework.extapi.startPullDownRefresh
import io.dcloud.uniapp.framework.extapi.stopPullDownRefresh
import io.dcloud.uniapp.framework.onPullDownRefresh
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponentOptions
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** Counts the page's onPullDownRefresh hooks, of every page of this class. */
private var pullDownRefreshes = 0

/** A page that counts its onPullDownRefresh: a full-size view with a text. */
open class GenPagesTestRefresh(__ins: ComponentInternalInstance, __renderer: String?) : Page(__ins, __renderer) {
    init {
        // The counter lives at file level, so every instance of this class adds to it. Tests
        // therefore compare the count against a snapshot taken earlier rather than against zero.
        onPullDownRefresh(fun() { pullDownRefreshes++ }, __ins)
    }
    /**
     * The "page" class sets flex 1, which gives the view the page's full height to pull on.
     */
    override fun `$render`(): Any? = _cE("view", _uM("class" to "page"), _uA(_cE("text", _uM<String, Any?>(), "Pull me")))
}

/** A page with a back-to-top scroll-view, taller inside than its own height. */
open class GenPagesTestScroll(__ins: ComponentInternalInstance, __renderer: String?) : Page(__ins, __renderer) {
    /**
     * A 3000px child inside a 300px scroll-view leaves room to scroll down to 1000.
     */
    override fun `$render`(): Any? = _cE("scroll-view", _uM("class" to "scroll", "enableBackToTop" to true), _uA(_cE("view", _uM("class" to "tall"))))
}

/** A page with a share-element of the key "photo". */
open class GenPagesTestShare(__ins: ComponentInternalInstance, __renderer: String?) : Page(__ins, __renderer) {
    /**
     * The share test expects exactly this key, "photo", among the scene transition's names.
     */
    override fun `$render`(): Any? = _cE("view", _uM("class" to "page"), _uA(_cE("share-element", _uM("class" to "photo", "shareKey" to "photo"))))
}

/**
 * The map goes from class name to selector (here only "") to style properties. It is built lazily
 * and shared by all three page classes through options().
 */
private val testStyles: Map<String, Map<String, Map<String, Any?>>> by lazy {
    _uM(
        "page" to _uM("" to _uM("flex" to 1, "backgroundColor" to "#ffffff")),
        "scroll" to _uM("" to _uM("height" to "300px")),
        "tall" to _uM("" to _uM("height" to "3000px", "backgroundColor" to "#eeeeee")),
        "photo" to _uM("" to _uM("width" to "100px", "height" to "100px", "backgroundColor" to "#ff0000"))
    )
}

/**
 * This is passed as a function reference, so each component type gets its options from this one
 * source: a page with no props, emits or child components.
 */
private fun options() = VueComponentOptions(type = "page", name = "", inheritAttrs = true, props = Map(), propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = testStyles)
/**
 * The third argument builds the page instance from the engine's instance and renderer.
 */
private val refreshClass = CreateVueComponent(GenPagesTestRefresh::class.java, ::options, { i: ComponentInternalInstance, r: String? -> GenPagesTestRefresh(i, r) })
private val scrollClass = CreateVueComponent(GenPagesTestScroll::class.java, ::options, { i: ComponentInternalInstance, r: String? -> GenPagesTestScroll(i, r) })
private val shareClass = CreateVueComponent(GenPagesTestShare::class.java, ::options, { i: ComponentInternalInstance, r: String? -> GenPagesTestShare(i, r) })

/**
 * Pages as an app opens them from the example's start: pull-down refresh, the page open animations,
 * a double tap on the title bar and shared elements.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PageRefreshAndTransitionsTest {
    // JUnit creates a new test class object for each test method, so these live in the companion
    // to keep the top activity and the route guard across methods.
    companion object {
        private var top: Activity? = null
        private var routesAdded = false
    }

    @Before
    fun setUp() {
        // top is set only when this call starts the app; if the app was already running, it keeps
        // the value the last navigation left.
        if (!UniAppManager.isCurrentAppInitialized) top = startApp()
        // This guard stops a second setUp from pushing the same routes again.
        if (!routesAdded) {
            routesAdded = true
            // Every route's style map carries its path as the title, plus any extra pairs passed
            // in.
            fun route(path: String, component: CreateVueComponent, vararg style: Pair<String, Any>) =
                __uniRoutes.push(UniPageRoute(path, component, UniPageMeta(isQuit = false), _uM("navigationBarTitleText" to path, *style)))
            // Only this route enables pull-down refresh; plain, slide and default reuse the same
            // component without it.
            route("pages/test/refresh", refreshClass, "enablePullDownRefresh" to true)
            route("pages/test/plain", refreshClass)
            route("pages/test/slide", refreshClass)
            route("pages/test/default", refreshClass)
            route("pages/test/scroll", scrollClass)
            route("pages/test/share1", shareClass)
            route("pages/test/share2", shareClass)
        }
    }

    /**
     * The jobs run one after another in one test: between test methods Robolectric sets the clock back,
     * empties the main looper's queue and makes a new instrumentation, while the engine keeps the app it started.
     */
    @Test
    fun pagesRefreshSlideInScrollToTopAndShareElements() {
        // Failures are collected so that a failing job does not stop the later ones from running.
        val failures = mutableListOf<Throwable>()
        for (job in listOf(::aPageWithPullDownRefreshRefreshesWhenPulledAndByApi, ::aPageOpensSlidingInFromTheRightWithSlideInRightAndByDefault,
            ::aDoubleTapOnTheTitleBarScrollsABackToTopScrollViewTo0, ::aShareElementOfTheSameKeyIsPassedWhenTheSecondPageOpens)) {
            try { job() } catch (e: Throwable) { println("${job.name} failed: $e"); failures += e }
        }
        // Only the first failure is rethrown; the others are just printed.
        if (failures.isNotEmpty()) throw failures[0]
    }

    private fun aPageWithPullDownRefreshRefreshesWhenPulledAndByApi() {
        val activity = open(NavigateToOptions(url = "/pages/test/refresh"))
        // This searches the whole decor view tree, since the layout's position in the tree is not
        // fixed here.
        val layout = onMain { findView(activity.window.decorView, PageRefreshLayout::class.java) }
        assertNotNull("the page has no refresh layout", layout)
        // This is a snapshot of the shared counter, so the assertions below check the change
        // rather than the total.
        val before = pullDownRefreshes
        // pulled down: the header shows and the page's onPullDownRefresh runs
        pull(activity, layout!!)
        // The block gives null until the state reaches Refreshing, which is how awaitFrames is
        // told to keep waiting.
        assertNotNull("the pull did not refresh", awaitFrames { layout.state.takeIf { it == RefreshState.Refreshing } })
        assertTrue("the header is not shown", onMain { layout.refreshHeader!!.view.let { it.isShown && it.height > 0 } })
        // A single pull must run the hook exactly once.
        assertEquals(before + 1, pullDownRefreshes)
        // stopPullDownRefresh collapses it
        onMain { stopPullDownRefresh() }
        assertNotNull("stopPullDownRefresh did not collapse it", awaitFrames { layout.state.takeIf { it == RefreshState.None } })
        // startPullDownRefresh opens it, which refreshes again
        onMain { startPullDownRefresh(StartPullDownRefreshOptions()) }
        assertNotNull("startPullDownRefresh did not open it", awaitFrames { layout.state.takeIf { it == RefreshState.Refreshing } })
        assertEquals(before + 2, pullDownRefreshes)
        onMain { stopPullDownRefresh() }
        // This waits for the collapse before the next page opens; the result is not asserted.
        awaitFrames { layout.state.takeIf { it == RefreshState.None } }

        // a page without it does not refresh, pulled or asked
        val plain = open(NavigateToOptions(url = "/pages/test/plain"))
        // Without enablePullDownRefresh, the page has no refresh layout at all.
        assertEquals(null, onMain { findView(plain.window.decorView, PageRefreshLayout::class.java) })
        // With no refresh layout to pull, the page's container view is pulled instead.
        pull(plain, (plain as UniPageActivity).page!!.containerView!!)
        onMain { startPullDownRefresh(StartPullDownRefreshOptions()) }
        // Sixty frames give any refresh a chance to start before the count is checked; it must
        // still equal before + 2.
        repeat(60) { frame() }
        onMain {}
        assertEquals(before + 2, pullDownRefreshes)
    }

    private fun aPageOpensSlidingInFromTheRightWithSlideInRightAndByDefault() {
        for (options in listOf(NavigateToOptions(url = "/pages/test/slide", animationType = "slide-in-right"), NavigateToOptions(url = "/pages/test/default"))) {
            // The source activity is captured first, because open replaces top.
            val from = top!!
            // The check returns the start options themselves.
            val bundle = open(options) { it }
            // This is the enter animation's resource id from the start options; 0 means the page
            // was started without one.
            val enter = bundle.getInt("android:activity.animEnterRes")
            assertTrue("${options.animationType ?: "default"}: no enter animation", enter != 0)
            // the page comes in from the right edge (a full width away) to its place
            val x = onMain {
                val anim = AnimationUtils.loadAnimation(from, enter)
                // The animation is sized as 360 by 640, so a full-width slide starts at x = 360.
                // For example, at time 0 the translation is 360, and at the full duration it is 0.
                anim.initialize(360, 640, 360, 640)
                listOf(0L, anim.duration).map { time ->
                    anim.startTime = 0
                    val t = Transformation()
                    anim.getTransformation(time, t)
                    // Index 2 of the matrix values is the x translation.
                    FloatArray(9).also { t.matrix.getValues(it) }[2]
                }
            }
            assertEquals(listOf(360f, 0f), x)
        }
    }

    private fun aDoubleTapOnTheTitleBarScrollsABackToTopScrollViewTo0() {
        val activity = open(NavigateToOptions(url = "/pages/test/scroll"))
        val scroller = onMain { (activity as UniPageActivity).page!!.document!!.querySelector("scroll-view")!!.getAndroidView<View>()!! }
        // This takes the first view, searching depth first, that can still scroll down; the
        // scroll-view's own Android view may only wrap it.
        val inner = onMain { findScrollable(scroller)!! }
        // The inner view is scrolled well away from 0 so that the return to the top is observable.
        onMain { inner.scrollTo(0, 1000) }
        repeat(5) { frame() }
        assertEquals(1000, onMain { inner.scrollY })
        val bar = onMain { findView(activity.window.decorView, NavigationBarView::class.java)!! }
        onMain {
            // The taps land on the centre of the bar, in window coordinates.
            val at = IntArray(2).also { bar.getLocationInWindow(it) }
            val x = at[0] + bar.width / 2f
            val y = at[1] + bar.height / 2f
            val t = SystemClock.uptimeMillis()
            // These are two taps of 50 ms each with 96 ms between the first up and the second
            // down. Each up event reuses its own tap's down time.
            for ((down, up) in listOf(t to t + 50, t + 146 to t + 196)) {
                activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
                activity.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0))
            }
        }
        // the smooth scroll moves on as the window is drawn (computeScroll), frame by frame
        val canvas = Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888))
        // Each poll draws the window, and the block gives a value only once scrollY is back at 0.
        assertNotNull("the double tap left it scrolled", awaitFrames { activity.window.decorView.draw(canvas); inner.scrollY.takeIf { it == 0 } })
    }

    private fun aShareElementOfTheSameKeyIsPassedWhenTheSecondPageOpens() {
        // The first page becomes top, and the second page is opened from it, so both share
        // elements are on screen in turn.
        open(NavigateToOptions(url = "/pages/test/share1", animationType = "slide-in-right"))
        var component: String? = null
        // The check records which activity class the second navigation started.
        val bundle = open(NavigateToOptions(url = "/pages/test/share2", animationType = "slide-in-right")) { component = it.getString("component"); it }
        assertEquals(UniTranslucentActivity::class.java.name, component)
        // the scene transition's names, which the exit side pairs with the views it hands over
        val info = bundle.get("android:activity.sceneTransitionInfo")!!
        // Reflection reads the private list of shared element names; it must hold "photo" and
        // nothing else.
        assertEquals(listOf("photo"), info.javaClass.getDeclaredField("mSharedElementNames").apply { isAccessible = true }.get(info))
    }

    /** Opens the page from the top activity with navigateTo, starts the activity it asks for and runs it until the page is shown. */
    private fun open(options: NavigateToOptions): Activity {
        // A check that does nothing is passed, and the newly launched activity is returned.
        open(options) { }
        return top!!
    }

    /** As [open], giving [check] the start options (with the started component under "component"). */
    private fun <T> open(options: NavigateToOptions, check: (Bundle) -> T): T {
        // The source activity is captured before navigating, because its shadow records the
        // activity it starts next.
        val from = top!!
        onMain { navigateTo(options) }
        // The block gives null until the source activity has started an activity.
        val started = awaitFrames { shadowOf(from).nextStartedActivityForResult }
        assertNotNull("${options.url} started no activity", started)
        // The start options are copied (or an empty Bundle is used) and the component name is
        // added, so a check can see both before the launch.
        val bundle = Bundle(started!!.options ?: Bundle()).apply { putString("component", started.intent.component!!.className) }
        val result = check(bundle)
        @Suppress("UNCHECKED_CAST")
        top = launch(onMain { Robolectric.buildActivity(Class.forName(started.intent.component!!.className) as Class<Activity>, started.intent) })
        return result
    }

    /** A finger pulling down from the middle of [view] by 300 px, in steps, frame by frame. */
    private fun pull(activity: Activity, view: View) {
        // The finger starts at the horizontal middle of the view, one third of the way down.
        val (x, y) = onMain { IntArray(2).also { view.getLocationInWindow(it) }.let { it[0] + view.width / 2f to it[1] + view.height / 3f } }
        val down = SystemClock.uptimeMillis()
        onMain { activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0)) }
        // Fifteen moves of 20 px each reach y + 300, with a frame before each move; the up event
        // is sent at that same point.
        for (i in 1..15) {
            frame()
            onMain { activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + i * 20, 0)) }
        }
        frame()
        onMain { activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + 300, 0)) }
    }

    // The search is depth first, checks the view itself first, returns the first match, and
    // returns null if there is none.
    private fun <T : View> findView(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) findView(view.getChildAt(i), type)?.let { return it }
        return null
    }

    private fun findScrollable(view: View): View? {
        // canScrollVertically(1) asks whether the view can still scroll downward.
        if (view.canScrollVertically(1)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findScrollable(view.getChildAt(i))?.let { return it }
        return null
    }
}
