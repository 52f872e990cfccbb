/*
 * Mutable page route plus an optional result that defaults to null.
 */
package io.dcloud.uniapp.runtime

class UniActivityParams(
   var pageRoute: String,
   var result: Any? = null
)
