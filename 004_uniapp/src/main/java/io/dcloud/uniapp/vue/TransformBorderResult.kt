/*
 * Removes and returns the first string in the shared split array that the given regex matches, or
 * returns null when none matches.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts.compareTo

open class TransformBorderResult: (UTSRegExp) -> String? {
    open lateinit var splitResult: UTSArray<String>
    constructor(splitResult: UTSArray<String>) {
        this.splitResult = splitResult
    }
    override fun invoke(item: UTSRegExp): String? {
        val index = this.splitResult.findIndex(fun(s): Boolean {
            return item.test(s);
        }
        )
        return if (if (index < 0) {
            true;
        } else {
            false;
        }
        ) {
            null;
        } else {
            // splice shortens the shared array, so a later call with another pattern cannot claim
            // the same token again.
            this.splitResult.splice(index, 1)[0]
        }
    }
}
