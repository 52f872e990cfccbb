package io.dcloud.uniapp.example

import io.dcloud.uniapp.example.ReactiveFrameworkRulesTest.Companion.current
import io.dcloud.uniapp.example.ReactiveFrameworkRulesTest.Companion.open
import io.dcloud.uniapp.example.ReactiveFrameworkRulesTest.Companion.settle
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.runtime.UniTextElement
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.Teleport
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue.createVNode
import io.dcloud.uniapp.vue.ref
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** A Teleport whose target is missing, its 'disabled' toggled on, off and on again, on a page of the running example app. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TeleportToggleTest {
    @Test
    fun aTeleportWithoutTargetToggledTwiceHoldsItsChildrenOnce() {
        ReactiveFrameworkRulesTest.top = startApp()
        val body = open("pages/rules/teleport-toggle", TogglePage::class.java) { i, r -> TogglePage(i, r) }
        val page = onMain { current as TogglePage }
        for (value in listOf(true, false, true)) {
            onMain { page.disabled.value = value }
            settle()
        }
        val texts = onMain { body.querySelector(".home")!!.children.filterIsInstance<UniTextElement>().map { it.value } }
        assertEquals(listOf("before", "lost1", "lost2", "after"), texts)
    }

    class TogglePage(ins: ComponentInternalInstance, renderer: String?) : Page(ins, renderer) {
        val disabled = ref(false)
        override fun `$render`(): Any? = _cE("view", _uM("class" to "home"), _uA(
            _cE("text", null, "before"),
            createVNode(Teleport, _uM("to" to "#tp-none", "disabled" to disabled.value), _uA(_cE("text", null, "lost1"), _cE("text", null, "lost2"))),
            _cE("text", null, "after")
        ))
    }
}
