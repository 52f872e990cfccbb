package io.dcloud.uniapp.example

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import io.dcloud.uniapp.UniAppActivity
import io.dcloud.uniapp.UniLaunchProxyActivity
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.appframe.activity.UniActivityLifecycle
import io.dcloud.uniapp.appframe.activity.UniPageActivity
import io.dcloud.uniapp.extapi.navigateTo
import io.dcloud.uniapp.framework.OnBackPressOptions
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.UniPageMeta
import io.dcloud.uniapp.framework.UniPageRoute
import io.dcloud.uniapp.framework.__uniRoutes
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.framework.extapi.OnShowOptions
import io.dcloud.uniapp.framework.extapi.OpenDialogPageOptions
import io.dcloud.uniapp.framework.extapi.getEnterOptionsSync
import io.dcloud.uniapp.framework.extapi.openDialogPage
import io.dcloud.uniapp.framework.getAppVm
import io.dcloud.uniapp.framework.getCurrentPages
import io.dcloud.uniapp.framework.onAppHide
import io.dcloud.uniapp.framework.onAppShow
import io.dcloud.uniapp.framework.onBackPress
import io.dcloud.uniapp.framework.onExit
import io.dcloud.uniapp.framework.onLastPageBackPress
import io.dcloud.uniapp.runtime.UniActivityCallback
import io.dcloud.uniapp.runtime.UniActivityParams
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponentOptions
import io.dcloud.uniapp.vue._cE
import io.dcloud.uts.IUTSAndroid
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.LooperMode

/** A page that records its back presses and keeps its place when [keep] says so. */
private open class GenPagesEventsBack(__ins: ComponentInternalInstance, __renderer: String?) : Page(__ins, __renderer) {
    init {
        onBackPress(fun(options: OnBackPressOptions): Boolean {
            backPresses.add(options.from)
            return keep
        }, __ins)
    }
    override fun `$render`(): Any? {
        return _cE("view", _uM("class" to "page"), _uA(_cE("text", null, "Back page")))
    }
    companion object {
        val backPresses = mutableListOf<String>()
        var keep = false
        val styles: Map<String, Map<String, Map<String, Any?>>> by lazy { _uM("page" to _uM("" to _uM("flex" to 1))) }
    }
}

private val GenPagesEventsBackClass = CreateVueComponent(GenPagesEventsBack::class.java, fun(): VueComponentOptions {
    return VueComponentOptions(type = "page", name = "", inheritAttrs = true, props = Map(), propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = GenPagesEventsBack.styles)
}, fun(instance: ComponentInternalInstance, renderer: String?): GenPagesEventsBack {
    return GenPagesEventsBack(instance, renderer)
})

