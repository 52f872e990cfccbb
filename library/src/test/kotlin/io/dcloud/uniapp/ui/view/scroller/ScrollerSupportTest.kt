/*
 * Feeds ScrollerSupport.onScrollChanged a series of vertical offsets, for 1000px of content in a
 * 400px viewport, and checks which listener callbacks fire and in what order. The test listener
 * appends one label per callback: "lower <direction>" from onScrollAction, "upper <direction>"
 * from onScrollEnd and "scrollend" from onScrollStart. The last label appears only after the
 * paused main looper is advanced.
 */
package io.dcloud.uniapp.ui.view.scroller

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScrollerSupportTest {
    private val log = ArrayList<String>()

    private fun support(): ScrollerSupport {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = FrameLayout(activity)
        activity.setContentView(view)
        val support = ScrollerSupport(view, true)
        support.listeners.add(object : ScrollController.ScrollListener {
            override fun onScrollChanged(view: ViewGroup, x: Int, y: Int, oldX: Int, oldY: Int) {}
            override fun onScrollStart(view: ViewGroup, x: Int, y: Int) { log.add("scrollend") }
            override fun onScrollEnd(view: ViewGroup, x: Int, y: Int, direction: String) { log.add("upper $direction") }
            override fun onScrollAction(view: ViewGroup, x: Int, y: Int, direction: String) { log.add("lower $direction") }
        })
        return support
    }

    @Test
    fun lowerAndUpperFireOncePerEntryAndScrollEndAfterTheLastChange() {
        val support = support()
        // content 1000, viewport 400: the lower threshold starts at 600 - 50 = 550.
        support.onScrollChanged(0, 300, 0, 0, 1000, 400)
        support.onScrollChanged(0, 560, 0, 300, 1000, 400)
        // 300 falls short of the 550 threshold, 560 enters the lower zone and fires once, and 600,
        // still inside the zone, fires nothing more.
        support.onScrollChanged(0, 600, 0, 560, 1000, 400)
        assertEquals(listOf("lower bottom"), log)
        support.onScrollChanged(0, 40, 0, 600, 1000, 400)
        // Jumping to 40 reaches the top zone and logs "upper top". Coming back to 580 re-enters
        // the lower zone, which fires again because it was left in between.
        support.onScrollChanged(0, 580, 0, 40, 1000, 400)
        assertEquals(listOf("lower bottom", "upper top", "lower bottom"), log)
        // Only after 150 ms without a new offset does the delayed callback log "scrollend", once
        // for the whole series.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        assertEquals(listOf("lower bottom", "upper top", "lower bottom", "scrollend"), log)
    }
}
