/*
 * Pairs a web view loading event type with its loading detail.
 */
package io.dcloud.uniapp.runtime

class UniWebViewLoadingEvent(type: String, detail: UniWebViewLoadingEventDetail): UniCustomEvent<UniWebViewLoadingEventDetail>(type, detail)
