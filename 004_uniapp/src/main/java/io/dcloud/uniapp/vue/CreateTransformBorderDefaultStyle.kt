/*
 * Picks a border-style value: a given string is trimmed, while null falls back to "none" for the
 * "uvue" options type and "solid" for any other type.
 */
package io.dcloud.uniapp.vue

open class CreateTransformBorderDefaultStyle: (String?) -> String {
    open lateinit var options: NormalizeOptions
    constructor(options: NormalizeOptions) {
        this.options = options
    }
    override fun invoke(v: String?): String {
        if (v != null) {
            return v.trim()
        }
        if (this.options.type == "uvue") {
            return "none"
        }
        return "solid"
    }
}
