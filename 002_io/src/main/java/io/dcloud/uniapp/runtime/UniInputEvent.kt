package io.dcloud.uniapp.runtime

import io.dcloud.uts.UTSObject

/**
 * input: the new value, the cursor position and the code point of the last typed or deleted
 * character (0 when unknown).
 */
class UniInputEvent(type: String, detail: UniInputEventDetail) : UniCustomEvent<UniInputEventDetail>(type, detail)

class UniInputEventDetail(var value: String, var cursor: Number, var keyCode: Number) : UTSObject()

/**
 * change: the value when it is committed.
 */
class UniInputChangeEvent(type: String, detail: UniInputChangeEventDetail) : UniCustomEvent<UniInputChangeEventDetail>(type, detail)

class UniInputChangeEventDetail(var value: String) : UTSObject()

/**
 * confirm: the value when the keyboard's action key is pressed.
 */
class UniInputConfirmEvent(type: String, detail: UniInputConfirmEventDetail) : UniCustomEvent<UniInputConfirmEventDetail>(type, detail)

class UniInputConfirmEventDetail(var value: String) : UTSObject()

/**
 * blur: the final value and the cursor position.
 */
class UniInputBlurEvent(type: String, detail: UniInputBlurEventDetail) : UniCustomEvent<UniInputBlurEventDetail>(type, detail)

class UniInputBlurEventDetail(var value: String, var cursor: Number) : UTSObject()

/**
 * focus: the keyboard height in dip and the current value.
 */
class UniInputFocusEvent(type: String, detail: UniInputFocusEventDetail) : UniCustomEvent<UniInputFocusEventDetail>(type, detail)

class UniInputFocusEventDetail(var height: Number, var value: String) : UTSObject()

/**
 * keyboardheightchange: the keyboard height in dip and the animation duration.
 */
class UniInputKeyboardHeightChangeEvent(type: String, detail: UniInputKeyboardHeightChangeEventDetail) : UniCustomEvent<UniInputKeyboardHeightChangeEventDetail>(type, detail)

class UniInputKeyboardHeightChangeEventDetail(var height: Number, var duration: Number) : UTSObject()

/**
 * textarea focus (detail: keyboard height and value).
 */
class UniTextareaFocusEvent(type: String, detail: UniTextareaFocusEventDetail) : UniCustomEvent<UniTextareaFocusEventDetail>(type, detail)

/**
 * textarea blur (detail: value and cursor).
 */
class UniTextareaBlurEvent(type: String, detail: UniTextareaBlurEventDetail) : UniCustomEvent<UniTextareaBlurEventDetail>(type, detail)

/**
 * textarea linechange: the line count and the content height.
 */
class UniTextareaLineChangeEvent(type: String, detail: UniTextareaLineChangeEventDetail) : UniCustomEvent<UniTextareaLineChangeEventDetail>(type, detail)

class UniTextareaLineChangeEventDetail(var lineCount: Number, var heightRpx: Number, var height: Number) : UTSObject()
