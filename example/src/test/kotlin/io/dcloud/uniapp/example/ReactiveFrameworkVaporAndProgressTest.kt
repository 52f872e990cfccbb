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
import io.dcloud.uniapp.runtime.UniTextElement
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.KeepAlive
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uniapp.vue.VueComponentOptions
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue.createVNode
import io.dcloud.uniapp.vue.ref
import io.dcloud.uniapp.vue.vapor.createFor
import io.dcloud.uniapp.vue.vapor.setInsertionState
import io.dcloud.uniapp.vue.withCtx
import io.dcloud.uts.Map
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** A vapor page's v-for, progress's activeend and keep-alive's max as a number, on pages of the running example app. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ReactiveFrameworkVaporAndProgressTest {
    /** Each test method would get a new Application, which starts no more page activities: the jobs run in one method. */
    @Test
    fun aVaporListAProgressActiveendAndKeepAlivesMax() {
        top = startApp()
        anActiveProgressEmitsActiveendWithItsDetailAtTheEnd()
        aVaporPagesListRendersItsItems()
        keepAlivesMaxGivenAsANumberPrunesTheLeastRecentlyUsed()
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
        assertEquals(listOf("a", "b", "c"), onMain { body().querySelector("#list")!!.children.filterIsInstance<UniTextElement>().map { it.value } })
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
    }

    class RenderPage(ins: ComponentInternalInstance, renderer: String?, private val render: () -> Any?) : Page(ins, renderer) {
        override fun `$render`(): Any? = render()
    }

    class Counted(ins: ComponentInternalInstance, name: String) : VueComponent(ins) {
        init { created[name] = (created[name] ?: 0) + 1 }
        override fun `$render`(): Any? = _cE("text", null, "kept")
    }

    companion object {
        lateinit var top: Activity
        var current: Page? = null
        val created = HashMap<String, Int>()

        fun options(type: String, name: String, vapor: Boolean? = null, setup: Function<*>? = null) = VueComponentOptions(type = type, name = name,
            inheritAttrs = true, vapor = vapor, props = Map(), propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = Map(), setup = setup)

        fun page(vapor: Boolean? = null, setup: Function<*>? = null, render: () -> Any?) = CreateVueComponent(Page::class.java,
            fun() = options("page", "", vapor, setup), fun(ins: ComponentInternalInstance, renderer: String?): Page = RenderPage(ins, renderer, render).also { current = it })

        /** Pushes the page's route, navigates to it and starts its activity, which shows it. */
        fun open(path: String, component: CreateVueComponent) {
            __uniRoutes.push(UniPageRoute(path, component, UniPageMeta(), Map()))
            current = null
            onMain { navigateTo(NavigateToOptions(url = "/$path")) }
            top = launchStarted(top)!!
        }

        fun body() = current!!.`$`.document.body!!

        fun settle() = repeat(5) { frame(); onMain {} }
    }
}
