package io.dcloud.uniapp.example

import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.extapi.navigateTo
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.UniPageMeta
import io.dcloud.uniapp.framework.UniPageRoute
import io.dcloud.uniapp.framework.__uniRoutes
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.KeepAlive
import io.dcloud.uniapp.vue.Teleport
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uniapp.vue.VueComponentOptions
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue._nP
import io.dcloud.uniapp.vue.createVNode
import io.dcloud.uniapp.vue.effectScope
import io.dcloud.uniapp.vue.ref
import io.dcloud.uniapp.vue.watchEffect
import io.dcloud.uniapp.vue.withCtx
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** The reactive framework on pages of the running example app: watchers in an effect scope, KeepAlive, Teleport, v-model modifiers. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class ReactiveFrameworkAppTest {
    @Before
    fun setUp() {
        if (!UniAppManager.isCurrentAppInitialized) startApp()
    }

    @Test
    fun aWatcherMadeInAStoppedScopeNoLongerRuns() {
        open("pages/test/scope", pageClass { ScopePage(it) })
        val page = onMain { current as ScopePage }
        onMain { page.n.value = 1 }
        settle()
        onMain {
            assertEquals(listOf<Any?>(0, 1), page.scoped)
            page.scope.stop()
            page.n.value = 2
        }
        settle()
        onMain {
            assertEquals(listOf<Any?>(0, 1), page.scoped)
            assertEquals(listOf<Any?>(0, 1, 2), page.own)
        }
    }

    @Test
    fun keepAliveKeepsTheHiddenChildAsItsPropsSay() {
        open("pages/test/keep-alive", pageClass { KeepAlivePage(it) })
        val page = onMain { current as KeepAlivePage }
        onMain { counters["plainA"]!!.n.value = 7 }
        settle()
        // A, B, A, B, A: each child is created once where it is kept, each time it shows where it is not
        for (showA in listOf(false, true, false, true)) {
            onMain { page.showA.value = showA }
            settle()
        }
        assertEquals(mapOf("plainA" to 1, "plainB" to 1, "includeA" to 1, "includeB" to 2,
            "excludeA" to 3, "excludeB" to 1, "maxA" to 3, "maxB" to 2), created)
        // the kept child comes back with its state
        assertEquals("plainA7", onMain { body().querySelector(".plainA")!!.getAttribute("value") })
    }

    @Test
    fun teleportMovesItsChildrenUnderItsTargetAndBackWhenDisabled() {
        open("pages/test/teleport", pageClass { TeleportPage(it) })
        val page = onMain { current as TeleportPage }
        val body = onMain { body() }
        val moved = onMain { body.querySelector(".moved")!! }
        val home = onMain { body.querySelector(".home")!! }
        assertSame(body, onMain { moved.parentNode })
        onMain { page.disabled.value = true }
        settle()
        assertSame(home, onMain { moved.parentNode })
        onMain { page.disabled.value = false }
        settle()
        assertSame(body, onMain { moved.parentNode })
    }

    @Test
    fun aComponentsVModelTrimsAndMakesNumbersAsItsModifiersSay() {
        open("pages/test/model", pageClass { ModelPage(it) })
        val page = onMain { current as ModelPage }
        onMain {
            fields["trim"]!!.`$emit`("update:modelValue", "  hello  ")
            fields["number"]!!.`$emit`("update:modelValue", "5")
        }
        settle()
        onMain {
            assertEquals("hello", page.text.value)
            assertEquals(5.0, (page.num.value as Number).toDouble(), 0.0)
        }
    }

    /** A page whose watchers run in its own scope and in an effect scope of its own. */
    class ScopePage(ins: ComponentInternalInstance) : Page(ins) {
        val n = ref(0)
        val scope = effectScope()
        val scoped = ArrayList<Any?>()
        val own = ArrayList<Any?>()
        init {
            scope.run { watchEffect(fun() { scoped.add(n.value) }) }
            watchEffect(fun() { own.add(n.value) })
        }
        override fun `$render`(): Any? = _cE("view", null, _uA(_cE("text", null, "n" + n.value)))
    }

    /** Four KeepAlive blocks (none, include A, exclude A, max 1) around the same switch between A and B. */
    class KeepAlivePage(ins: ComponentInternalInstance) : Page(ins) {
        val showA = ref(true)
        private val blocks = listOf("plain" to Map<String, Any?>(), "include" to _uM<String, Any?>("include" to "A"),
            "exclude" to _uM<String, Any?>("exclude" to "A"), "max" to _uM<String, Any?>("max" to 1))
            .map { (block, props) -> Triple(props, counted(block, "A"), counted(block, "B")) }
        override fun `$render`(): Any? = _cE("view", null, UTSArray<Any?>().also { list ->
            blocks.forEach { (props, a, b) ->
                list.push(createVNode(KeepAlive, props, _uM("default" to withCtx(fun(_: Any?): Any? = createVNode(if (showA.value) a else b)))))
            }
        })
    }

    class Counter(ins: ComponentInternalInstance, private val label: String) : VueComponent(ins) {
        val n = ref(0)
        init {
            created[label] = (created[label] ?: 0) + 1
            counters[label] = this
        }
        override fun `$render`(): Any? = _cE("text", _uM("class" to label), label + n.value)
    }

    /** A text teleported to the body unless disabled, beside a view it stays in when disabled. */
    class TeleportPage(ins: ComponentInternalInstance) : Page(ins) {
        val disabled = ref(false)
        override fun `$render`(): Any? = _cE("view", _uM("class" to "home"), _uA(
            createVNode(Teleport, _uM("to" to "body", "disabled" to disabled.value), _uA(_cE("text", _uM("class" to "moved"), "moved")))
        ))
    }

    /** Two fields bound by v-model, one with .trim, one with .number. */
    class ModelPage(ins: ComponentInternalInstance) : Page(ins) {
        val text = ref<Any?>("")
        val num = ref<Any?>(0)
        override fun `$render`(): Any? = _cE("view", null, _uA(
            createVNode(field("trim"), _uM("modelValue" to text.value, "onUpdate:modelValue" to fun(v: Any?) { text.value = v },
                "modelModifiers" to _uM("trim" to true))),
            createVNode(field("number"), _uM("modelValue" to num.value, "onUpdate:modelValue" to fun(v: Any?) { num.value = v },
                "modelModifiers" to _uM("number" to true)))
        ))
    }

    class Field(ins: ComponentInternalInstance, name: String) : VueComponent(ins) {
        init { fields[name] = this }
        override fun `$render`(): Any? = _cE("text", null, "" + `$props`.get("modelValue"))
    }

    companion object {
        var current: VueComponent? = null
        val created = HashMap<String, Int>()
        val counters = HashMap<String, Counter>()
        val fields = HashMap<String, Field>()
        private val fieldTypes = HashMap<String, CreateVueComponent>()

        fun pageClass(create: (ComponentInternalInstance) -> Page) = CreateVueComponent(Page::class.java, fun(): VueComponentOptions {
            return VueComponentOptions(type = "page", name = "", inheritAttrs = true, props = Map(), propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = Map())
        }, fun(instance: ComponentInternalInstance, _: String?): Page = create(instance).also { current = it })

        fun counted(block: String, name: String) = CreateVueComponent(Counter::class.java, fun(): VueComponentOptions {
            return VueComponentOptions(type = "component", name = name, inheritAttrs = true, props = Map(), propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = Map())
        }, fun(instance: ComponentInternalInstance, _: String?): Counter = Counter(instance, block + name))

        fun field(name: String) = fieldTypes.getOrPut(name) {
            CreateVueComponent(Field::class.java, fun(): VueComponentOptions {
                return VueComponentOptions(type = "component", name = "Field", inheritAttrs = true,
                    props = _nP(_uM("modelValue" to Map<String, Any?>(), "modelModifiers" to Map<String, Any?>())), propsNeedCastKeys = _uA(),
                    emits = _uM<String, Any?>("update:modelValue" to null), components = Map(), styles = Map())
            }, fun(instance: ComponentInternalInstance, _: String?): Field = Field(instance, name))
        }

        /** Pushes the page's route and navigates to it; the page is rendered into its document as it opens. */
        fun open(path: String, component: CreateVueComponent) {
            __uniRoutes.push(UniPageRoute(path, component, UniPageMeta(), Map()))
            current = null
            onMain { navigateTo(NavigateToOptions(url = "/$path")) }
            awaitFrames { current }!!
            settle()
        }

        fun body(): UniElement = current!!.`$`.document.body!!

        fun settle() = repeat(5) { frame(); onMain {} }
    }
}
