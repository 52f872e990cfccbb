package io.dcloud.uniapp.runtime

/**
 * Represents an event that is triggered when the height of a web view's content changes.
 *
 * This class extends the UniCustomEvent class and provides a specific event type and detail object
 * for handling web view content height change events.
 *
 * @param type The type of the event.
 * @param detail The detail object containing information about the event.
 */
class UniWebViewContentHeightChangeEvent(type: String, detail: UniWebViewContentHeightChangeEventDetail) :
    UniCustomEvent<UniWebViewContentHeightChangeEventDetail>(
        type,
        detail
    )
