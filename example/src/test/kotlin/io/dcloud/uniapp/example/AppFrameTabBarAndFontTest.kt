package io.dcloud.uniapp.example

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.dcloud.uniapp.appframe.activity.UniPageActivity
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.UniPageMeta
import io.dcloud.uniapp.framework.UniPageRoute
import io.dcloud.uniapp.framework.__uniConfig
import io.dcloud.uniapp.framework.__uniRoutes
import io.dcloud.uniapp.framework.extapi.SwitchTabOptions
import io.dcloud.uniapp.framework.extapi.onTabBarMidButtonTap
import io.dcloud.uniapp.framework.extapi.switchTab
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import uni.UNIEXAMPLE.GenAppClass

/**
 * The tab bar's middle button and icons and the App's own @font-face, from the example's start: the App's styles
 * name a font from the static folder (set on the example's App component before it starts), and two tab pages get
 * a bar with icons from the static folder and a middle button.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppFrameTabBarAndFontTest {
    open class GenTabFontPage(__ins: ComponentInternalInstance, __renderer: String?) : Page(__ins, __renderer) {
        override fun `$render`(): Any? = _cE("view", null, _uA(_cE("text", null, "Tab page " + route)))
    }

    companion object {
        var entry: Activity? = null
        var activity: Activity? = null
        var taps = 0
    }

    private lateinit var bar: LinearLayout

    @Before
    fun setUp() {
        if (activity == null) {
            val appStyles = GenAppClass.options.styles
            GenAppClass.options.styles = _uM("@FONT-FACE" to _uM("0" to _uM("fontFamily" to "appmono", "src" to "url('/static/font/mono.ttf')")))
            entry = startApp()
            GenAppClass.options.styles = appStyles
            val paths = listOf("pages/tabfont/one", "pages/tabfont/two")
            val pageClass = CreateVueComponent(GenTabFontPage::class.java, fun() = VueComponentOptions(type = "page", name = "", inheritAttrs = true, props = Map(), propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = Map()),
                fun(instance: ComponentInternalInstance, renderer: String?) = GenTabFontPage(instance, renderer))
            paths.forEach { __uniRoutes.push(UniPageRoute(path = it, component = pageClass, meta = UniPageMeta(), style = _uM<String, Any>())) }
            val config = { _uM<String, Any>("list" to UTSArray<Any>(*paths.map { _uM<String, Any>("pagePath" to it, "text" to it, "iconPath" to "/static/tab.png", "selectedIconPath" to "/static/tab_on.png") }.toTypedArray()),
                "midButton" to _uM<String, Any>("iconPath" to "/static/mid.png", "text" to "Mid", "width" to "70px", "height" to "50px")) }
            __uniConfig.tabBar = config()
            __uniConfig.getTabBarConfig = config
            onMain {
                onTabBarMidButtonTap(fun() { taps++ })
                switchTab(SwitchTabOptions(url = "/" + paths[0]))
            }
            activity = launchStarted(entry!!)!!
        } else {
            restartFrames(activity!!)
        }
        bar = onMain { find(activity!!.window.decorView)!!.getChildAt(2) as LinearLayout }
    }

    /** The first item, the middle button and the second item. */
    private fun views() = onMain { (0 until bar.childCount).map { bar.getChildAt(it) as LinearLayout } }

    @Test
    fun aTapOnTheMiddleButtonRunsTheOnTabBarMidButtonTapListeners() {
        val before = taps
        val mid = views()[1]
        onMain { tap(activity!!, mid) }
        assertEquals(before + 1, awaitFrames { taps.takeIf { it > before } })
    }

    @Test
    fun theMiddleButtonAndTheItemsShowTheirIconsFromTheStaticFolder() {
        val (one, mid, two) = views()
        fun icon(item: LinearLayout) = onMain { ((item.getChildAt(0) as FrameLayout).getChildAt(0) as ImageView).drawable as? BitmapDrawable }?.bitmap?.getPixel(12, 12)
        // the selected item's icon, the other's and the middle button's; the button's text and width (70px at xhdpi)
        assertEquals(listOf(Color.RED, Color.BLUE, Color.rgb(0, 160, 0)), listOf(icon(one), icon(two), icon(mid)))
        assertEquals(listOf<Any>("Mid", 140), onMain { listOf((mid.getChildAt(1) as TextView).text.toString(), mid.width) })
    }

    @Test
    fun textInTheFontOfTheAppsFontFaceIsDrawnWithIt() {
        restartFrames(entry!!)
        // the entry page's title, as wide as its text, in the default font and then in the App's
        val title = onMain { (entry as UniPageActivity).page!!.document.body!!.children[0].children[0] }
        val width = { title.getBoundingClientRect().width.toFloat() }
        val full = onMain(width)
        onMain { title.style.setProperty("alignSelf", "flex-start") }
        val plain = awaitFrames { width().takeIf { it < full } }!!
        onMain { title.style.setProperty("fontFamily", "appmono") }
        awaitFrames { width().takeIf { it > plain } }
        // a monospaced font's narrow letters are as wide as any other
        assertTrue("the App's font is not used", onMain(width) > plain * 1.1f)
    }

    private fun find(view: View): TabLayout? = view as? TabLayout ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
}
