package io.dcloud.uniapp.example

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.UniPageMeta
import io.dcloud.uniapp.framework.UniPageRoute
import io.dcloud.uniapp.framework.__uniConfig
import io.dcloud.uniapp.framework.__uniRoutes
import io.dcloud.uniapp.framework.extapi.HideTabBarOptions
import io.dcloud.uniapp.framework.extapi.HideTabBarRedDotOptions
import io.dcloud.uniapp.framework.extapi.RemoveTabBarBadgeOptions
import io.dcloud.uniapp.framework.extapi.SetTabBarBadgeOptions
import io.dcloud.uniapp.framework.extapi.SetTabBarItemOptions
import io.dcloud.uniapp.framework.extapi.SetTabBarStyleOptions
import io.dcloud.uniapp.framework.extapi.ShowTabBarOptions
import io.dcloud.uniapp.framework.extapi.ShowTabBarRedDotOptions
import io.dcloud.uniapp.framework.extapi.SwitchTabOptions
import io.dcloud.uniapp.framework.extapi.hideTabBar
import io.dcloud.uniapp.framework.extapi.hideTabBarRedDot
import io.dcloud.uniapp.framework.extapi.removeTabBarBadge
import io.dcloud.uniapp.framework.extapi.setTabBarBadge
import io.dcloud.uniapp.framework.extapi.setTabBarItem
import io.dcloud.uniapp.framework.extapi.setTabBarStyle
import io.dcloud.uniapp.framework.extapi.showTabBar
import io.dcloud.uniapp.framework.extapi.showTabBarRedDot
import io.dcloud.uniapp.framework.extapi.switchTab
import io.dcloud.uniapp.framework.getBaseApp
import io.dcloud.uniapp.framework.runtime.getCurrentPage
import io.dcloud.uniapp.runtime.UniTabItemTapEvent
import io.dcloud.uniapp.ui.view.tab.TabLayout
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponentOptions
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue.injectHook
import io.dcloud.uniapp.vue.shared.ON_TAB_ITEM_TAP
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** What the tab pages' onTabItemTap got. */
private val tabItemTaps = ArrayList<UniTabItemTapEvent>()

/** A tab page: a line of text; it notes each onTabItemTap. */
open class GenTabBarTestPage(__ins: ComponentInternalInstance, __renderer: String?) : Page(__ins, __renderer) {
    init {
        injectHook(ON_TAB_ITEM_TAP, fun(event: UniTabItemTapEvent) {
            tabItemTaps.add(event)
        }, __ins)
    }
    override fun `$render`(): Any? {
        return _cE("view", _uM("class" to "page"), _uA(_cE("text", null, "Tab page " + route)))
    }
}

val GenTabBarTestPageClass = CreateVueComponent(GenTabBarTestPage::class.java, fun(): VueComponentOptions {
    return VueComponentOptions(type = "page", name = "", inheritAttrs = true, props = Map(), propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = _uM("page" to _uM("" to _uM("flex" to 1))))
}, fun(instance: ComponentInternalInstance, renderer: String?): GenTabBarTestPage {
    return GenTabBarTestPage(instance, renderer)
})

