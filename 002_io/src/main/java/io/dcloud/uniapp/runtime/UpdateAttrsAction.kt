package io.dcloud.uniapp.runtime

import io.dcloud.animation.StyleApplier
import io.dcloud.animation.camelizeKeys
import io.dcloud.uts.Map
import io.dcloud.uts.utsMapOf

internal class UpdateAttrsAction(val attrs: Map<String, Any?>, private val element: UniElementImpl) : () -> Unit {
    override fun invoke() {
        val convertAttr = attrs.camelizeKeys()
        if(convertAttr.isEmpty()){
            return
        }
        element.attributeChanged(convertAttr)
        // A null value (removeAttribute) drops the attribute.
        for ((key, value) in convertAttr) {
            if (value == null) element.attributes.remove(key) else element.attributes[key] = value
        }
        val payload = utsMapOf<String, Any?>()
        // Only what StyleApplier places in payload (the attrs no setter took) reaches the renderer,
        // so an empty payload sends nothing.
        StyleApplier.updateAttr(element, convertAttr, element.lockAttrs, payload)
        if (payload.isEmpty()) {
            return
        }
        if (element.component?.isRenderFinish == true) {
            // The update is flagged as the last one only when the body has no other pending
            // updates.
            val isLastUpdated = if (!element.pageNode.bodyNode.hasUpdates() && element.component != null) {
                element.component!!.isRenderFinish
            } else{
                false
            }
            element.pageNode.domManager.updateAttrs(element.pageNode.pageId, element, payload, isLastUpdated)
        } else {
            // Before rendering finishes, changes are buffered in componentAttrs instead of being
            // sent.
            element.componentAttrs.putAll(payload)
        }
    }

}
