package io.dcloud.uniapp.ui.view

/** A host view that takes the overflow style ("visible" or "hidden"). */
interface IOverflow {
    var overflow: String?
}
