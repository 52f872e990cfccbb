package io.dcloud.uniapp.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import io.dcloud.uniapp.appframe.activity.UniPageActivity
import io.dcloud.uniapp.extapi.navigateTo
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.UniPageMeta
import io.dcloud.uniapp.framework.UniPageRoute
import io.dcloud.uniapp.framework.__uniRoutes
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.framework.extapi.NodeInfo
import io.dcloud.uniapp.runtime.IUniNativeElement
import io.dcloud.uniapp.runtime.UniDocument
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponentOptions
import io.dcloud.uniapp.vue._cE
import io.dcloud.uts.Map
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/** Selector queries, clones, buttons and the textarea on a page of their own, opened from the example app's entry page. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ElementsAndNativeComponentsTest {
    @Before
    fun setUp() {
        if (activity == null) {
            val entry = startApp()
            __uniRoutes.push(UniPageRoute("pages/elements/native", GenNativePageClass, UniPageMeta(), Map()))
            onMain { navigateTo(NavigateToOptions(url = "/pages/elements/native")) }
            activity = launchStarted(entry)!!
        } else {
            restartFrames(activity!!)
        }
    }

    @After
    fun settle() {
        repeat(30) { frame(); onMain {} }
    }

    @Test
    fun aQueryWithAMissingNodeGivesNullToItsCallbackAndTheOthersTheirOwnNode() {
        val got = arrayOfNulls<Any>(3)
        var calls = 0
        onMain {
            vm.createSelectorQuery().select("#missing").boundingClientRect { got[0] = it; calls++ }
                .select("#box").boundingClientRect { got[1] = it; calls++ }
                .select("#outer").boundingClientRect { got[2] = it; calls++ }.exec()
        }
        assertEquals(3, awaitFrames { calls.takeIf { it == 3 } })
        assertNull(got[0])
        assertEquals(listOf("box", "outer"), listOf((got[1] as NodeInfo).id, (got[2] as NodeInfo).id))
    }

    @Test
    fun aCloneAppendedToThePageIsShownWithItsOriginalsTagAndStyleAndFoundByItsId() {
        val (orig, clone) = onMain {
            val orig = doc.getElementById("orig")!!
            val clone = (orig as IUniNativeElement).cloneNode()!!
            clone.setAttribute("id", "copy")
            doc.getElementById("outer")!!.parentNode!!.appendChild(clone)
            orig to clone
        }
        val view = awaitFrames { clone.getAndroidView<View>()?.takeIf { it.isAttachedToWindow && it.width > 0 } }!!
        onMain {
            assertSame(clone, doc.getElementById("copy"))
            assertEquals("VIEW", clone.tagName)
            val origView = orig.getAndroidView<View>()!!
            assertEquals(listOf(origView.width, origView.height), listOf(view.width, view.height))
        }
    }

    @Test
    fun aDisabledButtonGivesNoClickAndAnEnabledOneDoes() {
        for (id in listOf("off", "on")) onMain { tap(activity!!, doc.getElementById(id)!!.getAndroidView<View>()!!) }
        awaitFrames { vm.clicked.takeIf { it.isNotEmpty() } }
        repeat(5) { frame(); onMain {} }
        assertEquals(listOf("on"), vm.clicked)
    }

    @Test
    fun aTextareaIsDrawnAndKeepsItsScrollbar() {
        val view = awaitFrames { doc.getElementById("ta")?.getAndroidView<View>()?.takeIf { it.width > 0 } }!!
        onMain {
            view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
            assertTrue(view.isVerticalScrollBarEnabled)
            assertNotNull(view.verticalScrollbarThumbDrawable)
        }
    }

    private val doc: UniDocument get() = (activity as UniPageActivity).page!!.document

    companion object {
        private var activity: Activity? = null
        private lateinit var vm: GenNativePage
    }

    /** The test page: two boxes, a view with an inline style, a disabled and an enabled button, a textarea. */
    open class GenNativePage(__ins: ComponentInternalInstance, __renderer: String?) : Page(__ins, __renderer) {
        init {
            vm = this
        }
        val clicked = mutableListOf<String>()
        override fun `$render`(): Any? {
            return _cE("view", _uM("class" to "page"), _uA(
                _cE("view", _uM("id" to "box", "class" to "box")),
                _cE("view", _uM("id" to "outer", "class" to "box")),
                _cE("view", _uM("id" to "orig", "style" to _uM("width" to "70px", "height" to "30px", "backgroundColor" to "#ff0000"))),
                _cE("button", _uM("id" to "off", "disabled" to true, "onClick" to fun() { clicked.add("off") }), "off"),
                _cE("button", _uM("id" to "on", "onClick" to fun() { clicked.add("on") }), "on"),
                _cE("textarea", _uM("id" to "ta", "class" to "ta", "value" to "1\n2\n3\n4\n5\n6\n7\n8"))
            ))
        }
    }
}

private val styles: Map<String, Map<String, Map<String, Any?>>> = _uM(
    "page" to _uM("" to _uM("flex" to 1, "backgroundColor" to "#ffffff")),
    "box" to _uM("" to _uM("width" to "50px", "height" to "40px")),
    "ta" to _uM("" to _uM("width" to "200px", "height" to "60px"))
)

private val GenNativePageClass = CreateVueComponent(ElementsAndNativeComponentsTest.GenNativePage::class.java, fun(): VueComponentOptions {
    return VueComponentOptions(type = "page", name = "", inheritAttrs = true, props = Map(), propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = styles)
}, fun(instance: ComponentInternalInstance, renderer: String?): ElementsAndNativeComponentsTest.GenNativePage {
    return ElementsAndNativeComponentsTest.GenNativePage(instance, renderer)
})