/**
 * App events in the running example app: show and hide, the back key, the OS theme, route-scoped activity
 * callbacks, a link, quit (last: the app is gone after it).
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AppEventsTest {
    companion object {
        private var launcher: ActivityController<LaunchActivity>? = null
        private val events = mutableListOf<String>()
    }

    private val entry get() = launcher!!.get() as UniPageActivity

    /** The IUTSAndroid the library registered: what a plugin calls through UTSAndroid. */
    private val utsAndroid get() = UTSAndroid::class.java.getDeclaredField("impl").apply { isAccessible = true }.get(UTSAndroid) as IUTSAndroid

    @Before
    fun setUp() {
        if (launcher == null) {
            launcher = onMain { Robolectric.buildActivity(LaunchActivity::class.java) }
            launch(launcher!!)
            __uniRoutes.push(UniPageRoute("pages/events/back", GenPagesEventsBackClass, UniPageMeta(), _uM("navigationBarTitleText" to "Back")))
            onMain {
                val app = getAppVm()!!.`$`
                onAppShow(fun(options: OnShowOptions) { events.add("show " + options.path) }, app)
                onAppHide(fun() { events.add("hide") }, app)
                onLastPageBackPress(fun() { events.add("last page back") }, app)
                onExit(fun() { events.add("exit") }, app)
            }
        } else {
            // Robolectric gives each test a new Application, whose onCreate makes the engine a new host with no app:
            // point the engine back at the running app and let the activity lifecycle of this Application reach it
            UniSDKEngine::class.java.getDeclaredField("mHost").apply { isAccessible = true }.set(null, UniAppManager.getCurrentApp())
            UniActivityLifecycle.registerActivityLifecycle(RuntimeEnvironment.getApplication())
            // and the launch activity starts its pages through this test's instrumentation, where the test finds them
            val thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null)
            Activity::class.java.getDeclaredField("mInstrumentation").apply { isAccessible = true }.set(entry, thread.javaClass.getMethod("getInstrumentation").invoke(thread))
        }
        events.clear()
        GenPagesEventsBack.backPresses.clear()
        GenPagesEventsBack.keep = false
    }

    /** Opens [url] from [from]'s page and runs the activity the engine starts until its page is shown; [from] pauses under it. */
    private fun open(from: ActivityController<out Activity>, url: String): ActivityController<Activity> {
        shadowOf(from.get()).clearNextStartedActivities()
        onMain { navigateTo(NavigateToOptions(url = url)) }
        val intent = awaitFrames { shadowOf(from.get()).nextStartedActivity }
        assertNotNull("no page activity was started for $url", intent)
        @Suppress("UNCHECKED_CAST")
        val controller = onMain { Robolectric.buildActivity(Class.forName(intent!!.component!!.className) as Class<Activity>, intent) }
        launch(controller)
        onMain { from.pause() }
        return controller
    }

    /** The back key on [controller]'s activity; when it finishes, it is stopped and destroyed and [under] comes back, as the system does. */
    private fun back(controller: ActivityController<out Activity>, under: ActivityController<out Activity>? = null) {
        onMain { controller.get().onBackPressed() }
        repeat(30) { frame(); onMain {} }
        onMain {
            if (controller.get().isFinishing) {
                controller.pause()
                under?.resume()
                controller.stop().destroy()
            }
        }
        repeat(30) { frame(); onMain {} }
    }

    private fun pageCount() = onMain { getCurrentPages().length.toInt() }

    @Test
    fun activityResultCallbackForARouteFiresOnItsPageOpenedWithAQuery() {
        val results = mutableListOf<String>()
        val callback = object : UniActivityCallback() {
            override fun onActivityResult(params: UniActivityParams, requestCode: Int, resultCode: Int, data: Intent?) {
                results.add("${params.pageRoute} $requestCode")
            }
        }
        utsAndroid.registerActivityCallback(callback, "pages/events/back")
        try {
            val page = open(launcher!!, "/pages/events/back?n=1")
            for ((activity, code) in listOf(page.get() to 1, entry to 2)) {
                onMain {
                    val request = Intent(Intent.ACTION_PICK)
                    activity.startActivityForResult(request, code)
                    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent())
                }
            }
            assertEquals(listOf("pages/events/back 1"), results)
            back(page, launcher)
        } finally {
            utsAndroid.unRegisterActivityCallback(callback)
        }
    }

    @Test
    fun backKeyClosesPageTwoOrTheDialogAndRunsOnLastPageBackPressOnTheEntryPage() {
        // page 2: its onBackPress runs, then it closes and page 1 is left
        val page = open(launcher!!, "/pages/events/back")
        assertEquals(2, pageCount())
        back(page, launcher)
        assertEquals(listOf("backbutton"), GenPagesEventsBack.backPresses)
        assertTrue(page.get().isDestroyed)
        assertEquals(1, pageCount())

        // a page whose onBackPress returns true stays
        GenPagesEventsBack.keep = true
        val kept = open(launcher!!, "/pages/events/back?kept=1")
        back(kept, launcher)
        assertFalse(kept.get().isFinishing)
        assertEquals(2, pageCount())
        GenPagesEventsBack.keep = false
        back(kept, launcher)
        assertEquals(1, pageCount())

        // a dialog page open (shown over the page in its activity): the back key closes the dialog, the page stays
        GenPagesEventsBack.backPresses.clear()
        onMain { openDialogPage(OpenDialogPageOptions(url = "/pages/events/back?dialog=1")) }
        repeat(30) { frame(); onMain {} }
        assertEquals(1, onMain { getCurrentPages()[0].getDialogPages().length.toInt() })
        back(launcher!!)
        assertEquals(listOf("backbutton"), GenPagesEventsBack.backPresses)
        assertEquals(0, onMain { getCurrentPages()[0].getDialogPages().length.toInt() })
        assertEquals(1, pageCount())
        assertFalse(entry.isFinishing)

        // the entry page: the app's onLastPageBackPress
        back(launcher!!)
        assertEquals(listOf("last page back"), events)
        assertFalse(entry.isFinishing)
    }

    @Test
    fun launchActivityStoppedAndStartedRunsOnHideThenOnShowWithTheEnterOptions() {
        onMain { launcher!!.pause().stop() }
        repeat(5) { frame(); onMain {} }
        assertEquals(listOf("hide"), events)
        onMain { launcher!!.restart().resume() }
        repeat(5) { frame(); onMain {} }
        assertEquals(listOf("hide", "show pages/index/index"), events)
        assertEquals("pages/index/index", onMain { getEnterOptionsSync().path })
    }

    @Test
    fun linkThroughTheProxyActivityBringsTheAppToTheFrontWithItsScheme() {
        // the launch activity it starts must be one the app declares
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val uri = Uri.parse("example://open/detail?from=link")
        val proxy = onMain { Robolectric.buildActivity(UniLaunchProxyActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).setup() }
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(UniAppActivity::class.java.name, started?.component?.className)
        assertTrue(onMain { proxy.get().isFinishing })
        onMain { proxy.pause().stop().destroy() }
        repeat(5) { frame(); onMain {} }
        assertEquals(listOf("hide", "show pages/index/index"), events)
        assertEquals(uri.toString(), onMain { getEnterOptionsSync().appScheme })
    }

    @Test
    fun osDarkModeReachesTheThemeListenersAndSetAppThemeIsKept() {
        val osThemes = mutableListOf<Any?>()
        val appThemes = mutableListOf<Any?>()
        val os = utsAndroid.onOsThemeChanged { osThemes.add(it["osTheme"]) }
        val app = utsAndroid.onAppThemeChanged { appThemes.add(it["appTheme"]) }
        try {
            val night = onMain { Configuration(entry.resources.configuration).apply { uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL } }
            onMain { entry.onConfigurationChanged(night) }
            repeat(5) { frame(); onMain {} }
            assertEquals(listOf<Any?>("dark"), osThemes)
            assertEquals("dark", utsAndroid.getOsTheme())

            onMain { utsAndroid.setAppTheme("dark") }
            assertEquals("dark", utsAndroid.getAppTheme())
            assertEquals(listOf<Any?>("dark"), appThemes)
            // a name the app does not know is not kept
            onMain { utsAndroid.setAppTheme("blue") }
            assertEquals("dark", utsAndroid.getAppTheme())
        } finally {
            utsAndroid.offOsThemeChanged(os)
            utsAndroid.offAppThemeChanged(app)
        }
    }

    @Test
    fun quitAppRunsOnExitAndLeavesNoPage() {
        onMain { UTSAndroid.exit() }
        // the activities finish; the app is destroyed after them
        onMain { if (entry.isFinishing) launcher!!.pause().stop().destroy() }
        repeat(10) { frame(); onMain {} }
        assertEquals(listOf("hide", "exit"), events)
        assertEquals(0, pageCount())
    }
}
