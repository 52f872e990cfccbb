package io.dcloud.uniapp.example

import android.app.Activity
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
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponentOptions
import io.dcloud.uniapp.vue._cE
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/** Picker columns of 50 px rows in 150 px picker-views, on a page opened from the example's start: the row they show. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PickerScrollTest {
    companion object {
        const val PATH = "pages/test/picker"
        var shown: UniPageActivity? = null
    }

    @Before
    fun setUp() {
        if (!UniAppManager.isCurrentAppInitialized) startApp()
        if (__uniRoutes.none { it.path == PATH }) __uniRoutes.push(UniPageRoute(PATH, PickerPageClass, UniPageMeta(), _uM<String, Any>("navigationBarTitleText" to "Picker")))
        shown?.let { restartFrames(it) }
    }

    @Test
    fun aColumnOfFiveRowsShowsItsLastRowsAtMountAndAfterABoundChange() {
        val activity = show()
        // value [3] from the start: row 3 is shown (150 units, 2 px a unit), and no change is reported for it
        assertEquals(300, scrollY(activity, "#short"))
        assertEquals(emptyList<String>(), changes.filter { it.startsWith("short") })
        onMain { PickerPage.current!!.short = _uA(4) }
        settle()
        assertEquals(400, scrollY(activity, "#short"))
    }

    @Test
    fun aDragWhoseFingerRestsBeforeItLiftsEndsOnARowAndChangeNamesIt() {
        val activity = show()
        // 130 window px up from row 0 (to 97 px, between rows 0 and 1), held 128 ms before the lift: it snaps to a row after the lift
        drag(activity, onMain { activity.element("#long") }, 0f, -130f, steps = 20)
        val y = scrollY(activity, "#long")
        assertEquals("$y $changes", 0, y % 100)
        assertEquals("long ${y / 100}", changes.lastOrNull())
    }

    /** The native scroll of the column's scroll-view, in px; computeScroll stands in for the draw that moves a smooth scroll on a device (none draws the window here). */
    private fun scrollY(activity: UniPageActivity, column: String) = onMain { activity.element(column).children[0].getAndroidView<View>()!!.run { computeScroll(); scrollY } }

    private fun UniPageActivity.element(selector: String): UniElement = page!!.document!!.body!!.querySelector(selector)

    /** Opens the test page from the start page (once). */
    private fun show(): UniPageActivity {
        if (shown == null) {
            onMain { navigateTo(NavigateToOptions(url = "/$PATH")) }
            val intent = awaitFrames { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }!!
            @Suppress("UNCHECKED_CAST")
            shown = launch(onMain { Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent) }) as UniPageActivity
            settle()
        }
        return shown!!
    }

    /** Runs half a second of frames. */
    private fun settle() = repeat(30) { frame(); onMain {} }
}

/** The pickers' changes, each "id value". */
private val changes = mutableListOf<String>()

private fun picker(id: String, value: UTSArray<Number>, rows: Int) =
    _cE("picker-view", _uM("class" to "picker", "indicatorStyle" to "height:50px", "value" to value, "onChange" to fun(e: UniPickerViewChangeEvent) { changes.add("$id ${e.detail.value[0].toInt()}") }), _uA(
        _cE("picker-view-column", _uM("id" to id), _uA(*(0 until rows).map { _cE("view", _uM("key" to it, "class" to "row")) }.toTypedArray()))))

/** A picker-view whose one column has 5 rows (value bound to short), and one whose column has 10 rows. */
open class PickerPage(__ins: ComponentInternalInstance, __renderer: String?) : Page(__ins, __renderer) {
    init { current = this }
    open var short: UTSArray<Number> by `$data`
    override fun data(): Map<String, Any?> = _uM("short" to _uA<Number>(3))
    override fun `$render`(): Any? = _cE("view", _uM("class" to "page"), _uA(picker("short", short, 5), picker("long", LONG, 10)))
    companion object {
        var current: PickerPage? = null
        // one array for every render: a new one would set the column's row again
        val LONG = _uA<Number>(0)
        val styles: Map<String, Map<String, Map<String, Any?>>> = _uM(
            "page" to _uM("" to _uM("flex" to 1)),
            "picker" to _uM("" to _uM("height" to "150px")),
            "row" to _uM("" to _uM("height" to "50px"))
        )
    }
}

private val PickerPageClass = CreateVueComponent(PickerPage::class.java, fun() = VueComponentOptions(type = "page", name = "", inheritAttrs = true, props = Map(), propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = PickerPage.styles), fun(i: ComponentInternalInstance, r: String?) = PickerPage(i, r))
