/*
 * Runs a watcher's cleanup callback through the error handler. It then clears the shared cleanup
 * slot and the effect's onStop hook, so the cleanup cannot run again.
 */
package io.dcloud.uniapp.vue

import kotlin.jvm.internal.Ref

internal class CleanupRunner(
    private val fn: () -> Unit,
    private val instance: ComponentInternalInstance?,
    private val cleanup: Ref.ObjectRef<(() -> Unit)?>,
    private val effect: Ref.ObjectRef<ReactiveEffect<Any>?>
) : () -> Unit {
    override fun invoke() {
        callWithErrorHandling(fn, instance, ERROR_CODES_WATCH_CLEANUP)
        // never leave the cleanup around
        cleanup.element = null
        effect.element!!.onStop = null
    }
}
