/*
 * Checks fullscreen, the page-close callback and the frame-show listener against one small page of
 * two 100 x 10 px boxes. The page activity sits in the companion object, so the first setUp starts
 * the app, registers the route and opens the page, and each later setUp only calls restartFrames
 * on that activity. Tests change state on the main thread through onMain, then advance frames
 * before they read sizes, codes or counts. whileMainWaits blocks the main looper so that calls
 * made from the test thread only queue their work, which runs once the block has returned.
 */
package io.dcloud.uniapp.example

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import io.dcloud.uniapp.appframe.IUniNativePageManager
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.appframe.activity.UniPageActivity
import io.dcloud.uniapp.extapi.navigateTo
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.UniPageMeta
import io.dcloud.uniapp.framework.UniPageRoute
import io.dcloud.uniapp.framework.__uniRoutes
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.framework.getCurrentApp
import io.dcloud.uniapp.runtime.ExitFullscreenOptions
import io.dcloud.uniapp.runtime.RequestFullscreenOptions
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VNode
import io.dcloud.uniapp.vue.VueComponentOptions
import io.dcloud.uniapp.vue._cE
import io.dcloud.uts.Map
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import java.util.concurrent.CountDownLatch

/** A page of two small boxes that go fullscreen. */
open class GenPagesFullscreenFullscreen(__ins: ComponentInternalInstance, __renderer: String?) : Page(__ins, __renderer) {
    override fun `$render`(): Any? {
        return _cE("view", _uM("class" to "page"), _uA<VNode>(
            _cE("view", _uM("id" to "again", "class" to "small")),
            _cE("view", _uM("id" to "reset", "class" to "small"))
        ))
    }
    companion object {
        val styles: Map<String, Map<String, Map<String, Any?>>> by lazy {
            // These 100 x 10 px boxes are the sizes that viewSize reads back after an exit from
            // fullscreen, unless a test has changed them.
            _uM("page" to _uM("" to _uM("flex" to 1)), "small" to _uM("" to _uM("width" to "100px", "height" to "10px")))
        }
    }
}

val GenPagesFullscreenFullscreenClass = CreateVueComponent(GenPagesFullscreenFullscreen::class.java, fun(): VueComponentOptions {
    return VueComponentOptions(type = "page", name = "", inheritAttrs = true, props = Map(), propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = GenPagesFullscreenFullscreen.styles)
}, fun(instance: ComponentInternalInstance, renderer: String?): GenPagesFullscreenFullscreen {
    return GenPagesFullscreenFullscreen(instance, renderer)
})

