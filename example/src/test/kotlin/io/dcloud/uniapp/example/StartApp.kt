package io.dcloud.uniapp.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import io.dcloud.uniapp.appframe.activity.UniPageActivity
import io.dcloud.uniapp.runtime.UniElement
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command (README): starts the example app from its Application and launch activity,
 * runs the main thread until the entry page is shown, prints the page's element tree with each
 * element's frame and writes a screenshot of the window.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get() as UniPageActivity
        // the DOM work, the page's show timer and the frames run on the main looper
        var frames = 0
        while (frames < 300 && activity.page?.document?.body?.children?.isEmpty() != false) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(2)
            frames++
        }
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        val body = activity.page?.document?.body
        assertNotNull("the entry page was not shown", body)
        println("Entry page ${activity.page!!.pageUrl}:")
        printTree(body!!, "  ")

        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val file = File("target/start/entry-page.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }

    private fun printTree(element: UniElement, indent: String) {
        val r = element.getBoundingClientRect()
        val frame = if (r == null) "" else " (${r.x}, ${r.y}) ${r.width} x ${r.height}"
        val cls = element.getAttribute("class")?.let { " .$it" } ?: ""
        println("$indent<${element.tagName.lowercase()}>$cls$frame")
        for (child in element.children) printTree(child, "$indent  ")
    }
}
