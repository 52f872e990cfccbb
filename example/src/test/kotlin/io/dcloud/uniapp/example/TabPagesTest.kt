/*
 * Registers three tab routes backed by GenTabContentPage, gives the tab bar a config listing them
 * and switches to the first, after launching the start activity and before any switchTab, since
 * switchTab builds the bar from that config. Every check then runs in the activity that switchTab
 * starts. It checks that a tab page is drawn inside the TabLayout's first child and fills down to
 * the bar, that switching tabs hides one page and shows the other while keeping the same instance
 * and its data, and that navigateTo opens a page over the tabs.
 */
package io.dcloud.uniapp.example

import android.view.View
import android.view.ViewGroup
import io.dcloud.uniapp.extapi.navigateTo
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.UniPageMeta
import io.dcloud.uniapp.framework.UniPageRoute
import io.dcloud.uniapp.framework.__uniConfig
import io.dcloud.uniapp.framework.__uniRoutes
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.framework.extapi.NodeInfo
import io.dcloud.uniapp.framework.extapi.SwitchTabOptions
import io.dcloud.uniapp.framework.extapi.switchTab
import io.dcloud.uniapp.framework.runtime.getCurrentPage
import io.dcloud.uniapp.runtime.UniTextElement
import io.dcloud.uniapp.ui.view.tab.TabLayout
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponentOptions
import io.dcloud.uniapp.vue._cE
import io.dcloud.uts.Map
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowChoreographer

/** A tab page: a title with its taps counted and a box that fills the rest. */
open class GenTabContentPage(__ins: ComponentInternalInstance, __renderer: String?) : Page(__ins, __renderer) {
    /**
     * Reactive through `$data` and read by the title, so a new value re-renders the title text.
     */
    open var taps: Number by `$data`
    /**
     * Starts at 0, so a fresh page's title ends in " 0".
     */
    override fun data(): Map<String, Any?> = _uM("taps" to 0)
    override fun `$render`(): Any? = _cE("view", _uM("style" to "flex:1"), _uA(
        _cE("text", _uM("id" to "title"), "Tab " + route + " " + taps),
        _cE("view", _uM("id" to "box", "style" to "flex:1;background-color:#00ff00"))
    ))
}

/**
 * No styles are given: the page's layout comes only from the inline style attributes in its
 * render.
 */
val GenTabContentPageClass = CreateVueComponent(GenTabContentPage::class.java, fun(): VueComponentOptions {
    return VueComponentOptions(type = "page", name = "", inheritAttrs = true, props = Map(), propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = Map())
}, fun(instance: ComponentInternalInstance, renderer: String?): GenTabContentPage {
    return GenTabContentPage(instance, renderer)
})

/** Tab pages built inside the tab bar's page, from the example's start with a tabBar of three pages of their own. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TabPagesTest {
    private val paths = listOf("pages/tab/one", "pages/tab/two", "pages/tab/three")

    // Depth-first search that returns the first TabLayout in the view tree, or null if there is
    // none.
    private fun find(view: View): TabLayout? =
        view as? TabLayout ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    @Test
    fun tabPagesShowTheirContentAboveTheBarAndKeepTheirStateAcrossSwitches() {
        // Robolectric frame callbacks wait while paused, so screens advance only through the
        // test's own frame steps.
        ShadowChoreographer.setPaused(true)
        val start = onMain { Robolectric.buildActivity(LaunchActivity::class.java) }
        val entry = launch(start)
        paths.forEach { __uniRoutes.push(UniPageRoute(it, GenTabContentPageClass, UniPageMeta(), _uM<String, Any>("navigationBarTitleText" to it))) }
        val config = _uM<String, Any>("list" to UTSArray<Any>(*paths.map { _uM<String, Any>("pagePath" to it, "text" to it) }.toTypedArray()))
        __uniConfig.tabBar = config
        // Returns a new map on each call, filled from the same config.
        __uniConfig.getTabBarConfig = { _uM<String, Any>().apply { putAll(config) } }
        onMain { switchTab(SwitchTabOptions(url = "/" + paths[0])) }
        // switchTab shows the tab pages in a new activity, started from the entry activity.
        val activity = launchStarted(entry)!!
        // the start page's activity is finished: the OS destroys it, and the page manager's route queue goes on
        onMain { start.pause().stop().destroy() }
        val tabs = onMain { find(activity.window.decorView) }!!
        // Child 0 holds the tab pages; child 2 is the bar itself.
        val content = onMain { tabs.getChildAt(0) as ViewGroup }
        val one = onMain { getCurrentPage()!! }
        fun title(page: Page) = page.`$nativePage`!!.document.getElementById("title")
        fun shown(page: Page): Boolean {
            // awaitFrames gives null when the title never becomes visible with a width, and shown
            // then answers false.
            val view = awaitFrames { title(page)?.getAndroidView<View>()?.takeIf { it.isShown && it.width > 0 } } ?: return false
            // Walks up the parent chain to prove the title sits inside the content area and not
            // elsewhere in the window.
            return onMain { generateSequence(view.parent) { it.parent }.any { it === content } }
        }
        assertTrue("the first tab page is not shown in the tab layout's content area", shown(one))
        var info: NodeInfo? = null
        onMain { one.createSelectorQuery().select("#box").boundingClientRect { info = it as NodeInfo }.exec() }
        // The query answers in a later frame, so frames are awaited until the callback has set
        // info.
        assertNotNull("the selector query did not answer", awaitFrames { info })
        assertTrue("the box has no height", info!!.height!!.toFloat() > 0)
        // the box fills the page down to the bar's top (and the 1 px border above it)
        val barTop = onMain { IntArray(2).also { tabs.getChildAt(2).getLocationInWindow(it) }[1] }
        val boxBottom = onMain { one.`$nativePage`!!.document.getElementById("box")!!.getAndroidView<View>()!!.let { it.height + IntArray(2).also { at -> it.getLocationInWindow(at) }[1] } }
        // The box ends one pixel above the bar, for the border: a bar top at 1000 px means a box
        // bottom at 999 px.
        assertEquals(barTop - 1, boxBottom)

        // the second tab takes the same area, the first is hidden; back again it is the same page, its state kept
        onMain { (one as GenTabContentPage).taps = 5 }
        onMain { switchTab(SwitchTabOptions(url = "/" + paths[1])) }
        val two = awaitFrames { getCurrentPage()!!.takeIf { it.route == paths[1] } }!!
        assertTrue("the second tab page is not shown", shown(two))
        assertTrue("the first tab page stays shown", onMain { !title(one)!!.getAndroidView<View>()!!.isShown })
        onMain { switchTab(SwitchTabOptions(url = "/" + paths[0])) }
        // The same object, not merely the same route, shows the first page was kept and not
        // rebuilt.
        assertSame(one, awaitFrames { getCurrentPage()!!.takeIf { it.route == paths[0] } })
        assertTrue("the first tab page is not shown again", shown(one))
        // The 5 set before the switch is still in the title, so the page kept its data.
        assertEquals("Tab ${paths[0]} 5", onMain { (title(one) as UniTextElement).value })

        // a page opened from a tab page comes over it
        onMain { navigateTo(NavigateToOptions(url = "/pages/detail/detail")) }
        // The detail page opens in an activity started from the tab activity.
        assertNotNull("no page was opened", launchStarted(activity))
        assertEquals("pages/detail/detail", onMain { getCurrentPage()!!.route })
    }
}
