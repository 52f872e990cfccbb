/*
 * Lets code name FlexNode.MeasureFuncRule as MeasureFuncRule without the outer type.
 */
package io.dcloud.uniapp.dom.flexbox

typealias MeasureFuncRule = FlexNode.MeasureFuncRule
