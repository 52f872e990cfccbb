package io.dcloud.uniapp.runtime

import io.dcloud.uts.UTSObject

/**
 * Detail payload of a textarea blur event: the final text and the cursor position.
 */
class UniTextareaBlurEventDetail(
    /**
     * The value of the textarea
     */
    var value: String,
    /**
     * The position of the cursor
     */
    var cursor: Number
) : UTSObject()
