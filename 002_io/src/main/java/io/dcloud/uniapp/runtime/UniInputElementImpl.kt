/*
 * An input element that delegates to an InputComponent. focus, blur, reset and setValue are queued
 * on the UI queue, so they take effect later and do nothing if no component exists when they run.
 * getValue reads the component directly and returns "" when there is none. The type, disabled and
 * autofocus properties are stored as string attributes.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.dom.node.UniFormControlElement
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.ui.component.InputComponent

open class UniInputElementImpl(data: INodeData, pageNode: PageNode) : UniFormControlElement<String>(data, pageNode), UniInputElement {

    override fun checkChildrenTag(name: String) = false
    override fun focus() {
        UniSDKEngine.queueManager.runOnUIQueue {
            (component as InputComponent?)?.focus()
        }
    }

    override fun blur() {
        UniSDKEngine.queueManager.runOnUIQueue {
            (component as InputComponent?)?.blur()
        }
    }

    override fun reset() {
        UniSDKEngine.queueManager.runOnUIQueue {
            (component as InputComponent?)?.reset()
        }
    }

    /**
     * This read is not queued, so a setValue still waiting on the UI queue is not yet visible
     * here.
     */
    override fun getValue(): String = (component as InputComponent?)?.getValue() ?: ""

    override fun setValue(value: String) {
            UniSDKEngine.queueManager.runOnUIQueue {
                (component as InputComponent?)?.setValue(value)
            }
        }

    override var type: String
        get() = getAttribute("type") ?: "text"
        set(value) {
            setAttribute("type", value)
        }

    /**
     * Only the exact string "true" reads as true; a missing attribute gives false.
     */
    override var disabled: Boolean
        get() = getAttribute("disabled") == "true"
        set(value) {
            setAttribute("disabled", if (value) "true" else "false")
        }

    /**
     * The backing attribute key is "autoFocus" in this casing.
     */
    override var autofocus: Boolean
        get() = getAttribute("autoFocus") == "true"
        set(value) {
            setAttribute("autoFocus", if (value) "true" else "false")
        }
}
