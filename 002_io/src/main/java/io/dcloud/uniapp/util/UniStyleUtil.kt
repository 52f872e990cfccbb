/*
 * Reads font settings from a style map under either the camelCase or the kebab-case key and turns
 * them into Typeface style constants or a family name string.
 */
package io.dcloud.uniapp.util

import android.graphics.Typeface

class UniStyleUtil {
	companion object {
		fun getFontStyle(style: Map<String, Any?>?): Int {
			if (style == null) {
				return Typeface.NORMAL
			}
			// The camelCase key wins when both keys are present, and a missing or null value gives
			// NORMAL.
			val style = style!!.get("fontStyle") ?: style!!.get("font-style") ?: return Typeface.NORMAL

			return if (style.toString() == "italic") Typeface.ITALIC else Typeface.NORMAL
		}

		fun getFontWeight(style: Map<String, Any?>?): Int {
			if (style == null) {
				return Typeface.NORMAL
			}

			val weight = style.get("fontWeight") ?: style.get("font-weight") ?: return Typeface.NORMAL

			// Only String values match here: "600" to "900" and "bold" give BOLD, and anything
			// else, such as "500", gives NORMAL.
			return when {
				(weight == "600" || weight == "700" || weight == "800" || weight == "900") -> Typeface.BOLD
				(weight == "bold") -> Typeface.BOLD
				else -> Typeface.NORMAL
			}
		}

		fun getFontFamily(style: Map<String, Any?>?): String? {
			if (style == null) {
				return null
			}

			return (style.get("fontFamily") ?: style.get("font-family"))?.toString()
		}
	}
}
