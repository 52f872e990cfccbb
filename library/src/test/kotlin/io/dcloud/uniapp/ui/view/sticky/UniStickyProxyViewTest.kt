/*
 * Checks that UniStickyProxyView.attachContent takes a header out of its list parent and hosts it.
 * Afterwards the proxy is the header's parent and the list is empty. The header's translationY of
 * 120 is back to 0, and the proxy reports children and does not clip them.
 */
package io.dcloud.uniapp.ui.view.sticky

import android.view.ViewGroup
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UniStickyProxyViewTest {

    @Test
    fun attachedContentLeavesItsListParentAtTheOriginAndStaysUnclipped() {
        val context = RuntimeEnvironment.getApplication()
        val list = FrameLayout(context)
        val header = FrameLayout(context)
        header.clipChildren = false
        // The header starts offset, so the later assertion shows that attachContent clears its
        // translation.
        header.translationY = 120f
        list.addView(header)
        val proxy = UniStickyProxyView(context)
        assertFalse(proxy.hasChildren())

        proxy.attachContent(header, ViewGroup.LayoutParams(100, 40))

        assertSame(proxy, header.parent)
        assertEquals(0, list.childCount)
        assertEquals(0f, header.translationY)
        assertTrue(proxy.hasChildren())
        assertFalse(proxy.clipChildren)
    }
}
