/*
 * Pairs a web view error event type with its error detail.
 */
package io.dcloud.uniapp.runtime

class UniWebViewErrorEvent(type: String, detail: UniWebViewErrorEventDetail): UniCustomEvent<UniWebViewErrorEventDetail>(type, detail)
