/*
 * Checks the rules that normalizeRouteOptions applies to a target url for each route API. It also
 * checks how getRealRoute resolves relative paths and how parseUrl splits a query. setUp adds
 * three test pages to the shared __uniRoutes table, makes pages/tab the only tab bar page and
 * clears the navigator lock. tearDown undoes all three, so no test sees state left by another. A
 * call succeeded when its errMsg is empty, and the returned url is checked as well.
 */
package io.dcloud.uniapp.framework.runtime

import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.example.startApp
import io.dcloud.uniapp.framework.OnLoadOptions
import io.dcloud.uniapp.framework.UniPageMeta
import io.dcloud.uniapp.framework.UniPageRoute
import io.dcloud.uniapp.framework.__uniRoutes
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** The route rules of navigateTo, redirectTo and switchTab, in the running example app (the framework's index reads it when it loads). */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class RouteRulesTest {
    /**
     * Each route's component factories throw when called, because these tests only look routes up
     * by path and never create a page.
     */
    private val routes = listOf("pages/index", "pages/a/detail", "pages/tab")
        .map { UniPageRoute(it, CreateVueComponent(VueComponent::class.java, { error("not mounted here") }, { _, _ -> error("not mounted here") }), UniPageMeta(), Map()) }

    @Before
    fun setUp() {
        // startApp runs only while no app is initialized, so setUp before later tests does not
        // start a second app.
        if (!UniAppManager.isCurrentAppInitialized) startApp()
        routes.forEach { __uniRoutes.push(it) }
        // The Map is built from key/value pairs: a "list" array holds one item whose pagePath is
        // pages/tab, so pages/tab is the only tab bar page.
        __uniConfig.tabBar = Map<String, Any>(_uA(_uA("list", UTSArray<Any>(Map<String, Any>(_uA(_uA("pagePath", "pages/tab")))))))
        // No url is passed, which leaves nothing locked; the lock test relies on its first
        // navigateTo succeeding.
        setNavigatorLockUrl()
    }

    @After
    fun tearDown() {
        // Removes the same three route objects that setUp pushed, so the shared table is left as
        // the app had it.
        routes.forEach { __uniRoutes.remove(it) }
        __uniConfig.tabBar = null
        setNavigatorLockUrl()
    }

    @Test
    fun navigateToAPageWithAQueryKeepsTheUrlAndSplitsTheQuery() {
        val res = normalizeRouteOptions(NAVIGATE_TO, "/pages/a/detail?x=1&name=a%20b&flag")
        assertEquals("", res.errMsg)
        assertEquals("/pages/a/detail?x=1&name=a%20b&flag", res.url)
        // The url comes back with its query untouched, and parseUrl then splits it: x=1 gives "1",
        // name=a%20b is percent-decoded to "a b", and flag has no "=" so it gets no entry at all.
        val parsed = parseUrl(res.url)
        assertEquals("/pages/a/detail", parsed.path)
        val query: OnLoadOptions = parsed.query
        assertEquals("1", query["x"])
        assertEquals("a b", query["name"])
        assertNull(query["flag"])
    }

    @Test
    fun aRelativeUrlIsResolvedAgainstTheCurrentRoute() {
        // From pages/a/detail the base is the folder pages/a. "../b/list" climbs to pages and
        // gives /pages/b/list, while "./edit" and a bare "edit" both stay in pages/a; each result
        // here gains a leading slash.
        assertEquals("/pages/b/list", getRealRoute("pages/a/detail", "../b/list"))
        assertEquals("/pages/a/edit", getRealRoute("pages/a/detail", "./edit"))
        assertEquals("/pages/a/edit", getRealRoute("pages/a/detail", "edit"))
        // a relative url is taken from the open page (pages/index/index or pages/detail/detail)
        assertEquals("/pages/detail/detail", normalizeRouteOptions(REDIRECT_TO, "../detail/detail").url)
    }

    @Test
    fun aMissingUrlOrAnUnknownPageFails() {
        assertEquals("Missing required args: url", normalizeRouteOptions(NAVIGATE_TO, "").errMsg)
        assertEquals("page /pages/none?x=1 is not found", normalizeRouteOptions(NAVIGATE_TO, "/pages/none?x=1").errMsg)
    }

    @Test
    fun tabBarPagesOpenOnlyBySwitchTab() {
        // Tab pages open only through switchTab, and switchTab opens only tab pages; a url that
        // passes comes back unchanged.
        assertEquals("can not navigateTo a tabbar page", normalizeRouteOptions(NAVIGATE_TO, "/pages/tab").errMsg)
        assertEquals("can not redirectTo a tabbar page", normalizeRouteOptions(REDIRECT_TO, "/pages/tab").errMsg)
        assertEquals("can not switch to no-tabBar page", normalizeRouteOptions(SWITCH_TAB, "/pages/index").errMsg)
        val res = normalizeRouteOptions(SWITCH_TAB, "/pages/tab")
        assertEquals("", res.errMsg)
        assertEquals("/pages/tab", res.url)
    }

    @Test
    fun theSameUrlIsLockedUntilReleasedExceptAtLaunch() {
        // The first navigateTo locks /pages/index, so the identical call fails with "<url>
        // locked". APP_LAUNCH passes despite the lock, and a different url is not blocked.
        assertEquals("", normalizeRouteOptions(NAVIGATE_TO, "/pages/index").errMsg)
        assertEquals("/pages/index locked", normalizeRouteOptions(NAVIGATE_TO, "/pages/index").errMsg)
        assertEquals("", normalizeRouteOptions(APP_LAUNCH, "/pages/index").errMsg)
        assertEquals("", normalizeRouteOptions(NAVIGATE_TO, "/pages/a/detail").errMsg)
    }
}
