/*
 * Drives a small test page through the element API, font loading and snapshots. Each test posts
 * its DOM work to the main thread with onMain and moves the clock with awaitFrames until the
 * engine has applied it. The page is pushed as a route and opened once from the entry page into
 * the companion's activity. Later tests reuse that page and only restart its frames. The page's
 * init stores itself in vm, so tests read its click count and flip its data through that
 * reference.
 */
package io.dcloud.uniapp.example

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import io.dcloud.uniapp.appframe.ViewToTempFilePathOptions
import io.dcloud.uniapp.appframe.activity.UniPageActivity
import io.dcloud.uniapp.extapi.navigateTo
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.UniPageMeta
import io.dcloud.uniapp.framework.UniPageRoute
import io.dcloud.uniapp.framework.__uniRoutes
import io.dcloud.uniapp.framework.extapi.LoadFontFaceOptions
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.framework.extapi.NodeInfo
import io.dcloud.uniapp.framework.extapi.loadFontFace
import io.dcloud.uniapp.runtime.IUniNativeElement
import io.dcloud.uniapp.runtime.UniDocument
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponentOptions
import io.dcloud.uniapp.vue._cC
import io.dcloud.uniapp.vue._cE
import io.dcloud.uts.Map
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/** The element and page API on a page of its own, opened from the example app's entry page. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ElementApiTest {
    @Before
    fun setUp() {
        // The activity is kept in the companion, so the app starts and the page opens only for the
        // first test. The other tests get the same page in whatever state the earlier tests left
        // it.
        if (activity == null) {
            val entry = startApp()
            // The route has to be registered before navigateTo asks for its URL.
            __uniRoutes.push(UniPageRoute("pages/element/element", GenElementPageClass, UniPageMeta(), Map()))
            onMain { navigateTo(NavigateToOptions(url = "/pages/element/element")) }
            // launchStarted picks up the activity the entry page started for this navigation and
            // runs it until its body has children.
            activity = launchStarted(entry)!!
        } else {
            // Later tests only need the engine's frame callbacks set going again.
            restartFrames(activity!!)
        }
    }

    @After
    fun settle() {
        // the page's pending work is done before Robolectric resets the main thread
        repeat(30) { frame(); onMain {} }
    }

    @Test
    fun replaceChildPutsTheNewElementWhereTheOldOneWas() {
        // replaceChild returns the node it took out. The check then waits until the new node's
        // Android view has a parent.
        val (row, old, new) = onMain {
            val row = doc.getElementById("row")!!
            val old = doc.getElementById("b")!!
            val new = doc.createElement("view").apply { style.setProperty("width", "50px"); style.setProperty("height", "40px") }
            assertSame(old, (row as IUniNativeElement).replaceChild(new, old))
            Triple(row, old, new)
        }
        awaitFrames { new.getAndroidView<View>()?.parent }
        onMain {
            // The new element has no id, so the middle entry of a, new, c reads as null.
            assertEquals(listOf("a", null, "c"), row.children.map { it.getAttribute("id") })
            assertNull(old.parentNode)
            assertSame(new.getAndroidView(), row.getAndroidView<ViewGroup>()!!.getChildAt(1))
            assertEquals(3, row.getAndroidView<ViewGroup>()!!.childCount)
            // The new box is at index 1, after box a, which is 50px wide, so its left edge is 50px
            // right of the row's.
            assertEquals(50.0, new.getBoundingClientRect().x.toDouble() - row.getBoundingClientRect().x.toDouble(), 0.01)
        }
    }

    @Test
    fun clickRunsTheClickListener() {
        // The count is read first, so the check holds whatever clicks earlier tests made.
        // awaitFrames gives null until clicks grows, and a null fails the equality.
        val before = vm.clicks
        onMain { (doc.getElementById("c") as IUniNativeElement).click() }
        assertEquals(before + 1, awaitFrames { vm.clicks.takeIf { it > before } })
    }

    @Test
    fun aRemovedDataAttributeLeavesTheDataset() {
        onMain {
            val a = doc.getElementById("a")!!
            // The data- prefix is dropped in dataset, so data-user-id shows up under user-id and
            // goes away with the attribute.
            a.setAttribute("data-user-id", "7")
            assertEquals("7", a.dataset["user-id"])
            a.removeAttribute("data-user-id")
            assertNull(a.dataset["user-id"])
        }
    }

    @Test
    fun aRemovedNodeIsNoLongerFoundById() {
        onMain {
            val row = doc.getElementById("row")!!
            val gone = doc.createElement("view").apply { setAttribute("id", "gone") }
            row.appendChild(gone)
            assertSame(gone, doc.getElementById("gone"))
            row.removeChild(gone)
            assertNull(doc.getElementById("gone"))
        }
    }

    @Test
    fun aCloneHasItsOriginalsTag() {
        // tagName comes back upper-case, so scroll-view reads SCROLL-VIEW.
        onMain { assertEquals("SCROLL-VIEW", (doc.getElementById("sv") as IUniNativeElement).cloneNode()!!.tagName) }
    }

    @Test
    fun scrollOffsetGivesTheScrollPositionAndSizes() {
        onMain { doc.getElementById("sv")!!.scrollTop = 120 }
        // Ten frames run so the scroll is applied before the query measures it.
        repeat(10) { frame(); onMain {} }
        var info: NodeInfo? = null
        onMain { vm.createSelectorQuery().select("#sv").scrollOffset { info = it as NodeInfo }.exec() }
        awaitFrames { info }
        assertEquals(120f, info!!.scrollTop!!.toFloat(), 0.5f)
        assertEquals(0f, info!!.scrollLeft!!.toFloat(), 0.5f)
        // scrollHeight is the 1000px tall child inside the 100px scroll-view, and scrollWidth
        // matches the scroll-view's own width.
        assertEquals(1000f, info!!.scrollHeight!!.toFloat(), 0.5f)
        assertEquals(onMain { doc.getElementById("sv")!!.getBoundingClientRect().width.toFloat() }, info!!.scrollWidth!!.toFloat(), 0.5f)
    }

    @Test
    fun aFontFromTheStaticFolderLoadsAndDrawsItsText() {
        // "not called" marks that neither callback has run yet. Success sets null and fail sets
        // the message, so the wait below ends on either one.
        var error: String? = "not called"
        onMain { loadFontFace(LoadFontFaceOptions(family = "testmono", source = "url('/static/font/mono.ttf')", success = { error = null }, fail = { error = it.errMsg })) }
        // The elvis gives an empty string for the wait to stop at; the result itself is then read
        // from error.
        awaitFrames { error.takeIf { it != "not called" } ?: "" }
        assertNull(error)
        // With fontReady true the v-if branch renders the mono text, whose class sets the family
        // testmono.
        onMain { vm.fontReady = true }
        val mono = awaitFrames { doc.getElementById("mono")?.takeIf { it.getBoundingClientRect().width.toFloat() > 0 } }!!
        // a monospaced "i" is as wide as any other letter; the default font's is narrow
        val plain = onMain { doc.getElementById("plain")!!.getBoundingClientRect().width.toFloat() }
        // Both texts hold the same eight letters, so the mono one must be more than 1.5 times
        // wider than the plain one.
        assertTrue(onMain { mono.getBoundingClientRect().width.toFloat() } > plain * 1.5f)
    }

    @Test
    fun aMissingFontFileFailsAndAGlobalFontLoads() {
        var missing: Number? = null
        var global: String? = "not called"
        onMain {
            // Both loads are global. The missing file is expected to fail with code 200001, and
            // the present file must succeed.
            loadFontFace(LoadFontFaceOptions(global = true, family = "none", source = "url('/static/font/none.ttf')", fail = { missing = it.errCode }))
            loadFontFace(LoadFontFaceOptions(global = true, family = "globalmono", source = "url('/static/font/mono.ttf')", success = { global = null }, fail = { global = it.errMsg }))
        }
        assertEquals(200001, awaitFrames { missing }?.toInt())
        awaitFrames { global.takeIf { it != "not called" } ?: "" }
        assertNull(global)
    }

    @Test
    fun aSnapshotOfAnUnknownIdFailsWithItsMessage() {
        var message: String? = null
        // No view has the id none, so the fail callback is expected to get the message checked
        // below.
        onMain { vm.`$viewToTempFilePath`(ViewToTempFilePathOptions(id = "none", fail = { message = it.errMsg })) }
        assertEquals("View not found", awaitFrames { message })
    }

    /**
     * Reads the document of the page the shared activity shows, which only exists after setUp has
     * opened it.
     */
    private val doc: UniDocument get() = (activity as UniPageActivity).page!!.document

    companion object {
        private var activity: Activity? = null
        /**
         * Set by the page's init each time a GenElementPage is built.
         */
        private lateinit var vm: GenElementPage
    }

    /** The test page: a row of three boxes, a tall scroll-view and two texts, one in the loaded font once it is there. */
    open class GenElementPage(__ins: ComponentInternalInstance, __renderer: String?) : Page(__ins, __renderer) {
        init {
            vm = this
        }
        var clicks = 0
        /**
         * Backed by the component's reactive data, which data() starts at false. Setting it
         * re-renders the page with the mono text.
         */
        open var fontReady: Boolean by `$data`
        override fun data(): Map<String, Any?> = _uM("fontReady" to false)
        override fun `$render`(): Any? {
            return _cE("view", _uM("class" to "page"), _uA(
                _cE("view", _uM("id" to "row", "class" to "row"), _uA(
                    _cE("view", _uM("id" to "a", "class" to "box")),
                    _cE("view", _uM("id" to "b", "class" to "box")),
                    _cE("view", _uM("id" to "c", "class" to "box", "onClick" to fun() { clicks++ }))
                )),
                _cE("scroll-view", _uM("id" to "sv", "class" to "sv"), _uA(_cE("view", _uM("class" to "tall")))),
                _cE("text", _uM("id" to "plain", "class" to "sample"), "iiiiiiii"),
                if (fontReady) _cE("text", _uM("id" to "mono", "class" to "sample mono"), "iiiiiiii") else _cC("v-if", true)
            ))
        }
    }
}

