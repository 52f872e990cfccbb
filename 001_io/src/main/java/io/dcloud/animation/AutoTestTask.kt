package io.dcloud.animation

import io.dcloud.uniapp.util.AppTimeTrace

/**
 * Started by the engine host when the app is launched for an automated test run (the string
 * extra autoTest = "true"). It turns on AppTimeTrace's per-method timing, so each page's ready
 * log also carries the created node count and the updateAttr/updateStyle counts and times the
 * test run reads.
 */
internal class AutoTestTask {
    fun start() {
        AppTimeTrace.isRecordMethod = true
    }
}
