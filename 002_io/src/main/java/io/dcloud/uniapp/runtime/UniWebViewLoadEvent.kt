/*
 * Pairs a web view load event type with its load detail.
 */
package io.dcloud.uniapp.runtime

class UniWebViewLoadEvent(type: String, detail: UniWebViewLoadEventDetail): UniCustomEvent<UniWebViewLoadEventDetail>(type, detail)
