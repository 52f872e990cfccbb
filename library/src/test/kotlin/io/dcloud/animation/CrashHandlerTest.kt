/*
 * Checks that CrashHandler.reportCrash writes the throwable as one log file under uni-crash/java
 * in the external cache dir. The file name is crash_, digits, a four-digit year and five two-digit
 * fields joined by hyphens, then .log, and the text holds the exception class and message.
 */
package io.dcloud.animation

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashHandlerTest {

    @Test
    fun crashIsKeptAsLogForTheNextStart() {
        val context = RuntimeEnvironment.getApplication()
        CrashHandler.reportCrash(context, IllegalStateException("boom in handler"))
        val logs = File(context.externalCacheDir, "uni-crash/java").listFiles()!!
        assertEquals(1, logs.size)
        assertTrue(logs[0].name, logs[0].name.matches(Regex("crash_\\d+_\\d{4}(-\\d\\d){5}\\.log")))
        assertTrue(logs[0].readText().contains("IllegalStateException: boom in handler"))
    }
}
