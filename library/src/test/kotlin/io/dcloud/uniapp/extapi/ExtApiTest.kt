/*
 * Defines setTabBarBadge through defineAsyncApi in each test. The tests check the order in which
 * interceptors, argument protocols and the success, fail and complete callbacks take part, and how
 * defineOnApi callbacks receive arguments from invokeOnCallback. The callbacks append "<kind>
 * <errMsg>" to log, so one list shows both order and messages. clearExtApi runs after every test
 * because the interceptors and on-callbacks live in shared state.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniapp.AsyncApiResult
import io.dcloud.uniapp.UniError
import io.dcloud.uniapp.framework.extapi.SetTabBarBadgeOptions
import io.dcloud.uniapp.framework.extapi.SetTabBarFailImpl
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class ExtApiTest {
    private val log = ArrayList<String>()

    private fun options(text: String) = SetTabBarBadgeOptions(
        index = 0,
        text = text,
        success = { res -> log.add("success ${res.errMsg}") },
        fail = { err -> log.add("fail ${err.errMsg}") },
        complete = { res: AsyncApiResult -> log.add("complete ${res.errMsg}") }
    )

    private fun badgeApi(body: (SetTabBarBadgeOptions, ApiExecutor) -> Unit, protocols: UTSArray<ApiProtocol>? = null) =
        defineAsyncApi<(SetTabBarBadgeOptions) -> UTSPromise<AsyncApiSuccessResult>>("setTabBarBadge", body, protocols)

    @After
    fun clear() {
        clearExtApi()
    }

    @Test
    fun interceptorsSeeTheOptionsFirstAndTheResultBeforeTheCallbacks() {
        // The invoke hook rewrites the options before the body runs, so the body sees "9" although
        // the caller passed "1". The success hook gets the result ahead of success and complete;
        // its errMsg is the API name plus ":ok".
        extApiInterceptors["setTabBarBadge"] = UTSArray(Interceptor(
            invoke = { (it as SetTabBarBadgeOptions).text = "9" },
            success = { log.add("interceptor ${(it as AsyncApiSuccessResult).errMsg}") }
        ))
        var seen: String? = null
        badgeApi({ options, res ->
            seen = options.text
            res.resolve(null)
        })(options("1"))
        assertEquals("9", seen)
        assertEquals(listOf("interceptor setTabBarBadge:ok", "success setTabBarBadge:ok", "complete setTabBarBadge:ok"), log)
    }

    @Test
    fun rejectReachesFailAndCompleteOnceWithTheApiAsSubject() {
        var error: UniError? = null
        extApiInterceptors["setTabBarBadge"] = UTSArray(Interceptor(fail = { error = it as UniError }))
        // The body rejects and then resolves. fail and complete are logged once and success never
        // is, so the later resolve has no effect. The error's subject is "uni-" followed by the
        // API name.
        badgeApi({ _, res ->
            res.reject(SetTabBarFailImpl("tabBar is not exist"))
            res.resolve(null)
        })(options("1"))
        assertEquals(listOf("fail tabBar is not exist", "complete tabBar is not exist"), log)
        assertEquals("uni-setTabBarBadge", error!!.errSubject)
    }

    @Test
    fun aFailedProtocolRejectsWithoutRunningTheBody() {
        var ran = false
        // A protocol returns a UniError to fail the call or null to let it through. Empty text
        // fails it, so the body is skipped, and fail and complete carry the protocol's message.
        val protocol = ApiProtocol(fun(options: SetTabBarBadgeOptions): UniError? {
            return if (options.text.isEmpty()) SetTabBarFailImpl("Missing required args: \"text\"") else null
        })
        val api = badgeApi({ _, res -> ran = true; res.resolve(null) }, UTSArray(protocol))
        api(options(""))
        assertFalse(ran)
        assertEquals(listOf("fail Missing required args: \"text\"", "complete Missing required args: \"text\""), log)
    }

    @Test
    fun onApiCallbacksGetTheArgumentsUntilTheApiIsCleared() {
        var tapped: Any? = null
        val onTap = defineOnApi("onTabBarMidButtonTap") {}
        onTap(fun(arg: Any?) { tapped = arg })
        // invokeOnCallback spreads the array as the callback's arguments, so 7 reaches it
        // unchanged; after clearExtApi the same call reaches no callback.
        invokeOnCallback("onTabBarMidButtonTap", UTSArray(7))
        assertSame(7, tapped)
        clearExtApi()
        tapped = null
        invokeOnCallback("onTabBarMidButtonTap", UTSArray(8))
        assertNull(tapped)
    }
}
