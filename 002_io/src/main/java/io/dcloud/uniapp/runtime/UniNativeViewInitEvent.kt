package io.dcloud.uniapp.runtime

import io.dcloud.uts.UTSObject

/**
 * init of a native-view element: the element, ready for bindAndroidView.
 */
class UniNativeViewInitEvent(type: String, detail: UniNativeViewInitEventDetail) : UniCustomEvent<UniNativeViewInitEventDetail>(type, detail)

class UniNativeViewInitEventDetail(var element: UniNativeViewElement) : UTSObject()

/**
 * itemclick of rich-text: the clicked item's ref, src and href.
 */
class UniRichTextItemClickEvent(type: String, detail: UniRichTextItemClickEventDetail) : UniCustomEvent<UniRichTextItemClickEventDetail>(type, detail)

/**
 * finish and cancel of an element animation.
 */
class UniAnimationPlaybackEvent(type: String) : UniEvent(type)
