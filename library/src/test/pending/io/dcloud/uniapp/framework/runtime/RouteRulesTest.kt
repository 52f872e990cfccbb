package io.dcloud.uniapp.framework.runtime

import io.dcloud.uniapp.framework.OnLoadOptions
import io.dcloud.uniapp.framework.UniPageMeta
import io.dcloud.uniapp.framework.UniPageRoute
import io.dcloud.uniapp.framework.__uniRoutes
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroidV2Impl
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouteRulesTest {
    private val routes = listOf("pages/index", "pages/a/detail", "pages/tab")
        .map { UniPageRoute(it, CreateVueComponent(VueComponent::class.java, { error("not mounted here") }, { _, _ -> error("not mounted here") }), UniPageMeta(), Map()) }

    @Before
    fun setUp() {
        // the engine registers the platform bridge before the framework's index loads (UniSDKEngine.init)
        UTSAndroidV2Impl.init()
        routes.forEach { __uniRoutes.push(it) }
        __uniConfig.tabBar = Map<String, Any>(_uA(_uA("list", UTSArray<Any>(Map<String, Any>(_uA(_uA("pagePath", "pages/tab")))))))
        setNavigatorLockUrl()
    }

    @After
    fun tearDown() {
        routes.forEach { __uniRoutes.remove(it) }
        __uniConfig.tabBar = null
        setNavigatorLockUrl()
    }

    @Test
    fun navigateToAPageWithAQueryKeepsTheUrlAndSplitsTheQuery() {
        val res = normalizeRouteOptions(NAVIGATE_TO, "/pages/a/detail?x=1&name=a%20b&flag")
        assertEquals("", res.errMsg)
        assertEquals("/pages/a/detail?x=1&name=a%20b&flag", res.url)
        val parsed = parseUrl(res.url)
        assertEquals("/pages/a/detail", parsed.path)
        val query: OnLoadOptions = parsed.query
        assertEquals("1", query["x"])
        assertEquals("a b", query["name"])
        assertNull(query["flag"])
    }

    @Test
    fun aRelativeUrlIsResolvedAgainstTheCurrentRoute() {
        assertEquals("/pages/b/list", getRealRoute("pages/a/detail", "../b/list"))
        assertEquals("/pages/a/edit", getRealRoute("pages/a/detail", "./edit"))
        assertEquals("/pages/a/edit", getRealRoute("pages/a/detail", "edit"))
        // With no page open, a relative url is taken from the root.
        assertEquals("", normalizeRouteOptions(NAVIGATE_TO, "pages/index").errMsg)
        assertEquals("/pages/a/detail", normalizeRouteOptions(REDIRECT_TO, "pages/a/detail").url)
    }

    @Test
    fun aMissingUrlOrAnUnknownPageFails() {
        assertEquals("Missing required args: url", normalizeRouteOptions(NAVIGATE_TO, "").errMsg)
        assertEquals("page /pages/none?x=1 is not found", normalizeRouteOptions(NAVIGATE_TO, "/pages/none?x=1").errMsg)
    }

    @Test
    fun tabBarPagesOpenOnlyBySwitchTab() {
        assertEquals("can not navigateTo a tabbar page", normalizeRouteOptions(NAVIGATE_TO, "/pages/tab").errMsg)
        assertEquals("can not redirectTo a tabbar page", normalizeRouteOptions(REDIRECT_TO, "/pages/tab").errMsg)
        assertEquals("can not switch to no-tabBar page", normalizeRouteOptions(SWITCH_TAB, "/pages/index").errMsg)
        val res = normalizeRouteOptions(SWITCH_TAB, "pages/tab")
        assertEquals("", res.errMsg)
        assertEquals("/pages/tab", res.url)
    }

    @Test
    fun theSameUrlIsLockedUntilReleasedExceptAtLaunch() {
        assertEquals("", normalizeRouteOptions(NAVIGATE_TO, "/pages/index").errMsg)
        assertEquals("/pages/index locked", normalizeRouteOptions(NAVIGATE_TO, "/pages/index").errMsg)
        assertEquals("", normalizeRouteOptions(APP_LAUNCH, "/pages/index").errMsg)
        assertEquals("", normalizeRouteOptions(NAVIGATE_TO, "/pages/a/detail").errMsg)
    }
}
