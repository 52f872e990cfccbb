/*
 * Pairs a web view download event type with its download detail payload.
 */
package io.dcloud.uniapp.runtime

class UniWebViewDownloadEvent(type: String, detail: UniWebViewDownloadEventDetail): UniCustomEvent<UniWebViewDownloadEventDetail>(type, detail)
