/*
 * Lets code name FlexValue.Unit as FlexUnit without the outer type.
 */
package io.dcloud.uniapp.dom.flexbox

typealias FlexUnit = FlexValue.Unit
