package io.dcloud.uniapp.example

import android.view.View
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.example.ReactiveFrameworkRulesTest.Companion.current
import io.dcloud.uniapp.example.ReactiveFrameworkRulesTest.Companion.open
import io.dcloud.uniapp.example.ReactiveFrameworkRulesTest.Companion.settle
import io.dcloud.uniapp.appframe.activity.UniPageActivity
import io.dcloud.uniapp.dom.node.CommentNode
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.UniPickerViewChangeEvent
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniTextElement
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.Teleport
import io.dcloud.uniapp.vue._cC
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue.createVNode
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/**
 * On a page opened from the example's start: a Teleport whose target is missing, toggled disabled on, off and on
 * again; a Teleport whose `to` changes while it is disabled; a Teleport whose target is removed, while disabled or enabled, and made again; picker columns of 50 px rows in 150 px picker-views, the row they show.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TeleportAndPickerColumnsTest {
    private lateinit var activity: UniPageActivity

    @Before
    fun setUp() {
        if (!UniAppManager.isCurrentAppInitialized) {
            ReactiveFrameworkRulesTest.top = startApp()
            open("pages/test/teleport-picker", TeleportPickerPage::class.java, TeleportPickerPage.styles) { i, r -> TeleportPickerPage(i, r) }
            repeat(20) { frame(); onMain {} }
        } else {
            restartFrames(ReactiveFrameworkRulesTest.top)
        }
        activity = ReactiveFrameworkRulesTest.top as UniPageActivity
    }

    @Test
    fun aTeleportWithoutTargetToggledTwiceHoldsItsChildrenOnce() {
        for (value in listOf(true, false, true)) {
            onMain { page().disabled = value }
            settle()
        }
        val texts = onMain { activity.element(".home").children.filterIsInstance<UniTextElement>().map { it.value } }
        assertEquals(listOf("before", "lost1", "lost2", "after"), texts)
    }

    @Test
    fun aTeleportWhoseToChangedWhileDisabledGoesToTheNewTargetWhenEnabled() {
        fun held() = onMain { listOf("#ta", "#tb").map { t -> activity.element(t).children.filterIsInstance<UniTextElement>().map { it.value } } }
        update { teleport = true }
        update { parked = true }
        update { target = "#tb" }
        update { parked = false }
        assertEquals(listOf(emptyList(), listOf("moved")), held())
        // disabled and enabled again with the same "to": back to that target
        update { parked = true }
        update { parked = false }
        assertEquals(listOf(emptyList(), listOf("moved")), held())
    }

    @Test
    fun aTeleportWhoseTargetWasRemovedAndMadeAgainGoesOnlyToTheNewOne() {
        fun held() = onMain { listOf("#yhome", "#ty").map { t -> activity.element(t).children.filterIsInstance<UniTextElement>().map { it.value } } }
        update { yShown = true }
        update { yParked = false }
        update { yParked = true }
        update { yShown = false }
        // made again, then enabled: in the new target, once
        update { yShown = true }
        update { yParked = false }
        assertEquals(listOf(emptyList(), listOf("y1", "y2")), held())
        // removed while disabled, then made again and enabled in one update: they stay home, as with a missing target, until toggled again
        update { yParked = true }
        update { yShown = false }
        update { yShown = true; yParked = false }
        assertEquals(listOf(listOf("y1", "y2"), emptyList()), held())
        update { yParked = true }
        update { yParked = false }
        assertEquals(listOf(emptyList(), listOf("y1", "y2")), held())
    }

    @Test
    fun aTeleportWhoseTargetIsRemovedWhileEnabledShowsItsChildrenAtHomeOnceDisabled() {
        // each child of #zhome and of #tz (null when it is not there): a text's value, or whether a view is drawn
        fun held() = onMain { listOf("#zhome", "#tz").map { t -> activity.page!!.document!!.body!!.querySelector(t)?.children?.filter { it !is CommentNode }
            ?.map { (it as? UniTextElement)?.value ?: "drawn ${it.getAndroidView<View>()?.isAttachedToWindow}" } } }
        update { zShown = true }
        update { zParked = false }
        assertEquals(listOf(listOf("z0", "z3"), listOf("z1", "drawn true", "z2")), held())
        // the target removed, the bound text changed, then disabled: at home once, with the text as it is now
        update { zShown = false }
        update { label = "z1 again" }
        update { zParked = true }
        assertEquals(listOf(listOf("z0", "z1 again", "drawn true", "z2", "z3"), null), held())
        // made again, then enabled: in the new target once
        update { zShown = true }
        update { zParked = false }
        assertEquals(listOf(listOf("z0", "z3"), listOf("z1 again", "drawn true", "z2")), held())
    }

    @Test
    fun aColumnOfFiveRowsShowsItsLastRowsAtMountAndAfterABoundChange() {
        // value [3] from the start: row 3 is shown (150 units, 2 px a unit), and no change is reported for it
        assertEquals(300, scrollY("#short"))
        assertEquals(emptyList<String>(), changes.filter { it.startsWith("short") })
        onMain { page().short = _uA(4) }
        repeat(30) { frame(); onMain {} }
        assertEquals(400, scrollY("#short"))
    }

    @Test
    fun aDragWhoseFingerRestsBeforeItLiftsEndsOnARowAndChangeNamesIt() {
        // 130 window px up from row 0 (to 97 px, between rows 0 and 1), held 128 ms before the lift: it snaps to a row after the lift
        drag(activity, onMain { activity.element("#long") }, 0f, -130f, steps = 20)
        val y = scrollY("#long")
        assertEquals("$y $changes", 0, y % 100)
        assertEquals("long ${y / 100}", changes.lastOrNull())
    }

    private fun page() = current as TeleportPickerPage

    private fun update(change: TeleportPickerPage.() -> Unit) {
        onMain { page().change() }
        settle()
    }

    /** The native scroll of the column's scroll-view, in px; computeScroll stands in for the draw that moves a smooth scroll on a device (none draws the window here). */
    private fun scrollY(column: String) = onMain { activity.element(column).children[0].getAndroidView<View>()!!.run { computeScroll(); scrollY } }

    private fun UniPageActivity.element(selector: String): UniElement = page!!.document!!.body!!.querySelector(selector)!!
}

