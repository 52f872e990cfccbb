/*
 * Runs Robolectric checks of the example app's frame as ordered jobs in one test. The jobs cover a
 * cold start from a link through UniLaunchProxyActivity, text drawn in a font declared by the App
 * component's @font-face, and an activity callback scoped to one route. They also cover the
 * share-element transition's duration, a dark-mode configuration change, and the tab bar's middle
 * button and icons. The field top holds the controller of the newest activity; jobs start pages
 * from it, and open replaces it. GenPagesFrame counts its onLoad calls in frameLoads, so a job can
 * tell a kept page from a reloaded one.
 */
package io.dcloud.uniapp.example

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.dcloud.uniapp.UniAppActivity
import io.dcloud.uniapp.UniLaunchProxyActivity
import io.dcloud.uniapp.appframe.activity.UniPageActivity
import io.dcloud.uniapp.extapi.navigateTo
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.UniPageMeta
import io.dcloud.uniapp.framework.UniPageRoute
import io.dcloud.uniapp.framework.__uniConfig
import io.dcloud.uniapp.framework.__uniRoutes
import io.dcloud.uniapp.framework.extapi.SwitchTabOptions
import io.dcloud.uniapp.framework.extapi.onTabBarMidButtonTap
import io.dcloud.uniapp.framework.extapi.switchTab
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.framework.extapi.getLaunchOptionsSync
import io.dcloud.uniapp.framework.onLoad
import io.dcloud.uniapp.runtime.UniActivityLifeCycleCallback
import io.dcloud.uniapp.runtime.UniActivityParams
import io.dcloud.uniapp.ui.view.tab.TabLayout
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponentOptions
import io.dcloud.uniapp.vue._cE
import io.dcloud.uts.IUTSAndroid
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowChoreographer
import uni.UNIEXAMPLE.GenAppClass

/** How many frame pages have run onLoad. */
private var frameLoads = 0

/** A page that records its onLoad; with [share] true it holds a share-element of the key "photo". */
open class GenPagesFrame(__ins: ComponentInternalInstance, __renderer: String?, private val share: Boolean) : Page(__ins, __renderer) {
    init {
        // The count is shared by every frame page instance, so a recreated page would raise it.
        onLoad(fun(_) { frameLoads++ }, __ins)
    }
    /**
     * With share, the page renders a share-element keyed "photo" and styled 100px square in red;
     * otherwise it renders a plain text.
     */
    override fun `$render`(): Any? = _cE("view", _uM("class" to "page"), _uA(if (share) _cE("share-element", _uM("class" to "photo", "shareKey" to "photo")) else _cE("text", null, "Frame")))
}

/**
 * Lazy, so it is built once and shared by both component classes through frameOptions.
 */
private val frameStyles: Map<String, Map<String, Map<String, Any?>>> by lazy {
    _uM("page" to _uM("" to _uM("flex" to 1)), "photo" to _uM("" to _uM("width" to "100px", "height" to "100px", "backgroundColor" to "#ff0000")))
}

private fun frameOptions() = VueComponentOptions(type = "page", name = "", inheritAttrs = true, props = Map(), propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = frameStyles)
/**
 * Plain frame pages: the factory passes share = false.
 */
private val frameClass = CreateVueComponent(GenPagesFrame::class.java, ::frameOptions, { i: ComponentInternalInstance, r: String? -> GenPagesFrame(i, r, false) })
/**
 * Same class and options; only share = true differs, which the share1 and share2 routes rely on.
 */
private val shareFrameClass = CreateVueComponent(GenPagesFrame::class.java, ::frameOptions, { i: ComponentInternalInstance, r: String? -> GenPagesFrame(i, r, true) })

