package io.dcloud.uniapp.runtime

import io.dcloud.uts.UTSObject

/**
 * Represents the details of a content height change event in a web view.
 *
 * @property height The new height of the web view content.
 */
class UniWebViewContentHeightChangeEventDetail(
    /**
     * web height
     */
    var height: Number
) : UTSObject()
