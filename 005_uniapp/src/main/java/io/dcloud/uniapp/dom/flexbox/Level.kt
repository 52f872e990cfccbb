/*
 * Lets code name FlexNode.Level as Level without the outer type.
 */
package io.dcloud.uniapp.dom.flexbox

typealias Level = FlexNode.Level
