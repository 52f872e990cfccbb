package io.dcloud.uniapp.runtime

import io.dcloud.uts.UTSObject

/**
 * Detail payload of a textarea focus event: the keyboard height and the current text.
 */
class UniTextareaFocusEventDetail(
    /**
     * The height of the keyboard
     */
    var height: Number,
    /**
     * The value of the textarea
     */
    var value: String
) : UTSObject()
