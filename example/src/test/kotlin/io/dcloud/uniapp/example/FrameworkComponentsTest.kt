package io.dcloud.uniapp.example

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import io.dcloud.uniapp.runtime.UniFormControl
import io.dcloud.uniapp.runtime.UniRichTextItemClickEvent
import io.dcloud.uniapp.runtime.UniTextElement
import io.dcloud.uniapp.runtime.UniWebViewElement
import io.dcloud.uniapp.runtime.UniWebViewLoadEvent
import io.dcloud.uniapp.ui.component.WebViewComponent
import io.dcloud.uniapp.ui.view.refresh.circlebar.CircleProgressBar
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.appframe.activity.UniPageActivity
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.extapi.navigateTo
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.UniCheckboxElement
import io.dcloud.uniapp.framework.UniCheckboxGroupChangeEvent
import io.dcloud.uniapp.framework.UniFormSubmitEvent
import io.dcloud.uniapp.framework.UniPageMeta
import io.dcloud.uniapp.framework.UniPageRoute
import io.dcloud.uniapp.framework.UniPickerViewChangeEvent
import io.dcloud.uniapp.framework.UniRadioGroupChangeEvent
import io.dcloud.uniapp.framework.UniSliderChangeEvent
import io.dcloud.uniapp.framework.UniSwitchChangeEvent
import io.dcloud.uniapp.framework.__uniRoutes
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.framework.registerExtApiComponent
import io.dcloud.uniapp.framework.__registerWebViewUniConsole
import io.dcloud.uniapp.framework.initExtApiComponents
import io.dcloud.uniapp.framework.getBaseApp
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.UniCustomElement
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.ui.component.IComponentData
import io.dcloud.uniapp.ui.component.ViewComponent
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uniapp.vue.VueComponentOptions
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue.shared._nS
import io.dcloud.uts.Map
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** The framework components, plugin elements and module components, as a page of the running app renders them. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class FrameworkComponentsTest {
    @Before
    fun setUp() {
        if (!UniAppManager.isCurrentAppInitialized) {
            top = startApp()
            // a module's component joins the app as the app's mount joins it (the framework's index loads with the running app)
            registerExtApiComponent("my-ext", MyExtClass)
            onMain { initExtApiComponents(getBaseApp().`$`.appContext.app!!) }
            UniSDKEngine.registerUniComponent("my-tag", MyComponent::class.java, MyElement::class.java)
            __uniRoutes.push(UniPageRoute("pages/framework/test", TestPageClass, UniPageMeta(), _uM<String, Any>("navigationBarTitleText" to "Test")))
        } else {
            restartFrames(top)
        }
    }

    @Test
    fun switchTapTogglesIt() {
        val changes = mutableListOf<Boolean>()
        val body = open { _cE("switch", _uM("onChange" to fun(e: UniSwitchChangeEvent) { changes.add(e.detail.value) })) }
        val track = onMain { body.querySelector(".uni-switch-input")!! }
        tapOn(track)
        tapOn(track)
        assertEquals(listOf(true, false), changes)
    }

    @Test
    fun aPluginElementIsCreatedWithItsClassesAndConnected() {
        val body = open { if (flag) _cE("my-tag", _uM("class" to "mine")) else _cE("view") }
        val el = onMain { body.querySelector(".mine") }
        assertTrue("$el", el is MyElement)
        assertTrue(onMain { (el as MyElement).getComponent() } is MyComponent)
        assertEquals(1, MyElement.connected)
        onMain { TestPage.current!!.flag = false }
        awaitFrames { MyElement.disconnected.takeIf { it > 0 } }
        assertEquals(1, MyElement.disconnected)
    }

    @Test
    fun aModuleComponentRendersInAPage() {
        val body = open { _cE("my-ext") }
        assertEquals("from the module", onMain { (body.querySelector(".my-ext")?.children?.firstOrNull() as UniTextElement?)?.value })
    }

    @Test
    fun formCheckboxTapsGiveBothValuesAndADisabledOneStaysUnchecked() {
        val changes = mutableListOf<List<String>>()
        val body = open {
            _cE("checkbox-group", _uM("onChange" to fun(e: UniCheckboxGroupChangeEvent) { changes.add(e.detail.value.toList()) }), _uA(
                _cE("checkbox", _uM("class" to "form-a", "value" to "a")),
                _cE("checkbox", _uM("class" to "form-b", "value" to "b")),
                _cE("checkbox", _uM("class" to "form-c", "value" to "c", "disabled" to true))))
        }
        val boxes = onMain { listOf("a", "b", "c").map { body.querySelector(".form-$it")!! } }
        boxes.forEach { tapOn(it) }
        assertEquals(listOf(listOf("a"), listOf("a", "b")), changes)
        assertFalse(onMain { (boxes[2] as UniCheckboxElement).getChecked() })
    }

    @Test
    fun formRadioGroupGivesTheOneChoice() {
        val changes = mutableListOf<String>()
        val body = open {
            _cE("radio-group", _uM("onChange" to fun(e: UniRadioGroupChangeEvent) { changes.add(e.detail.value) }), _uA(
                _cE("radio", _uM("class" to "form-a", "value" to "a", "checked" to true)),
                _cE("radio", _uM("class" to "form-b", "value" to "b"))))
        }
        tapOn(onMain { body.querySelector(".form-b")!! })
        assertEquals(listOf("b"), changes)
        // a checked radio shows its tick
        assertEquals(listOf(false, true), onMain { listOf("a", "b").map { body.querySelector(".form-$it")!!.querySelector(".uni-icon") != null } })
    }

    @Test
    fun formSliderDragGivesChangingThenChangeByItsStep() {
        val events = mutableListOf<Pair<String, Number>>()
        val record = fun(e: UniSliderChangeEvent) { events.add(e.type to e.detail.value) }
        val body = open { _cE("slider", _uM("step" to 10, "onChanging" to record, "onChange" to record)) }
        val view = onMain { body.querySelector(".uni-slider-element")!!.getAndroidView<View>()!! }
        onMain { shadowOf(view).clearWasInvalidated() }
        // from the thumb at 0 to 55% of the track (the track leaves half the 28px thumb at each end): 55 by step 10 is 50
        onMain {
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            val half = 14 * view.resources.displayMetrics.density
            val y = at[1] + view.height / 2f
            val x0 = at[0] + half
            val x1 = x0 + (view.width - 2 * half) * 0.55f
            val time = SystemClock.uptimeMillis()
            top.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x0, y, 0))
            for (i in 1..5) top.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 16, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y, 0))
            top.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x1, y, 0))
        }
        repeat(5) { frame(); onMain {} }
        assertTrue("$events", events.size > 1 && events.dropLast(1).all { it.first == "changing" && it.second.toInt() % 10 == 0 })
        assertEquals("change" to 50, events.last().let { it.first to it.second.toInt() })
        // the slider is drawn again at its new value
        assertTrue(onMain { shadowOf(view).wasInvalidated() })
    }

    @Test
    fun formPickerViewColumnShowsItsItemsAndItsValueGivesChange() {
        val changes = mutableListOf<List<Int>>()
        val body = open {
            _cE("picker-view", _uM("style" to _nS("height:200px"), "value" to (value ?: _uA<Number>(0)), "onChange" to fun(e: UniPickerViewChangeEvent) { changes.add(e.detail.value.map { it.toInt() }) }), _uA(
                _cE("picker-view-column", null, _uA("one", "two", "three").map { _cE("view", _uM("class" to "form-item", "style" to _nS("height:34px")), _uA(_cE("text", null, it))) })))
        }
        val items = onMain { body.querySelectorAll(".form-item")!!.map { (it.children[0] as UniTextElement).value to it.getAndroidView<View>()!!.height } }
        assertEquals(listOf("one", "two", "three"), items.map { it.first })
        assertTrue("$items", items.all { it.second > 0 })
        onMain { TestPage.current!!.value = _uA<Number>(2) }
        awaitFrames { changes.takeIf { it.isNotEmpty() } }
        assertEquals(listOf(listOf(2)), changes)
    }

    @Test
    fun formSubmitGivesTheNamedValuesAndResetResetsThem() {
        val submits = mutableListOf<UTSJSONObject>()
        var resets = 0
        val body = open {
            _cE("form", _uM("onSubmit" to fun(e: UniFormSubmitEvent) { submits.add(e.detail.value) }, "onReset" to fun(_: UniEvent) { resets++ }), _uA(
                _cE("checkbox-group", _uM("name" to "fruits"), _uA(_cE("checkbox", _uM("class" to "form-a", "value" to "apple")))),
                _cE("radio-group", _uM("name" to "size"), _uA(_cE("radio", _uM("class" to "form-b", "value" to "big")))),
                _cE("slider", _uM("name" to "level", "value" to 30)),
                _cE("button", _uM("class" to "form-submit", "form-type" to "submit"), "Submit"),
                _cE("button", _uM("class" to "form-reset", "form-type" to "reset"), "Reset")))
        }
        val at = { c: String -> onMain { body.querySelector(".form-$c")!! } }
        tapOn(at("a")); tapOn(at("b")); tapOn(at("submit"))
        tapOn(at("reset")); tapOn(at("submit"))
        assertEquals(1, resets)
        assertEquals(listOf(Triple(listOf("apple"), "big", 30), Triple(listOf<String>(), "", 30)), submits.map { Triple((it["fruits"] as List<*>).toList(), it["size"], (it["level"] as Number?)?.toInt()) })
    }

    @Test
    fun webViewLoadsALocalPageFromTheAppsFolder() {
        val loads = mutableListOf<String>()
        val body = open { _cE("web-view", _uM("class" to "web", "src" to "/static/x.html", "onLoad" to fun(e: UniWebViewLoadEvent) { loads.add(e.detail.src) })) }
        val el = onMain { body.querySelector(".web") as UniWebViewElement }
        val view = onMain { el.getAndroidView<WebView>()!! }
        val web = shadowOf(view)
        val url = "file:///android_asset/apps/__UNI__EXAMPLE/www/static/x.html"
        assertEquals(url, onMain { web.lastLoadedUrl })
        // the page's load as the WebView reports it gives @load
        onMain { web.webViewClient.run { onPageStarted(view, url, null); onPageFinished(view, url) } }
        assertEquals(listOf(url), awaitFrames { loads.toList().takeIf { it.isNotEmpty() } })
        onMain { el.evalJS("document.title") }
        assertEquals("javascript:(function(){document.title;})();", awaitFrames { web.lastLoadedUrl.takeIf { it.startsWith("javascript:") } })
    }

    @Test
    fun webViewConsoleReachesTheApp() {
        // what an app in development registers: the script the web page runs and where its console goes
        val logs = mutableListOf<String>()
        __registerWebViewUniConsole({ "console.bridged=1" }, { logs.add(it) })
        try {
            val body = open { _cE("web-view", _uM("class" to "web", "src" to "/static/x.html")) }
            val view = onMain { body.querySelector(".web")!!.getAndroidView<WebView>()!! }
            val web = shadowOf(view)
            onMain { web.webViewClient.onPageStarted(view, web.lastLoadedUrl, null) }
            assertEquals("javascript:(function(){(function(){window.__UNI_PAGE_ROUTE__='pages/framework/test';})();console.bridged=1;})();",
                awaitFrames { web.lastLoadedUrl.takeIf { it.startsWith("javascript:") } })
            // the page's console message comes back through the WebView's JS interface
            val bridge = web.getJavascriptInterface("__uniapp_x_")
            onMain { bridge.javaClass.getMethod("postServiceMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, """{"args":{"data":{"name":"console","arg":"hello"}}}""") }
            assertEquals(listOf("hello"), awaitFrames { logs.toList().takeIf { it.isNotEmpty() } })
        } finally {
            __registerWebViewUniConsole({ "" }, { })
        }
    }

    @Test
    fun richTextShowsItsHtmlAtItsHeightAndALinkTapGivesItsHref() {
        val hrefs = mutableListOf<String?>()
        val body = open { _cE("rich-text", _uM("class" to "rich", "nodes" to "<p><a href=\"https://example.com/a\">a link</a> and text</p>", "onItemclick" to fun(e: UniRichTextItemClickEvent) { hrefs.add(e.detail.href) })) }
        val view = onMain { body.querySelector(".rich")!!.getAndroidView<TextView>()!! }
        assertEquals("a link and text", onMain { view.text.toString().trim() })
        val textHeight = onMain { view.layout.height }
        assertTrue(textHeight > 0)
        assertEquals(textHeight, awaitFrames { view.height.takeIf { it > 0 } })
        // a tap on the link's second letter
        val (x, y) = onMain { view.totalPaddingLeft + view.layout.getPrimaryHorizontal(1) + 2 to view.totalPaddingTop + view.layout.getLineBaseline(0) - 4f }
        onMain {
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            val time = SystemClock.uptimeMillis()
            top.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0))
            top.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0))
        }
        repeat(5) { frame(); onMain {} }
        assertEquals(listOf<String?>("https://example.com/a"), hrefs)
    }

    @Test
    fun loadingIndicatorShowsItsSpinner() {
        // the component reads animating from the styles, as its color
        val body = open { _cE("loading-indicator", _uM("class" to "spin", "style" to _uM("width" to "30px", "height" to "30px", "animating" to true))) }
        val bar = onMain { body.querySelector(".spin")!!.getAndroidView<View>() }
        assertTrue("$bar", bar is CircleProgressBar)
        assertTrue(onMain { bar!!.isAttachedToWindow && bar.isShown && bar.width > 0 && bar.height > 0 && bar.animation?.hasEnded() == false })
    }

    private fun tapOn(element: UniElement) {
        onMain { tap(top, element.getAndroidView<View>()!!) }
        repeat(5) { frame(); onMain {} }
    }

    /** Shows [content] as the test page's template (the page is opened once, then re-rendered with each content) and returns its body. */
    private fun open(content: TestPage.() -> Any?): UniElement {
        TestPage.content = content
        if (TestPage.current == null) {
            onMain { navigateTo(NavigateToOptions(url = "/pages/framework/test")) }
            val page = launchStarted(top)
            assertNotNull("the page was not started", page)
            top = page!!
        } else {
            val n = TestPage.shown + 1
            onMain { TestPage.current!!.flag = true; TestPage.current!!.n = n }
            awaitFrames { TestPage.shown.takeIf { it == n } }
            repeat(30) { frame(); onMain {} }
        }
        return onMain { (top as UniPageActivity).page!!.document!!.body!! }
    }

    companion object {
        lateinit var top: Activity
    }
}

/** The page the tests open: renders what the test gives it; flag is its state that a test can change. */
open class TestPage(__ins: ComponentInternalInstance, __renderer: String?) : Page(__ins, __renderer) {
    open var flag: Boolean by `$data`
    open var value: Any? by `$data`
    open var n: Number by `$data`
    override fun data(): Map<String, Any?> = _uM("flag" to true, "value" to null, "n" to 0)
    override fun `$render`(): Any? {
        current = this
        shown = n.toInt()
        return _cE("view", _uM("class" to "page"), _uA(_cE("view", _uM("key" to n), _uA(content(this)))))
    }

    companion object {
        var content: TestPage.() -> Any? = { null }
        var current: TestPage? = null
        var shown = 0
        val styles: Map<String, Map<String, Map<String, Any?>>> by lazy { _uM("page" to _uM("" to _uM("flex" to 1, "padding" to "16px"))) }
    }
}

val TestPageClass = CreateVueComponent(TestPage::class.java, fun(): VueComponentOptions {
    return VueComponentOptions(type = "page", name = "", inheritAttrs = true, props = Map(), propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = TestPage.styles)
}, fun(instance: ComponentInternalInstance, renderer: String?): TestPage {
    return TestPage(instance, renderer)
})

/** A plugin's native component and its element, which counts its connected and disconnected callbacks. */
class MyComponent(proxy: PageProxy, componentData: IComponentData) : ViewComponent(proxy, componentData)

class MyElement(data: INodeData, pageNode: PageNode) : UniElementImpl(data, pageNode), UniCustomElement {
    override fun connectedCallback() { connected++ }
    override fun disconnectedCallback() { disconnected++ }
    companion object {
        var connected = 0
        var disconnected = 0
    }
}

/** A module's component: a view with a text. */
open class MyExt(__ins: ComponentInternalInstance) : VueComponent(__ins) {
    override fun `$render`(): Any? = _cE("view", _uM("class" to "my-ext"), _uA(_cE("text", null, "from the module")))
}

val MyExtClass = CreateVueComponent(MyExt::class.java, fun(): VueComponentOptions {
    return VueComponentOptions(type = "component", name = "MyExt", inheritAttrs = true, props = Map(), propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = Map())
}, fun(instance: ComponentInternalInstance, _: String?): MyExt {
    return MyExt(instance)
})
