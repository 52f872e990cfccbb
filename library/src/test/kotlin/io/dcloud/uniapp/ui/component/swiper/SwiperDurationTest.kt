/*
 * Checks ViewPager2SlowScrollHelper: smoothScrollTo(1) on a freshly laid-out three-page pager must
 * land on page 1. MainPagerAdapter's real index must agree, and no fake drag may be left running.
 * pager() hosts the ViewPager2 at 400 x 300 in a Robolectric activity and idles the main looper,
 * so layout is done before the scroll starts.
 */
package io.dcloud.uniapp.ui.component.swiper

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2
import io.dcloud.uniapp.ui.view.swiper2.MainPagerAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SwiperDurationTest {

    private fun pager(): Pair<ViewPager2, MainPagerAdapter> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val pager = ViewPager2(activity)
        val adapter = MainPagerAdapter()
        // The adapter is bound to the pager and given three plain views at indexes 0 to 2, and
        // only then set as the pager's adapter.
        adapter.bindViewPager(pager)
        repeat(3) { adapter.addPage(View(activity), it) }
        pager.adapter = adapter
        val root = FrameLayout(activity)
        root.addView(pager, ViewGroup.LayoutParams(400, 300))
        activity.setContentView(root)
        shadowOf(Looper.getMainLooper()).idle()
        return pager to adapter
    }

    @Test
    fun animatedMoveEndsOnTheNextPageWithTheDragReleased() {
        val (pager, adapter) = pager()
        val helper = ViewPager2SlowScrollHelper(pager, 500)

        helper.smoothScrollTo(1)
        // 1000 ms of looper time, twice the 500 passed to the helper, lets the move finish before
        // the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(1, pager.currentItem)
        assertEquals(1, adapter.getCurrentRealIndex())
        assertFalse(pager.isFakeDragging)
    }
}
