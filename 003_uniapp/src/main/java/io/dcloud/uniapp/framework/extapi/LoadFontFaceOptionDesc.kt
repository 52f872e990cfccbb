/*
 * Optional style, weight and variant descriptors for a font face, all nullable.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uts.UTSObject

open class LoadFontFaceOptionDesc(
    var style: String? = null,
    var weight: String? = null,
    var variant: String? = null
) : UTSObject()
