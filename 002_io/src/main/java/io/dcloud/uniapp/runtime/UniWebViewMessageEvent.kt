/*
 * Pairs a web view message event type with its message detail.
 */
package io.dcloud.uniapp.runtime

class UniWebViewMessageEvent(type: String, detail: UniWebViewMessageEventDetail): UniCustomEvent<UniWebViewMessageEventDetail>(type, detail)
