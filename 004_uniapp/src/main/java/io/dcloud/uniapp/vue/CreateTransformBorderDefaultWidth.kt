/*
 * Picks a border-width value: a given string is trimmed, while null falls back to "medium" for the
 * "uvue" options type and "0" for any other type.
 */
package io.dcloud.uniapp.vue

open class CreateTransformBorderDefaultWidth: (String?) -> String {
    open lateinit var options: NormalizeOptions
    constructor(options: NormalizeOptions) {
        this.options = options
    }
    override fun invoke(v: String?): String {
        if (v != null) {
            return v.trim()
        }
        if (this.options.type == "uvue") {
            return "medium"
        }
        return "0"
    }
}