/** A second fullscreen session, exit and reset of fullscreen, the page-close callback and the frame-show listener. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class FullscreenAndPageCallbacksTest {
    companion object {
        /**
         * JUnit creates a new test instance for each test, so the opened page is kept here to be
         * shared; it is null only before the first setUp.
         */
        private var page: Activity? = null
    }

    private val activity get() = page!!

    @Before
    fun setUp() {
        if (page == null) {
            val start = startApp()
            // The route is pushed before open navigates to its path.
            __uniRoutes.push(UniPageRoute(path = "pages/fullscreen/fullscreen", component = GenPagesFullscreenFullscreenClass, meta = UniPageMeta(isQuit = false), style = _uM<String, Any>("navigationBarTitleText" to "Fullscreen")))
            page = open(start, "/pages/fullscreen/fullscreen").get()
        } else {
            restartFrames(activity)
        }
    }

    @After
    fun settle() = frames(30)

    /** Opens [url] from [from] and runs the activity the engine starts until its page is shown. */
    private fun open(from: Activity, url: String): org.robolectric.android.controller.ActivityController<Activity> {
        // Clearing the recorded starts makes nextStartedActivity return the intent from this
        // navigateTo, not an earlier one.
        shadowOf(from).clearNextStartedActivities()
        onMain { navigateTo(NavigateToOptions(url = url)) }
        val intent = awaitFrames { shadowOf(from).nextStartedActivity }
        assertNotNull("no page activity was started for $url", intent)
        // The activity is built from the class named in the intent's component and given that
        // intent, then launched through the shown launch call.
        @Suppress("UNCHECKED_CAST")
        return onMain { Robolectric.buildActivity(Class.forName(intent!!.component!!.className) as Class<Activity>, intent) }.also { launch(it) }
    }

    /** The element of that id (read on the main thread). */
    private fun element(id: String): UniElement = (activity as UniPageActivity).page!!.document!!.body!!.querySelector("#$id")!!
    private fun frames(n: Int = 20) = repeat(n) { frame(); onMain {} }
    // The qualifier is xhdpi, so the density is 2 and pixels are halved to CSS px: a view 300 px
    // wide reads as 150.
    private fun viewSize(id: String) = onMain { element(id).getAndroidView<View>()!!.let { listOf(it.width / 2f, it.height / 2f) } }

    /** Runs [block] on this thread while the main thread waits, so what it queues there runs after it returns. */
    private fun whileMainWaits(block: () -> Unit) {
        val go = CountDownLatch(1)
        // The posted task holds the main looper until the latch opens. The finally block opens the
        // latch even if block throws, otherwise the main thread would stay blocked.
        Handler(Looper.getMainLooper()).post { go.await() }
        try { block() } finally { go.countDown() }
    }

    @Test
    fun aSecondFullscreenSessionRestoresTheSizeSetBetweenTheTwo() {
        onMain { element("again").requestFullscreen(null) }
        frames()
        onMain { element("again").getUniPage().exitFullscreen(null) }
        frames()
        // The width is changed between the two sessions, so the second exit has to restore 150px
        // rather than the 100px from the style.
        onMain { element("again").style.setProperty("width", "150px") }
        frames()
        onMain { element("again").requestFullscreen(null) }
        frames()
        onMain { element("again").getUniPage().exitFullscreen(null) }
        frames()
        // 150 comes from the width set between the sessions, and 10 from the height in the small
        // class.
        assertEquals(listOf(150f, 10f), viewSize("again"))
    }

    @Test
    fun exitFullscreenWithNoFullscreenElementFailsWith106602() {
        val codes = ArrayList<Number>()
        // No element is fullscreen here. The list records fail's errCode, then -1 as a marker that
        // complete ran after it.
        onMain { element("again").getUniPage().exitFullscreen(ExitFullscreenOptions(fail = { codes.add(it.errCode) }, complete = { codes.add(-1) })) }
        assertEquals(listOf<Number>(106602, -1), codes)
    }

    @Test
    fun aResetOffTheUiThreadPutsTheViewOrientationAndWindowBack() {
        val element = onMain { element("reset") as UniElementImpl }
        // The orientation is read before the landscape request so that it can be compared after
        // the reset.
        val orientation = onMain { activity.requestedOrientation }
        onMain { element.requestFullscreen(RequestFullscreenOptions(orientation = "landscape")) }
        frames()
        // as when the element is destroyed on the DOM thread
        whileMainWaits { element.fullscreen!!.reset(element) }
        frames()
        // The content frame is back to a single child.
        assertEquals(1, onMain { activity.findViewById<ViewGroup>(android.R.id.content)!!.childCount })
        assertNotNull("the view was not put back", onMain { element.getAndroidView<View>()!!.parent })
        assertEquals(orientation, onMain { activity.requestedOrientation })
        // Masking with FLAG_FULLSCREEN gives 0 only if the reset cleared that window flag.
        assertEquals(0, onMain { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN })
    }

    @Test
    fun closingAPageGivesTheCloseCallbackItsUrlThenItsId() {
        val closed = ArrayList<List<String>>()
        // The callback is set before the detail page opens, so its close is recorded as a url and
        // id pair.
        onMain { (getCurrentApp().pageManager as IUniNativePageManager).setPageCloseCallback { url, id -> closed.add(listOf(url, id)) } }
        val detail = open(activity, "/pages/detail/detail")
        // The expected pair is read from the detail page while it is still open.
        val expected = onMain { (detail.get() as UniPageActivity).page!!.let { listOf(it.pageUrl, it.pageId) } }
        onMain { detail.get().onBackPressed() }
        frames(30)
        // Robolectric does not move a built activity through its lifecycle on its own, so pause,
        // stop and destroy are driven here after the back press.
        onMain { detail.pause().stop().destroy() }
        frames()
        // Exactly one entry is expected, so a repeated close call would fail this check.
        assertEquals(listOf(expected), closed)
    }

    @Test
    fun aListenerAddedWhileTheShowIsQueuedIsToldOfTheShow() {
        val proxy = onMain { PageProxy(activity, "app", "proxy", "pages/fullscreen/fullscreen") }
        var shows = 0
        // both from a thread other than the UI thread, the show first
        whileMainWaits {
            // onShowFinish runs before the listener exists, so a count of 1 shows that a listener
            // added later is still told of the show.
            proxy.onShowFinish()
            proxy.addFrameViewEventListener(object : PageProxy.FrameViewEventListener {
                override fun onFrameViewShow() { shows++ }
            })
        }
        frames()
        assertEquals(1, shows)
    }
}
