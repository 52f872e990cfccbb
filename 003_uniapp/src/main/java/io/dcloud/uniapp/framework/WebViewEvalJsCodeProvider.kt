/*
 * Supplies the code for web view evaluation as a fixed constant string.
 */
package io.dcloud.uniapp.framework

internal object WebViewEvalJsCodeProvider: () -> String {
    override operator fun invoke(): String = ""
}