/**
 * The tab bar, from the example's start with a tabBar of three items and a middle button in the config, as an app's
 * config gives it. The config is set once the app has started (the framework's index needs the app when it loads)
 * and before the first switchTab, which builds the bar from it.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TabBarTest {
    companion object {
        val paths = listOf("pages/tabs/one", "pages/tabs/two", "pages/tabs/three")
        val texts = listOf("One", "Two", "Three")
        var tabActivity: Activity? = null
        var midButtonTaps = 0

        fun tabBarConfig(): Map<String, Any> = _uM(
            "color" to "#7A7E83", "selectedColor" to "#FF0000", "backgroundColor" to "#FFFFFF",
            "list" to UTSArray<Any>(*paths.indices.map { _uM<String, Any>("pagePath" to paths[it], "text" to texts[it]) }.toTypedArray()),
            "midButton" to _uM<String, Any>("width" to "80px", "height" to "50px")
        )
    }

    private lateinit var activity: Activity
    private lateinit var bar: LinearLayout

    @Before
    fun setUp() {
        if (!UniAppManager.isCurrentAppInitialized) {
            val entry = startApp()
            paths.forEach { __uniRoutes.push(UniPageRoute(path = it, component = GenTabBarTestPageClass, meta = UniPageMeta(), style = _uM<String, Any>("navigationBarTitleText" to it))) }
            __uniConfig.tabBar = tabBarConfig()
            __uniConfig.getTabBarConfig = { tabBarConfig() }
            onMain {
                injectHook("onTabBarMidButtonTap", fun() { midButtonTaps++ }, getBaseApp().`$`)
                switchTab(SwitchTabOptions(url = "/" + paths[0]))
            }
            // the tab pages are shown in the tab bar's own page
            tabActivity = launchStarted(entry)
            assertNotNull("switchTab started no page", tabActivity)
        }
        activity = tabActivity!!
        val tabs = onMain { find(activity.window.decorView) }
        assertNotNull("no tab bar view", tabs)
        bar = tabs!!.getChildAt(2) as LinearLayout
    }

    private fun find(view: View): TabLayout? {
        if (view is TabLayout) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
        return null
    }

    /** The items; the middle button stands after the first. */
    private fun items(): List<LinearLayout> = onMain { (0 until bar.childCount).filter { it != 1 }.map { bar.getChildAt(it) as LinearLayout } }
    private fun text(item: LinearLayout) = item.getChildAt(1) as TextView
    private fun badge(item: LinearLayout) = (item.getChildAt(0) as FrameLayout).getChildAt(1) as TextView

    /** Frames until [check] holds; false if it never does. */
    private fun until(check: () -> Boolean) = awaitFrames { check().takeIf { it } } ?: false

    @Test
    fun theBarShowsItsItemsWithTheSelectedColourOnTheCurrentOne() {
        val items = items()
        assertEquals(texts, onMain { items.map { text(it).text.toString() } })
        assertTrue("the bar is not shown", onMain { bar.isShown && bar.height > 0 })
        val current = onMain { paths.indexOf(getCurrentPage()!!.route) }
        onMain {
            items.forEachIndexed { i, item ->
                assertEquals("item $i", if (i == current) Color.RED else Color.parseColor("#7A7E83"), text(item).currentTextColor)
            }
        }
    }

    @Test
    fun aTapOnAnItemSwitchesToItsPageAndRunsItsOnTabItemTap() {
        val items = items()
        tabItemTaps.clear()
        onMain { tap(activity, items[2]) }
        assertTrue("no onTabItemTap", until { tabItemTaps.isNotEmpty() })
        val event = tabItemTaps[0]
        assertEquals(listOf<Any>(2, "Three", paths[2]), listOf(event.index.toInt(), event.text, event.pagePath))
        assertEquals(paths[2], onMain { getCurrentPage()!!.route })
        assertEquals(Color.RED, onMain { text(items[2]).currentTextColor })
        // back to the first tab
        onMain { tap(activity, items[0]) }
        assertTrue(until { getCurrentPage()!!.route == paths[0] })
    }

    @Test
    fun aBadgeAndARedDotShowAndGoWhenRemoved() {
        val (one, two) = items()
        onMain {
            setTabBarBadge(SetTabBarBadgeOptions(index = 0, text = "3"))
            showTabBarRedDot(ShowTabBarRedDotOptions(index = 1))
        }
        assertTrue("no badge", until { badge(one).isShown && badge(one).text.toString() == "3" })
        assertTrue("no red dot", until { badge(two).isShown && badge(two).text.isEmpty() })
        onMain {
            removeTabBarBadge(RemoveTabBarBadgeOptions(index = 0))
            hideTabBarRedDot(HideTabBarRedDotOptions(index = 1))
        }
        assertTrue("the badge and the dot stay", until { badge(one).visibility == View.GONE && badge(two).visibility == View.GONE })
    }

    @Test
    fun setTabBarItemChangesAnItemsTextAndSetTabBarStyleTheColours() {
        val two = items()[1]
        onMain { setTabBarItem(SetTabBarItemOptions(index = 1, text = "Deux")) }
        assertTrue("the text stays", until { text(two).text.toString() == "Deux" })
        onMain { setTabBarStyle(SetTabBarStyleOptions(color = "#00FF00", backgroundColor = "#0000FF")) }
        assertTrue("the colours stay", until { text(two).currentTextColor == Color.GREEN && (bar.background as ColorDrawable).color == Color.BLUE })
        // as configured again
        onMain {
            setTabBarItem(SetTabBarItemOptions(index = 1, text = texts[1]))
            setTabBarStyle(SetTabBarStyleOptions(color = "#7A7E83", backgroundColor = "#FFFFFF"))
        }
        assertTrue(until { text(two).text.toString() == texts[1] && text(two).currentTextColor == Color.parseColor("#7A7E83") })
    }

    @Test
    fun hideTabBarHidesTheBarAndShowTabBarShowsIt() {
        onMain { hideTabBar(HideTabBarOptions()) }
        assertTrue("the bar is shown", until { bar.visibility == View.GONE && !bar.isShown })
        onMain { showTabBar(ShowTabBarOptions()) }
        assertTrue("the bar is hidden", until { bar.isShown })
    }

    @Test
    fun aTapOnTheMiddleButtonRunsTheAppsOnTabBarMidButtonTap() {
        val taps = midButtonTaps
        val button = onMain { bar.getChildAt(1) }
        onMain { tap(activity, button) }
        assertTrue("onTabBarMidButtonTap did not run", until { midButtonTaps == taps + 1 })
    }
}