/**
 * Class styles by name, with each class's plain rules under the empty-string key. The 50px boxes
 * in a 40px row are what the replaceChild offset check relies on.
 */
private val styles: Map<String, Map<String, Map<String, Any?>>> = _uM(
    "page" to _uM("" to _uM("flex" to 1, "backgroundColor" to "#ffffff")),
    "row" to _uM("" to _uM("flexDirection" to "row", "height" to "40px")),
    "box" to _uM("" to _uM("width" to "50px", "height" to "40px", "backgroundColor" to "#3366ff")),
    "sv" to _uM("" to _uM("height" to "100px")),
    "tall" to _uM("" to _uM("height" to "1000px")),
    "sample" to _uM("" to _uM("fontSize" to "20px", "alignSelf" to "flex-start")),
    "mono" to _uM("" to _uM("fontFamily" to "testmono"))
)

/**
 * Pairs the page class with its options and a factory; the route pushed in setUp points at this
 * value.
 */
private val GenElementPageClass = CreateVueComponent(ElementApiTest.GenElementPage::class.java, fun(): VueComponentOptions {
    return VueComponentOptions(type = "page", name = "", inheritAttrs = true, props = Map(), propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = styles)
}, fun(instance: ComponentInternalInstance, renderer: String?): ElementApiTest.GenElementPage {
    return ElementApiTest.GenElementPage(instance, renderer)
})
