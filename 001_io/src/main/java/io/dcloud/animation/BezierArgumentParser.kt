package io.dcloud.animation

import io.dcloud.uniapp.util.SingleFunctionParser

/** Reads one cubic-bezier() argument as a number; a non-number throws NumberFormatException. */
class BezierArgumentParser : SingleFunctionParser.FlatMapper<Float> {
    override fun map(text: String?): Float = text!!.trim().toFloat()
}
