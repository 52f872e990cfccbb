package io.dcloud.uniapp.vue

import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA

// Slot that renders no vnodes, whatever it is given
fun updateSlotsArgs(args: Any): UTSArray<VNode> {
    return _uA()
}
