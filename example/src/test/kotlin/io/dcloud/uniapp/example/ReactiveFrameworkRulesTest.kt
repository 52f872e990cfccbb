package io.dcloud.uniapp.example

import android.app.Activity
import io.dcloud.uniapp.extapi.navigateTo
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.UniPageMeta
import io.dcloud.uniapp.framework.UniPageRoute
import io.dcloud.uniapp.framework.UniProgressActiveendEventDetail
import io.dcloud.uniapp.framework.__uniRoutes
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.runtime.UniCustomEvent
import io.dcloud.uniapp.runtime.UniDocument
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniTextElement
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.KeepAlive
import io.dcloud.uniapp.vue.Teleport
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uniapp.vue.VueComponentOptions
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue._nP
import io.dcloud.uniapp.vue.createVNode
import io.dcloud.uniapp.vue.onBeforeUnmount
import io.dcloud.uniapp.vue.ref
import io.dcloud.uniapp.vue.toRef
import io.dcloud.uniapp.vue.vapor.createFor
import io.dcloud.uniapp.vue.vapor.setInsertionState
import io.dcloud.uniapp.vue.withCtx
import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/**
 * Rules of the reactive framework on pages of the running example app: null bound values, Teleport's target, a class
 * on a component's tag, the transition shorthand, a vapor page's v-for, progress's activeend, keep-alive's max as a number.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ReactiveFrameworkRulesTest {
    /** The jobs run in one method: each opens its page from the one before, in the app as it runs. */
    @Test
    fun nullValuesTeleportTargetsRootClassesTheTransitionShorthandVaporListsProgressAndKeepAlivesMax() {
        top = startApp()
        aNullBoundAttributeAndPropRenderAndALaterValueShows()
        aTeleportFollowsItsToAndOneWithoutTargetTogglesDisabled()
        aPagesClassOnAComponentsTagSizesItsRoot()
        theTransitionShorthandAnimatesTheWidthAndEnds()
        anActiveProgressEmitsActiveendWithItsDetailAtTheEnd()
        aVaporPagesListRendersItsItems()
        keepAlivesMaxGivenAsANumberPrunesTheLeastRecentlyUsed()
    }

    private fun aNullBoundAttributeAndPropRenderAndALaterValueShows() {
        val body = open("pages/rules/null", NullPage::class.java) { i, r -> NullPage(i, r) }
        onMain {
            assertNull(body.querySelector(".t")!!.getAnyAttribute("data-x"))
            assertEquals("null", body.querySelector(".title")!!.getAttribute("value"))
            (current as NullPage).x.value = "v"
            // a ref to a key the object lacks reads null
            assertNull(toRef<Any?>(UTSJSONObject(), "x").value)
        }
        settle()
        onMain {
            assertEquals("v", body.querySelector(".t")!!.getAnyAttribute("data-x"))
            assertEquals("v", body.querySelector(".title")!!.getAttribute("value"))
        }
    }

    private fun aTeleportFollowsItsToAndOneWithoutTargetTogglesDisabled() {
        val body = open("pages/rules/teleport", TeleportPage::class.java) { i, r -> TeleportPage(i, r) }
        val page = onMain { current as TeleportPage }
        val moved = onMain { body.querySelector(".moved")!! }
        assertSame(onMain { body.querySelector("#tp-a") }, onMain { moved.parentNode })
        onMain { page.to.value = "#tp-b" }
        settle()
        assertSame(onMain { body.querySelector("#tp-b") }, onMain { moved.parentNode })
        assertNull(onMain { body.querySelector(".lost") })
        onMain { page.disabled.value = true }
        settle()
        assertSame(onMain { body.querySelector(".home") }, onMain { body.querySelector(".lost")!!.parentNode })
        onMain { page.disabled.value = false }
        settle()
        assertSame(onMain { body.querySelector("#tp-b") }, onMain { moved.parentNode })
    }

    private fun aPagesClassOnAComponentsTagSizesItsRoot() {
        val body = open("pages/rules/class", ClassPage::class.java, _uM(
            "croot" to _uM("" to _uM<String, Any?>("width" to "123px")), "pg" to _uM("" to _uM<String, Any?>("width" to "250px")))) { i, r -> ClassPage(i, r) }
        onMain {
            assertEquals(123f, body.querySelector(".croot")!!.getBoundingClientRect()!!.width.toFloat(), 0.5f)
            assertEquals(250f, body.querySelector(".pg")!!.getBoundingClientRect()!!.width.toFloat(), 0.5f)
        }
    }

    private fun theTransitionShorthandAnimatesTheWidthAndEnds() {
        val shorthand = "width 400ms linear 100ms"
        val body = open("pages/rules/transition", TransitionPage::class.java, _uM(
            "slide" to _uM("" to _uM<String, Any?>("height" to "20px", "transition" to shorthand)))) { i, r -> TransitionPage(i, r, shorthand) }
        val page = onMain { current as TransitionPage }
        onMain { page.width.value = 300 }
        // 100 ms of delay, then about a third of the 400 ms
        repeat(15) { frame(); onMain {} }
        for (box in listOf(".byClass", ".byStyle")) {
            val midway = onMain { body.querySelector(box)!!.getBoundingClientRect()!!.width.toFloat() }
            assertTrue("$box midway through its transition is $midway wide", midway > 100f && midway < 300f)
        }
        repeat(40) { frame(); onMain {} }
        onMain {
            assertEquals(300f, body.querySelector(".byClass")!!.getBoundingClientRect()!!.width.toFloat(), 0.5f)
            assertEquals(300f, body.querySelector(".byStyle")!!.getBoundingClientRect()!!.width.toFloat(), 0.5f)
        }
        assertEquals(listOf("byClass", "byStyle"), page.ends.sorted())
    }

    private fun aVaporPagesListRendersItsItems() {
        // what a vapor page's compiled setup does: a view, and a v-for over a list inserted into it
        val setup = fun(doc: UniDocument): Any = doc.createElement("view").also { list ->
            list.setAttribute("id", "list")
            setInsertionState(list)
            createFor(doc, { _uA("a", "b", "c") }, { item, _, _ ->
                (doc.createElement("text") as UniTextElement).also { it.value = item.value as String }
            })
        }
        open("pages/test/vapor", page(vapor = true, setup = setup) { null })
        assertEquals(listOf("a", "b", "c"), onMain { current!!.`$`.document.body!!.querySelector("#list")!!.children.filterIsInstance<UniTextElement>().map { it.value } })
    }

    private fun anActiveProgressEmitsActiveendWithItsDetailAtTheEnd() {
        val ends = ArrayList<Any>()
        open("pages/test/progress", page {
            _cE("progress", _uM("percent" to 3, "active" to true, "duration" to 10,
                "onActiveend" to fun(e: UniCustomEvent<UniProgressActiveendEventDetail>) { ends.add(e.type to e.detail.curPercent.toInt()) }))
        })
        repeat(10) { frame(); onMain {} }
        assertEquals(listOf("activeend" to 3), ends)
    }

    private fun keepAlivesMaxGivenAsANumberPrunesTheLeastRecentlyUsed() {
        val shown = ref("A")
        val kinds = listOf("A", "B", "C").associateWith { name ->
            CreateVueComponent(Counted::class.java, fun() = options("component", name), fun(ins: ComponentInternalInstance, _: String?) = Counted(ins, name))
        }
        open("pages/test/keep-alive-max", page {
            createVNode(KeepAlive, _uM("max" to 2.0), _uM("default" to withCtx(fun(_: Any?): Any? = createVNode(kinds[shown.value]!!))))
        })
        // A, B, C drops A (the least recently used), so A is made again
        for (name in listOf("B", "C", "A")) {
            onMain { shown.value = name }
            settle()
        }
        assertEquals(mapOf("A" to 2, "B" to 1, "C" to 1), created)
        assertEquals(mapOf("A" to 1, "B" to 1), unmounted)
        // with max 1 the shown one is pruned as the next comes: it is unmounted once
        val one = ref("A")
        open("pages/test/keep-alive-max-1", page {
            createVNode(KeepAlive, _uM("max" to 1.0), _uM("default" to withCtx(fun(_: Any?): Any? = createVNode(kinds[one.value]!!))))
        })
        onMain { one.value = "B" }
        settle()
        assertEquals(mapOf("A" to 2, "B" to 1), unmounted)
    }

    /** A text whose data-x and a component whose title prop are bound to x, null at first. */
    class NullPage(ins: ComponentInternalInstance, renderer: String?) : Page(ins, renderer) {
        val x = ref<Any?>(null)
        override fun `$render`(): Any? = _cE("view", null, _uA(
            _cE("text", _uM("class" to "t", "data-x" to x.value), "t"),
            createVNode(Titled, _uM("title" to x.value))
        ))
    }

    class TitledComponent(ins: ComponentInternalInstance) : VueComponent(ins) {
        override fun `$render`(): Any? = _cE("text", _uM("class" to "title"), "" + `$props`.get("title"))
    }

    /** A text teleported to the view "to" names, and one to a target that isn't there unless disabled. */
    class TeleportPage(ins: ComponentInternalInstance, renderer: String?) : Page(ins, renderer) {
        val to = ref("#tp-a")
        val disabled = ref(false)
        override fun `$render`(): Any? = _cE("view", _uM("class" to "home"), _uA(
            _cE("view", _uM("id" to "tp-a")),
            _cE("view", _uM("id" to "tp-b")),
            createVNode(Teleport, _uM("to" to to.value), _uA(_cE("text", _uM("class" to "moved"), "moved"))),
            createVNode(Teleport, _uM("to" to "#tp-none", "disabled" to disabled.value), _uA(_cE("text", _uM("class" to "lost"), "lost")))
        ))
    }

    /** The page's classes on a component of its own and on a progress. */
    class ClassPage(ins: ComponentInternalInstance, renderer: String?) : Page(ins, renderer) {
        override fun `$render`(): Any? = _cE("view", null, _uA(
            createVNode(Plain, _uM("class" to "croot")),
            _cE("progress", _uM("class" to "pg", "percent" to 50))
        ))
    }

    class PlainComponent(ins: ComponentInternalInstance) : VueComponent(ins) {
        override fun `$render`(): Any? = _cE("view", _uM("class" to "plain"), _uA(_cE("text", null, "plain")))
    }

    /** Two boxes whose width changes, one with the transition shorthand in its class, one in its style. */
    class TransitionPage(ins: ComponentInternalInstance, renderer: String?, private val shorthand: String) : Page(ins, renderer) {
        val width = ref<Any>(100)
        val ends = ArrayList<String>()
        private fun box(name: String, style: Map<String, Any?>) = _cE("view", _uM("class" to "slide $name", "style" to style,
            "onTransitionend" to fun(_: Any?) { ends.add(name) }))
        override fun `$render`(): Any? = _cE("view", null, _uA(
            box("byClass", _uM("width" to "${width.value}px")),
            box("byStyle", _uM("width" to "${width.value}px", "transition" to shorthand))
        ))
    }

    class RenderPage(ins: ComponentInternalInstance, renderer: String?, private val render: () -> Any?) : Page(ins, renderer) {
        override fun `$render`(): Any? = render()
    }

    class Counted(ins: ComponentInternalInstance, name: String) : VueComponent(ins) {
        init {
            created[name] = (created[name] ?: 0) + 1
            onBeforeUnmount(fun() { unmounted[name] = (unmounted[name] ?: 0) + 1 }, ins)
        }
        override fun `$render`(): Any? = _cE("text", null, "kept")
    }

    companion object {
        lateinit var top: Activity
        var current: Page? = null
        val created = HashMap<String, Int>()
        val unmounted = HashMap<String, Int>()
        val Titled = component(TitledComponent::class.java, _nP(_uM("title" to Map<String, Any?>()))) { TitledComponent(it) }
        val Plain = component(PlainComponent::class.java, Map()) { PlainComponent(it) }

        fun <T : VueComponent> component(type: Class<T>, props: Map<String, Map<String, Any?>>, create: (ComponentInternalInstance) -> T) = CreateVueComponent(type, fun(): VueComponentOptions {
            return VueComponentOptions(type = "component", name = type.simpleName, inheritAttrs = true, props = props, propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = Map())
        }, fun(instance: ComponentInternalInstance, _: String?): T = create(instance))

        fun options(type: String, name: String, vapor: Boolean? = null, setup: Function<*>? = null, styles: Map<String, Map<String, Map<String, Any?>>> = Map()) = VueComponentOptions(type = type, name = name,
            inheritAttrs = true, vapor = vapor, props = Map(), propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = styles, setup = setup)

        fun page(vapor: Boolean? = null, setup: Function<*>? = null, render: () -> Any?) = CreateVueComponent(Page::class.java,
            fun() = options("page", "", vapor, setup), fun(ins: ComponentInternalInstance, renderer: String?): Page = RenderPage(ins, renderer, render).also { current = it })

        fun <T : Page> open(path: String, type: Class<T>, styles: Map<String, Map<String, Map<String, Any?>>> = Map(), create: (ComponentInternalInstance, String?) -> T): UniElement =
            open(path, CreateVueComponent(type, fun() = options("page", "", styles = styles), fun(instance: ComponentInternalInstance, renderer: String?): T = create(instance, renderer).also { current = it }))

        /** Pushes the page's route, navigates to it and runs the activity it starts until the page is shown; gives its body. */
        fun open(path: String, pageClass: CreateVueComponent): UniElement {
            __uniRoutes.push(UniPageRoute(path, pageClass, UniPageMeta(isQuit = false), _uM<String, Any>("navigationBarTitleText" to "Rules")))
            onMain { navigateTo(NavigateToOptions(url = "/$path")) }
            val from = top
            val started = awaitFrames { shadowOf(from).nextStartedActivityForResult }!!.intent
            top = launch(onMain { Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<Activity>, started) })
            return onMain { current!!.`$`.document.body!! }
        }

        fun settle() = repeat(10) { frame(); onMain {} }
    }
}
