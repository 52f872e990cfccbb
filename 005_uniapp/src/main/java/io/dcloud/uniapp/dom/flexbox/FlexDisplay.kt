package io.dcloud.uniapp.dom.flexbox

/** The display values under the names FLEX and NONE (companion of FlexNodeStyle.Display). */
typealias FlexDisplay = FlexNodeStyle.Display
