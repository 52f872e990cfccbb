package io.dcloud.uniapp.runtime

import android.content.Context
import android.view.View

/*
 * The element types of the built-in tags. Most add nothing to UniElement; they let callers test
 * an element's kind (element is UniScrollViewElement).
 */

interface UniViewElement : UniElement

interface UniButtonElement : UniElement

interface UniScrollViewElement : UniElement

interface UniListViewElement : UniElement

interface UniListItemElement : UniElement

interface UniStickyHeaderElement : UniElement

interface UniStickySectionElement : UniElement

interface UniWaterFlowElement : UniElement

interface UniFlowItemElement : UniElement

interface UniSwiperElement : UniElement

interface UniSwiperItemElement : UniElement

interface UniShareElement : UniElement

interface UniNestedScrollHeaderElement : UniElement

interface UniNestedScrollBodyElement : UniElement

interface UniNativeRichTextElement : UniElement

/**
 * A comment node: kept in the tree for layout bookkeeping only, holding its text.
 */
interface UniCommentElement : UniElement {
    var text: String
}

/**
 * native-view: hosts an Android view created by the app.
 */
interface UniNativeViewElement : UniElement {
    fun bindAndroidView(view: View)
    fun getNativeContext(): Context?
}

/**
 * input: the form control plus its type ("text", "number"...), disabled and autofocus.
 */
interface UniInputElement : UniFormControl<String> {
    var type: String
    var disabled: Boolean
    var autofocus: Boolean
}

/**
 * textarea: as input.
 */
interface UniTextareaElement : UniFormControl<String> {
    var type: String
    var disabled: Boolean
    var autofocus: Boolean
}

/**
 * A form (the nearest one above a button with form-type submit or reset).
 */
interface IUniForm : UniElement {
    fun submit()
    fun reset()
}
