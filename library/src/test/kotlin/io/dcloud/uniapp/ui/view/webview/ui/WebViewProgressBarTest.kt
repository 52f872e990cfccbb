/*
 * Drives WebViewProgressBar on Robolectric's paused main looper. After start, even 60 s of looper
 * time leaves progress at 95 rather than 100. finish then brings progress and alpha to 0 within 2
 * s, and a new start sets alpha back to 1 at once, without idling.
 */
package io.dcloud.uniapp.ui.view.webview.ui

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebViewProgressBarTest {

    @Test
    fun loadingStopsShortOfFullUntilFinishWhichFadesTheBarOut() {
        val bar = WebViewProgressBar(RuntimeEnvironment.getApplication())
        val looper = shadowOf(Looper.getMainLooper())
        bar.start()
        looper.idleFor(Duration.ofSeconds(60))
        assertEquals(95, bar.progress)

        bar.finish()
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(0, bar.progress)
        assertEquals(0f, bar.alpha)

        bar.start()
        assertEquals(1f, bar.alpha)
    }
}
