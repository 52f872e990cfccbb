package io.dcloud.uts

import io.dcloud.uniapp.framework.PageContainerManager
import io.dcloud.uniapp.framework.UniConfig
import io.dcloud.uniapp.vue.shared.CamelizeReplacer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Project jobs that rest on rules of the io.dcloud.uts runtime. */
@RunWith(RobolectricTestRunner::class)
class UTSRuntimeRulesTest {
    /** isTop compares stack entries with `==`: ids made by `++` on a Number must stay Int boxes. */
    @Test
    fun pageContainerTopFollowsRegisterAndUnregister() {
        val manager = PageContainerManager()
        manager.register()
        val second = manager.register()
        assertTrue(manager.isTop(2))
        manager.unregister(second)
        assertTrue(manager.isTop(1))
        assertFalse(manager.isTop(2))
    }

    /** Setting ready runs the queued callbacks once and empties the queue (`length = 0`). */
    @Test
    fun configReadyRunsQueuedCallbacksOnce() {
        val config = UniConfig()
        var runs = 0
        config.onReady { runs++ }
        config.ready = true
        config.ready = true
        assertEquals(1, runs)
        assertEquals(0, config.callbacks.length)
    }

    /** The replacer gets (match, group, offset, string); a global expression replaces every match. */
    @Test
    fun camelizeReplacesEveryDashedLetter() {
        assertEquals("borderTopColor", "border-top-color".replace(UTSRegExp("-(\\w)", "g"), CamelizeReplacer))
    }
}
