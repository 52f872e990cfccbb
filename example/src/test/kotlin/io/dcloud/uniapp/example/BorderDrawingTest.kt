package io.dcloud.uniapp.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.appframe.activity.UniPageActivity
import io.dcloud.uniapp.extapi.navigateTo
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.UniPageMeta
import io.dcloud.uniapp.framework.UniPageRoute
import io.dcloud.uniapp.framework.__uniRoutes
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponentOptions
import io.dcloud.uniapp.vue._cE
import io.dcloud.uts.Map
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/** Borders and shadows as drawn on a page: a percentage radius, a box shadow, a dashed border. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class BorderDrawingTest {
    open class GenBordersPage(__ins: ComponentInternalInstance, __renderer: String?) : Page(__ins, __renderer) {
        override fun `$render`(): Any? = _cE("view", _uM("class" to "page"), _uA(
            _cE("view", _uM("id" to "circle", "class" to "circle")),
            _cE("view", _uM("id" to "plain", "class" to "box")),
            _cE("view", _uM("id" to "shadow", "class" to "box shadow")),
            _cE("view", _uM("id" to "dashed", "class" to "dashed"))
        ))
    }

    private val page = CreateVueComponent(GenBordersPage::class.java, fun(): VueComponentOptions {
        return VueComponentOptions(type = "page", name = "", inheritAttrs = true, props = Map(), propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = _uM(
            "page" to _uM("" to _uM("padding" to "20px", "backgroundColor" to "#ffffff")),
            "circle" to _uM("" to _uM("width" to "100px", "height" to "100px", "borderRadius" to "50%", "backgroundColor" to "#0000ff")),
            "box" to _uM("" to _uM("width" to "100px", "height" to "40px", "marginTop" to "20px", "border" to "1px solid #000000")),
            "shadow" to _uM("" to _uM("boxShadow" to "0px 0px 0px 6px #ff0000")),
            "dashed" to _uM("" to _uM("width" to "200px", "height" to "40px", "marginTop" to "20px", "border" to "2px dashed #ff0000"))
        ))
    }, fun(instance: ComponentInternalInstance, renderer: String?): GenBordersPage = GenBordersPage(instance, renderer))

    /** The borders page, opened from the entry page, and a picture of its window. */
    private fun openBorders(): Pair<UniPageActivity, Bitmap> {
        val entry = startApp()
        __uniRoutes.push(UniPageRoute(path = "pages/borders/borders", component = page, meta = UniPageMeta(), style = _uM()))
        onMain { navigateTo(NavigateToOptions(url = "/pages/borders/borders")) }
        val intent = awaitFrames { shadowOf(entry).nextStartedActivity }!!
        val activity = launch(onMain { Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent) }) as UniPageActivity
        val bitmap = onMain {
            val window = activity.window.decorView
            Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
        }
        return activity to bitmap
    }

    private fun UniPageActivity.element(id: String): UniElement = page!!.document!!.getElementById(id)!!

    /** Where the element's box (its layout rect, in CSS px) lies in the window, in pixels: left, top, right, bottom. */
    private fun UniPageActivity.box(id: String): IntArray = onMain {
        val plain = element("plain")
        val at = IntArray(2).also { plain.getAndroidView<View>()!!.getLocationInWindow(it) }
        val p = plain.getBoundingClientRect()!!
        val r = element(id).getBoundingClientRect()!!
        val x = at[0] + ((r.x.toFloat() - p.x.toFloat()) * 2).toInt()
        val y = at[1] + ((r.y.toFloat() - p.y.toFloat()) * 2).toInt()
        intArrayOf(x, y, x + (r.width.toFloat() * 2).toInt(), y + (r.height.toFloat() * 2).toInt())
    }

    @Test
    fun bordersAndShadowsAreDrawn() {
        val (activity, bitmap) = openBorders()

        // a 50% radius makes the 100px square a circle: its centre is filled, its corners are not
        val circle = activity.box("circle")
        assertEquals(Color.BLUE, bitmap.getPixel((circle[0] + circle[2]) / 2, (circle[1] + circle[3]) / 2))
        assertEquals(Color.WHITE, bitmap.getPixel(circle[0] + 6, circle[1] + 6))

        // a box shadow shows outside the box, and the box with its border stays where a box without shadow is
        val plain = activity.box("plain")
        val shadow = activity.box("shadow")
        assertEquals(plain[0], shadow[0])
        assertEquals(plain[2] - plain[0], shadow[2] - shadow[0])
        val middle = (shadow[1] + shadow[3]) / 2
        assertEquals(Color.BLACK, bitmap.getPixel(shadow[0], middle))
        assertEquals(Color.RED, bitmap.getPixel(shadow[0] - 6, middle))
        assertEquals(Color.WHITE, bitmap.getPixel(shadow[0] + 6, middle))
        assertEquals(Color.WHITE, bitmap.getPixel(plain[0] - 6, (plain[1] + plain[3]) / 2))

        // a dashed border is red in dashes along its top edge, with gaps between them
        val dashed = activity.box("dashed")
        val top = (dashed[0] + 20 until dashed[2] - 20).map { bitmap.getPixel(it, dashed[1] + 1) }
        assertTrue(top.any { it == Color.RED })
        assertTrue(top.any { it == Color.WHITE })
    }
}
