/*
 * Holds an id and a native element as component data. The fired init event carries a detail object
 * wrapping the element itself, so listeners receive the view being initialised.
 */
package io.dcloud.animation

import io.dcloud.uniapp.runtime.IUniNativeElement
import io.dcloud.uniapp.runtime.UniNativeViewElementImpl
import io.dcloud.uniapp.runtime.UniNativeViewInitEvent
import io.dcloud.uniapp.runtime.UniNativeViewInitEventDetail
import io.dcloud.uniapp.ui.component.BasicComponentData

// 向未销毁的原生视图元素派发 init 事件
internal class ViewInitComponent(id: String, node: IUniNativeElement) :
    BasicComponentData(id, node) {

    fun sendInitEvent() {
        val element = this.node
        // The check runs on every call, so calling again after the element is destroyed does
        // nothing.
        if (element !is UniNativeViewElementImpl || element.isDestroy) return
        val eventDetail = UniNativeViewInitEventDetail(element)
        val nativeEvent = UniNativeViewInitEvent("init", eventDetail)
        element.dispatchEvent(nativeEvent)
    }

}
