package io.dcloud.uniapp.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.app.Activity
import android.view.View
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.appframe.activity.UniPageActivity
import io.dcloud.uniapp.runtime.UniElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import java.io.File

/**
 * The start command (README): starts the example app from its Application and launch activity,
 * runs the main thread until the entry page is shown, prints the page's element tree with each
 * element's frame and writes a screenshot of the window; then a tap on the button opens the detail page.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val activity = startApp()
        val body = onMain {
            // with consent agreed the engine loaded the splash ad before routing on to the entry page
            val splash = UniAppManager.getCurrentApp().appConfig.isShowSplashAd()
            assertEquals(BuildConfig.initPrivacyAuthorization == "agree", splash)
            println("Splash ad asked for: $splash")
            printPage(activity).also {
                // laid out at its style size, with no border where no border style is given
                val logo = it.querySelector("image")!!.getBoundingClientRect()!!
                assertEquals(listOf(16f, 64f), listOf(logo.x.toFloat(), logo.width.toFloat()))
            }
        }
        val file = onMain {
            val window = activity.window.decorView
            val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
            window.draw(Canvas(bitmap))
            val file = File("target/start/entry-page.png").absoluteFile
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            file
        }
        println("Screenshot: $file")

        // a tap on the button opens the detail page in the page activity that the engine starts
        onMain { tap(activity, body.querySelector("button")!!.getAndroidView<View>()!!) }
        val detail = launchStarted(activity)
        assertNotNull("the button started no page", detail)
        onMain { printPage(detail!!) }
        assertTrue(onMain { (detail as UniPageActivity).page!!.pageUrl }.startsWith("/pages/detail/detail"))
    }

    private fun printPage(activity: Activity): UniElement {
        val page = (activity as UniPageActivity).page!!
        println("Page ${page.pageUrl}:")
        printTree(page.document!!.body!!, "  ")
        return page.document!!.body!!
    }

    private fun printTree(element: UniElement, indent: String) {
        val r = element.getBoundingClientRect()
        val frame = if (r == null) "" else " (${r.x}, ${r.y}) ${r.width} x ${r.height}"
        val cls = element.classList.joinToString("") { " .$it" }
        println("$indent<${element.tagName.lowercase()}>$cls$frame")
        for (child in element.children) printTree(child, "$indent  ")
    }
}
