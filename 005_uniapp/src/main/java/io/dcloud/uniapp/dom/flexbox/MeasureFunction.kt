/*
 * Lets code name FlexNodeAPI.MeasureFunction as MeasureFunction without the outer type.
 */
package io.dcloud.uniapp.dom.flexbox

typealias MeasureFunction = FlexNodeAPI.MeasureFunction
