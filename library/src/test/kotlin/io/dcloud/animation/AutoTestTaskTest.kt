/*
 * Checks that AppTimeTrace.recordTimeMethod returns 0 while method recording is off. Once
 * AutoTestTask().start() switches recording on, it returns at least 4 for a 5 ms sleep; tearDown
 * turns recording off again.
 */
package io.dcloud.animation

import io.dcloud.uniapp.util.AppTimeTrace
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AutoTestTaskTest {

    @After
    fun tearDown() {
        AppTimeTrace.isRecordMethod = false
    }

    @Test
    fun autoTestRunTimesTheRecordedMethods() {
        assertEquals(0.0, AppTimeTrace.recordTimeMethod { Thread.sleep(5) }, 0.0)
        AutoTestTask().start()
        assertTrue(AppTimeTrace.recordTimeMethod { Thread.sleep(5) } >= 4.0)
    }
}