/** The pickers' changes, each "id value". */
private val changes = mutableListOf<String>()

private fun picker(id: String, value: UTSArray<Number>, rows: Int) =
    _cE("picker-view", _uM("class" to "picker", "indicatorStyle" to "height:50px", "value" to value, "onChange" to fun(e: UniPickerViewChangeEvent) { changes.add("$id ${e.detail.value[0].toInt()}") }), _uA(
        _cE("picker-view-column", _uM("id" to id), _uA(*(0 until rows).map { _cE("view", _uM("key" to it, "class" to "row")) }.toTypedArray()))))

/** A Teleport to a missing target between two texts; two targets and, once shown, a Teleport to the one that target names; a Teleport, mounted disabled, to a target that v-if shows after it; a picker-view whose one column has 5 rows (value bound to short), and one whose column has 10 rows; a Teleport, holding a bound text and a component, to a target that v-if shows after it. */
open class TeleportPickerPage(__ins: ComponentInternalInstance, __renderer: String?) : Page(__ins, __renderer) {
    open var short: UTSArray<Number> by `$data`
    open var disabled: Boolean by `$data`
    open var teleport: Boolean by `$data`
    open var target: String by `$data`
    open var parked: Boolean by `$data`
    open var yShown: Boolean by `$data`
    open var yParked: Boolean by `$data`
    open var label: String by `$data`
    open var zShown: Boolean by `$data`
    open var zParked: Boolean by `$data`
    override fun data(): Map<String, Any?> = _uM("short" to _uA<Number>(3), "disabled" to false, "teleport" to false, "target" to "#ta", "parked" to false, "yShown" to false, "yParked" to true, "label" to "z1", "zShown" to false, "zParked" to true)
    override fun `$render`(): Any? = _cE("view", _uM("class" to "page"), _uA(
        _cE("view", _uM("class" to "home"), _uA(
            _cE("text", null, "before"),
            createVNode(Teleport, _uM("to" to "#tp-none", "disabled" to disabled), _uA(_cE("text", null, "lost1"), _cE("text", null, "lost2"))),
            _cE("text", null, "after"))),
        _cE("view", _uM("id" to "ta")), _cE("view", _uM("id" to "tb")),
        if (teleport) createVNode(Teleport, _uM("to" to target, "disabled" to parked), _uA(_cE("text", null, "moved"))) else _cC("v-if", true),
        _cE("view", _uM("id" to "yhome"), _uA(createVNode(Teleport, _uM("to" to "#ty", "disabled" to yParked), _uA(_cE("text", null, "y1"), _cE("text", null, "y2"))))),
        if (yShown) _cE("view", _uM("id" to "ty")) else _cC("v-if", true),
        picker("short", short, 5), picker("long", LONG, 10),
        _cE("view", _uM("id" to "zhome"), _uA(_cE("text", null, "z0"), createVNode(Teleport, _uM("to" to "#tz", "disabled" to zParked), _uA(
            _cE("text", null, label), createVNode(ReactiveFrameworkRulesTest.Plain, null), _cE("text", null, "z2"))), _cE("text", null, "z3"))),
        if (zShown) _cE("view", _uM("id" to "tz")) else _cC("v-if", true)))
    companion object {
        // one array for every render: a new one would set the column's row again
        val LONG = _uA<Number>(0)
        val styles: Map<String, Map<String, Map<String, Any?>>> = _uM(
            "page" to _uM("" to _uM("flex" to 1)),
            "picker" to _uM("" to _uM("height" to "150px")),
            "row" to _uM("" to _uM("height" to "50px"))
        )
    }
}