/**
 * The app and page frame: a cold start by link, the App's own @font-face (set on the example's App component before
 * it starts), route-scoped activity lifecycle callbacks, the share-element transition's duration, an OS dark-mode
 * switch, the tab bar's middle button and its icons and the items' from the static folder.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppFrameTest {
    // Null until the cold start, or the fallback launch, sets it.
    private var top: ActivityController<out Activity>? = null

    /** The IUTSAndroid the library registered: what a plugin calls through UTSAndroid. */
    private val utsAndroid get() = UTSAndroid::class.java.getDeclaredField("impl").apply { isAccessible = true }.get(UTSAndroid) as IUTSAndroid

    /**
     * The jobs run one after another in one test: the engine keeps the app it started for the JVM's life, so the
     * cold start must be the first start, and between test methods Robolectric would empty the main looper.
     */
    @Test
    fun coldStartByLinkAppFontRouteCallbacksShareElementDurationDarkModeAndTabBar() {
        // Failures are collected so one failing job does not stop the rest.
        val failures = mutableListOf<Throwable>()
        // Saved so the App's styles can be put back once a job completes.
        val appStyles = GenAppClass.options.styles
        // Set before the cold start so the app has the font when it starts; the font job relies on
        // it.
        GenAppClass.options.styles = _uM("@FONT-FACE" to _uM("0" to _uM("fontFamily" to "appmono", "src" to "url('/static/font/mono.ttf')")))
        // Order matters: the cold start must run first. The font job reads the entry page from top
        // before open replaces it, and the routes job pushes the paths that the share and theme
        // jobs open.
        for (job in listOf(::aLinkWithTheAppNotRunningStartsItWithTheLinkAsAppScheme, ::textInTheFontOfTheAppsFontFaceIsDrawnWithIt,
            ::aRouteScopedCallbackGetsCreateForItsPageOnly, ::aShareElementTransitionRunsForTheDurationGiven,
            ::aDarkModeChangeKeepsThePageAndGivesItTheDarkTheme, ::theMiddleButtonRunsItsListenersAndTheBarShowsItsIcons)) {
            try {
                // without the cold start the later jobs start the app from its launch activity
                if (top == null && failures.isNotEmpty()) {
                    // Only when the cold start failed and left top null: the app is then launched
                    // from LaunchActivity, with the choreographer paused as the cold start does,
                    // so the later jobs have an activity.
                    top = onMain { Robolectric.buildActivity(LaunchActivity::class.java) }.also { ShadowChoreographer.setPaused(true); launch(it) }
                }
                job()
                // Reached only when a job returns, so after a failed first job the font-face
                // styles stay set.
                GenAppClass.options.styles = appStyles
            } catch (e: Throwable) { println("${job.name} failed: $e"); failures += e }
        }
        // Only the first failure is thrown; the rest were printed.
        if (failures.isNotEmpty()) throw failures[0]
    }

    private fun aLinkWithTheAppNotRunningStartsItWithTheLinkAsAppScheme() {
        // Robolectric's Choreographer is paused, so frame callbacks run only when the test
        // advances them.
        ShadowChoreographer.setPaused(true)
        val uri = Uri.parse("example://open/detail?from=link")
        val proxy = onMain { Robolectric.buildActivity(UniLaunchProxyActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).setup() }
        // The proxy should start UniAppActivity. The intent is read once and then cleared, so
        // later reads see only new starts.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        assertEquals(UniAppActivity::class.java.name, started?.component?.className)
        onMain { proxy.pause().stop().destroy() }
        // Robolectric does not run a started activity itself, so one is built from the recorded
        // intent, which carries the link.
        val app = onMain { Robolectric.buildActivity(UniAppActivity::class.java, started) }
        launch(app)
        top = app
        // The launch options keep the whole link string as appScheme.
        assertEquals(uri.toString(), onMain { getLaunchOptionsSync().appScheme })
    }

    private fun aRouteScopedCallbackGetsCreateForItsPageOnly() {
        // the routes of this and the later jobs
        for (path in listOf("pages/frame/a", "pages/frame/b", "pages/frame/theme"))
            __uniRoutes.push(UniPageRoute(path, frameClass, UniPageMeta(isQuit = false), _uM("navigationBarTitleText" to path)))
        for (path in listOf("pages/frame/share1", "pages/frame/share2"))
            // The share routes use the class that renders a share element.
            __uniRoutes.push(UniPageRoute(path, shareFrameClass, UniPageMeta(isQuit = false), _uM("navigationBarTitleText" to path)))
        // Records preCreate and create in the order they are called.
        val created = mutableListOf<String>()
        val callback = object : UniActivityLifeCycleCallback() {
            override fun onPreCreate(params: UniActivityParams, savedInstanceState: Bundle?) { created.add("preCreate ${params.pageRoute}") }
            override fun onCreate(params: UniActivityParams, savedInstanceState: Bundle?) { created.add("create ${params.pageRoute}") }
        }
        // Scoped to pages/frame/a, so the callback should see that page and not b.
        utsAndroid.registerActivityCallback(callback, "pages/frame/a")
        try {
            // The query is not part of params.pageRoute, as the expected list shows.
            open(NavigateToOptions(url = "/pages/frame/a?n=1"))
            open(NavigateToOptions(url = "/pages/frame/b"))
            // Opening b adds nothing, so exactly two entries remain.
            assertEquals(listOf("preCreate pages/frame/a", "create pages/frame/a"), created)
        } finally {
            // Unregistered even on failure, so pages opened by later jobs do not reach it.
            utsAndroid.unRegisterActivityCallback(callback)
        }
    }

    private fun aShareElementTransitionRunsForTheDurationGiven() {
        // share1 holds the first element with key photo; share2 opens over it with the same key.
        open(NavigateToOptions(url = "/pages/frame/share1", animationType = "slide-in-right"))
        // 700 ms is the duration requested; the window's enter transition and its shared-element
        // enter transition must both carry it.
        val window = open(NavigateToOptions(url = "/pages/frame/share2", animationType = "slide-in-right", animationDuration = 700)).get().window
        assertEquals(listOf(700L, 700L), onMain { listOf(window.enterTransition.duration, window.sharedElementEnterTransition.duration) })
    }

    private fun aDarkModeChangeKeepsThePageAndGivesItTheDarkTheme() {
        val page = open(NavigateToOptions(url = "/pages/frame/theme"))
        val activity = page.get()
        // The load count before the change; an equal count afterwards means onLoad did not run
        // again.
        val loads = frameLoads
        // Copies the current configuration and sets the night mode with the normal UI type.
        val night = onMain { Configuration(activity.resources.configuration).apply { uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL } }
        // A recreated activity would show up as a different instance from page.get().
        onMain { page.configurationChange(night) }
        repeat(30) { frame(); onMain {} }
        assertSame("the page activity was recreated", activity, page.get())
        assertEquals(loads, frameLoads)
        assertEquals("dark", onMain { (page.get() as UniPageActivity).page?.pageTheme })
    }

    private fun textInTheFontOfTheAppsFontFaceIsDrawnWithIt() {
        // the entry page's title, as wide as its text, in the default font and then in the App's
        val title = onMain { (top!!.get() as UniPageActivity).page!!.document.body!!.children[0].children[0] }
        // Read through onMain on each call, since layout changes between frames.
        val width = { title.getBoundingClientRect().width.toFloat() }
        val full = onMain(width)
        // flex-start stops the text stretching across its parent, so the width falls to the text's
        // own width.
        onMain { title.style.setProperty("alignSelf", "flex-start") }
        // plain is the width in the default font.
        val plain = awaitFrames { width().takeIf { it < full } }!!
        onMain { title.style.setProperty("fontFamily", "appmono") }
        // Waits until the width grows under the App's font.
        awaitFrames { width().takeIf { it > plain } }
        // a monospaced font's narrow letters are as wide as any other
        assertTrue("the App's font is not used", onMain(width) > plain * 1.1f)
    }

    private fun theMiddleButtonRunsItsListenersAndTheBarShowsItsIcons() {
        val paths = listOf("pages/frame/tab1", "pages/frame/tab2")
        // The tab routes use the plain frame class with an empty style.
        paths.forEach { __uniRoutes.push(UniPageRoute(it, frameClass, UniPageMeta(), _uM<String, Any>())) }
        // A lambda, so the same config can be stored both as tabBar and as getTabBarConfig. It
        // holds two items with the same icons and a middle button 70px by 50px.
        val config = { _uM<String, Any>("list" to UTSArray<Any>(*paths.map { _uM<String, Any>("pagePath" to it, "text" to it, "iconPath" to "/static/tab.png", "selectedIconPath" to "/static/tab_on.png") }.toTypedArray()),
            "midButton" to _uM<String, Any>("iconPath" to "/static/mid.png", "text" to "Mid", "width" to "70px", "height" to "50px")) }
        __uniConfig.tabBar = config()
        __uniConfig.getTabBarConfig = config
        var taps = 0
        // Cleared so launchStarted finds only the activity that switchTab starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        onMain {
            onTabBarMidButtonTap(fun() { taps++ })
            // Switching to the first tab from the top activity starts a new activity, which
            // launchStarted runs.
            switchTab(SwitchTabOptions(url = "/" + paths[0]))
        }
        val activity = launchStarted(top!!.get())!!
        // the first item, the middle button and the second item
        val (one, mid, two) = onMain { (findTabLayout(activity.window.decorView)!!.getChildAt(2) as LinearLayout).let { bar -> (0 until bar.childCount).map { bar.getChildAt(it) as LinearLayout } } }
        onMain { tap(activity, mid) }
        // Exactly one tap reaches the listener.
        assertEquals(1, awaitFrames { taps.takeIf { it > 0 } })
        // Reads pixel (12, 12) of the item's icon bitmap, found in the first ImageView inside the
        // item's first FrameLayout. The result is null when the drawable is not a bitmap.
        fun icon(item: LinearLayout) = onMain { ((item.getChildAt(0) as FrameLayout).getChildAt(0) as ImageView).drawable as? BitmapDrawable }?.bitmap?.getPixel(12, 12)
        // the selected item's icon, the other's and the middle button's; the button's text and width (70px at xhdpi)
        assertEquals(listOf(Color.RED, Color.BLUE, Color.rgb(0, 160, 0)), listOf(icon(one), icon(two), icon(mid)))
        // mid.width is in device pixels, so the xhdpi density of 2 from the class qualifiers
        // doubles the 70px.
        assertEquals(listOf<Any>("Mid", 140), onMain { listOf((mid.getChildAt(1) as TextView).text.toString(), mid.width) })
    }

    // A depth-first search of the view tree that returns the first TabLayout it meets, or null.
    private fun findTabLayout(view: View): TabLayout? = view as? TabLayout ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findTabLayout(g.getChildAt(it)) } }

    /** Opens the page from the top activity with navigateTo, starts the activity it asks for and runs it until the page is shown. */
    private fun open(options: NavigateToOptions): ActivityController<Activity> {
        // Taken before navigating, because the new activity is started from this one.
        val from = top!!.get()
        onMain { navigateTo(options) }
        // navigateTo starts the page activity for a result, so it is read from the result queue
        // rather than from nextStartedActivity.
        val started = awaitFrames { shadowOf(from).nextStartedActivityForResult }
        assertNotNull("${options.url} started no activity", started)
        @Suppress("UNCHECKED_CAST")
        val controller = onMain { Robolectric.buildActivity(Class.forName(started!!.intent.component!!.className) as Class<Activity>, started.intent) }
        launch(controller)
        // The opened page becomes the activity the next open starts from.
        top = controller
        return controller
    }
}
