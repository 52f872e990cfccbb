/*
 * Options naming the style properties to use, plus an optional filter flag that defaults to true.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class UseComputedStyleOptions (
	@JsonNotNull
	var properties: UTSArray<String>,
	var filterProperties: Boolean? = true
) : UTSObject()
