package io.dcloud.uniapp.framework

import io.dcloud.uniapp.runtime.UniCustomEvent
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

// The events the framework's built-in components emit, each with its detail.

open class UniSwitchChangeEventDetail(open var value: Boolean)

open class UniSwitchChangeEvent(value: Boolean) :
    UniCustomEvent<UniSwitchChangeEventDetail>("change", UniSwitchChangeEventDetail(value))

open class UniSliderChangeEventDetail(open var value: Number)

/** type is "changing" while dragging and "change" when released. */
open class UniSliderChangeEvent(type: String, value: Number) :
    UniCustomEvent<UniSliderChangeEventDetail>(type, UniSliderChangeEventDetail(value))

open class UniPickerViewChangeEvent(value: UTSArray<Number>) :
    UniCustomEvent<UniPickerViewChangeEventDetail>("change", UniPickerViewChangeEventDetail(value))

open class UniCheckboxGroupChangeEvent(value: UTSArray<String>) :
    UniCustomEvent<UniCheckboxGroupChangeEventDetail>("change", UniCheckboxGroupChangeEventDetail(value))

open class UniRadioGroupChangeEventDetail(open var value: String)

open class UniRadioGroupChangeEvent(value: String) :
    UniCustomEvent<UniRadioGroupChangeEventDetail>("change", UniRadioGroupChangeEventDetail(value))

/** value holds each named form control's value by its name. */
open class UniFormSubmitEvent(value: UTSJSONObject) :
    UniCustomEvent<UniFormSubmitEventDetail>("submit", UniFormSubmitEventDetail(value))
