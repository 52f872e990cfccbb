package io.dcloud.uniapp.dom.flexbox

/** The edges under the names TOP, LEFT, RIGHT, BOTTOM and ALL (companion of FlexNodeStyle.Edge). */
typealias FlexEdge = FlexNodeStyle.Edge
