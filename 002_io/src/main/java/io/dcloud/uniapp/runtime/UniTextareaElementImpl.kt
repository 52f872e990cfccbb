package io.dcloud.uniapp.runtime

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.dom.node.UniFormControlElement
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.ui.component.TextareaComponent
import io.dcloud.uts.Map
import io.dcloud.uts.utsMapOf

/**
 * UniTextareaElementImpl is an implementation of the UniTextareaElement interface.
 *
 * @property value The value of the textarea element.
 * @property disabled Whether the textarea element is disabled.
 * @property type The type of the textarea element.
 * @property autofocus Whether the textarea element should be focused automatically.
 */
open class UniTextareaElementImpl(data: INodeData, pageNode: PageNode) : UniFormControlElement<String>(data, pageNode),
    UniTextareaElement {

    /**
     * A new map is built on each read, giving a default size of 300px by 150px.
     */
    override val defaultStyle: Map<String, Any?>
        get() {
            return utsMapOf(
                "width" to "300px",
                "height" to "150px"
            )
        }

    /**
     * Focuses the element.
     */
    override fun focus() {
        // Component calls run on the UI queue. If no component exists when the call runs, it is
        // skipped.
        UniSDKEngine.queueManager.runOnUIQueue {
            (this.component as TextareaComponent?)?.focus()
        }
    }

    /**
     * Blurs the element.
     */
    override fun blur() {
        UniSDKEngine.queueManager.runOnUIQueue {
            (this.component as TextareaComponent?)?.blur()
        }
    }

    /**
     * A textarea accepts no child tags.
     */
    override fun checkChildrenTag(name: String): Boolean {
        return false
    }

    /**
     * Reset form data
     */
    override fun reset() {
        UniSDKEngine.queueManager.runOnUIQueue {
            (this.component as TextareaComponent?)?.reset()
        }
    }

    /**
     * The value of the textarea element.
     */
    override fun getValue(): String = (this.component as TextareaComponent?)?.getValue() ?: ""

    override fun setValue(value: String) {
            // The write is queued, so reading value right after setting it can still return the
            // old text. With no component, value reads as an empty string.
            UniSDKEngine.queueManager.runOnUIQueue {
                (this.component as TextareaComponent?)?.setValue(value)
            }
        }

    /**
     * The type of the textarea element.
     */
    override var type: String
        get() = this.getAttribute("type") ?: "text"
        set(value) {
            this.setAttribute("type", value)
        }

    /**
     * Whether the textarea element is disabled.
     */
    override var disabled: Boolean
        get() = this.getAttribute("disabled") == "true"
        set(value) {
            // Stored as the string "true" or "false". The getter treats any other value as false.
            this.setAttribute("disabled", if (value) "true" else "false")
        }

    /**
     * Whether the textarea element should be focused automatically when the page loads.
     */
    override var autofocus: Boolean
        get() = this.getAttribute("autoFocus") == "true"
        set(value) {
            // The attribute key is "autoFocus" in camel case, and the getter and setter must match
            // it.
            this.setAttribute("autoFocus", if (value) "true" else "false")
        }
}
