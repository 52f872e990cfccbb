package io.dcloud.uniapp.example

import android.app.Activity
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import io.dcloud.uniapp.appframe.ui.RenderContainer
import io.dcloud.uniapp.runtime.UniAnimationFrameProvider
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.appframe.activity.UniPageActivity
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

// How the tests run the example app. The engine runs its own Looper.loop() inside a main-thread message,
// as the app does on a device, so the tests run in LooperMode INSTRUMENTATION_TEST (the main looper on its
// own thread), post their checks to it and move the clock on frame by frame.

/** Starts the app from its launch activity and runs the main thread until the entry page is shown. */
fun startApp(): Activity {
    // the frame-rate control asks for every next frame: frames come as the clock goes on, not at once
    ShadowChoreographer.setPaused(true)
    return launch(onMain { Robolectric.buildActivity(LaunchActivity::class.java) })
}

/** Starts the activity and runs the main thread until its page is shown. */
fun launch(controller: ActivityController<out Activity>): Activity {
    // setup() of the launch activity does not come back: the engine's message loop runs inside it and serves the posts below
    Handler(Looper.getMainLooper()).post { controller.setup() }
    val activity = controller.get() as UniPageActivity
    // the DOM work, the page's show timer and the frames run on the main looper
    awaitFrames { activity.page?.document?.body?.children?.takeIf { it.isNotEmpty() } }
    repeat(30) { frame(); onMain {} }
    assertNotNull("the page was not shown", onMain { activity.page?.document?.body })
    return activity
}

/** Runs the activity that [from] (an activity or the Application) starts, awaited frame by frame, until its page is shown; null when none is started. */
fun launchStarted(from: ContextWrapper): Activity? {
    val intent = awaitFrames { shadowOf(from).nextStartedActivity } ?: return null
    return launch(onMain { Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent) })
}

/**
 * Between test methods Robolectric empties the main thread's choreographer, which drops the frames the engine asked
 * for: the page's frame-rate control starts again (as when its window is shown again), the frame provider asks again.
 */
fun restartFrames(activity: Activity) {
    ShadowChoreographer.setPaused(true)
    onMain {
        renderContainer(activity.window.decorView)!!.apply { dispatchWindowVisibilityChanged(View.GONE); dispatchWindowVisibilityChanged(View.VISIBLE) }
        UniAnimationFrameProvider::class.java.getDeclaredField("hasPostFrameCallback").apply { isAccessible = true }.set(UniAnimationFrameProvider.instance, false)
        UniAnimationFrameProvider.instance.triggerRender()
    }
}

private fun renderContainer(view: View): RenderContainer? =
    view as? RenderContainer ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { renderContainer(g.getChildAt(it)) } }

fun frame() = ShadowSystemClock.advanceBy(Duration.ofMillis(16))

/** Moves the clock on frame by frame, up to 300 frames, until [check] (run on the main thread) gives a value. */
fun <T : Any> awaitFrames(check: () -> T?): T? {
    repeat(300) {
        onMain(check)?.let { return it }
        frame()
    }
    return null
}

/** Runs [block] on the main thread after the messages due now (asynchronous, so a pending traversal's barrier lets it by). */
fun <T> onMain(block: () -> T): T {
    val task = FutureTask(block)
    Handler.createAsync(Looper.getMainLooper()).post(task)
    return task.get(60, TimeUnit.SECONDS)
}

/** A finger's tap at the middle of the view, as the window gets it. */
fun tap(activity: Activity, view: View) {
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val x = at[0] + view.width / 2f
    val y = at[1] + view.height / 2f
    val time = SystemClock.uptimeMillis()
    activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
    activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
}

/** A finger's drag from the middle of the element by (dx, dy) px over [steps] frames, held still (unless not [hold]) before it lets go ([beforeLift] runs then), then settled. */
fun drag(activity: Activity, element: UniElement, dx: Float, dy: Float, steps: Int = 40, hold: Boolean = true, beforeLift: () -> Unit = {}) {
    val (x, y) = onMain {
        val view = element.getAndroidView<View>()!!
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        listOf(at[0] + view.width / 2f, at[1] + view.height / 2f)
    }
    val down = SystemClock.uptimeMillis()
    fun send(action: Int, ex: Float, ey: Float) = onMain { activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, ex, ey, 0)) }
    send(MotionEvent.ACTION_DOWN, x, y)
    for (i in 1..steps) {
        frame()
        send(MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps)
    }
    if (hold) repeat(8) { frame(); send(MotionEvent.ACTION_MOVE, x + dx, y + dy) }
    beforeLift()
    send(MotionEvent.ACTION_UP, x + dx, y + dy)
    repeat(90) { frame(); onMain {} }
}
