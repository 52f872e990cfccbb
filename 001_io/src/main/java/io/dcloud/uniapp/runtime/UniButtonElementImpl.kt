/*
 * Implements a button element on top of the text element: it builds a default style from the type,
 * size, plain and disabled attributes and, on click, submits or resets the nearest enclosing form.
 * setAttrProp updates those fields, rebuilds btnDefaultStyleMap through buildAttributeStyle and
 * marks the node dirty. layoutBefore then applies, through updateDefaultStyle, the default entries
 * that no inline style overrides, and installs a hover style from hoverStyles when hoverClass was
 * "button-hover". setHoverStyle and resetHoverStyle toggle setHoverClass, which keeps layoutBefore
 * from writing default style while a hover style is set.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.animation.StyleApplier
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.util.LogUtils
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.utsArrayOf
import io.dcloud.uts.utsMapOf
import java.util.concurrent.atomic.AtomicBoolean

class UniButtonElementImpl(data: INodeData, pageNode: PageNode) :
    UniTextElementImpl(data, pageNode), UniFormControl<String>, UniButtonElement {
    /**
     * When true, the click handler leaves the form alone, and buildAttributeStyle appends
     * "-disabled" to the style key.
     */
    private var disabled = false
    /**
     * Forms the "ub-<type>" style key and the hover key prefix; buildAttributeStyle turns an empty
     * value into "default" and keeps that change.
     */
    private var type = "default"
    private var plain = false
    private var size = "default"
    /**
     * Only "submit" or "reset" make a click act on the form; any other value, including the empty
     * default, does nothing.
     */
    private var formType = ""
    /**
     * Set to true by hoverClass "button-hover" and to false by "none"; layoutBefore reads it to
     * decide whether to install the built-in hover style.
     */
    private val needSetDefaultHover = AtomicBoolean(false)

    /**
     * Only "agreePrivacyAuthorization" changes click behaviour.
     */
    private var openType = ""
    /**
     * Order matters: the click handler treats index 0 as submit and any other match as reset.
     */
    private val formTypes = utsArrayOf(
        "submit",
        "reset"
    )

    /**
     * These maps are layered by buildAttributeStyle in a fixed order (ub, then the border, then
     * the variant, then ubMini for size "mini"), so a key set in a later map wins.
     */
    private lateinit var borderUbDefault: Map<String, Any?>
    private lateinit var ub: Map<String, String>
    private lateinit var ubDefault: Map<String, Any?>
    private lateinit var ubPrimary: Map<String, Any?>
    private lateinit var ubWarn: Map<String, Any?>
    private lateinit var ubDefaultPlain: Map<String, Any?>
    private lateinit var ubPrimaryPlain: Map<String, Any?>
    private lateinit var ubWarnPlain: Map<String, Any?>
    private lateinit var ubDefaultDisabled: Map<String, Any?>
    private lateinit var ubPrimaryDisabled: Map<String, Any?>
    private lateinit var ubWarnDisabled: Map<String, Any?>
    private lateinit var ubDefaultDisablePlain: Map<String, Any?>
    private lateinit var ubPrimaryDisabledPlain: Map<String, Any?>
    private lateinit var ubWarnDisabledPlain: Map<String, Any?>
    private lateinit var ubMini: Map<String, Any?>
    /**
     * Keys follow "ub-<type>[-disabled][-plain]", plus "ub-mini"; the three disabled-plain entries
     * point to one shared map object.
     */
    private val styleMap: Map<String, Map<String, Any?>>
    /**
     * Keyed "<type>[-plain]" with no disabled variants, so a disabled button gets the same hover
     * colors as an enabled one.
     */
    private val hoverStyles: Map<String, Map<String, Any?>>
    /**
     * Cached result of buildAttributeStyle; an empty map means it is not built yet, and every
     * style-related attribute change rebuilds it at once.
     */
    private var btnDefaultStyleMap: Map<String, Any?> = Map()
    /**
     * True between setHoverStyle and resetHoverStyle; while it is true, layoutBefore skips
     * updateDefaultStyle so the hover colors are not overwritten.
     */
    var setHoverClass = false
    /**
     * Kept as the "name" attribute; a missing attribute reads as an empty string.
     */
    override var name: String
        get() = getAttribute("name") ?: ""
        set(name) {
            setAttribute("name", name)
        }

    init {
        // submits or resets the nearest enclosing form according to formType
        this.addEventListener("click") { res: UniEvent ->
            var parent = parentElement
            while (parent != null) {
                if (parent is IUniForm) {
                    // Checked only once a form ancestor is found, so a disabled button outside a
                    // form simply runs the walk to the root.
                    if (this.disabled) {
                        return@addEventListener
                    }

                    // For example, "submit" is at index 0 and calls submit, "reset" is at index 1
                    // and calls reset, and "foo" gives -1, so nothing happens.
                    if (this.formTypes.indexOf(this.formType) > -1) {
                        if (this.formType == this.formTypes.get(0)) {
                            parent.submit()
                        } else {
                            parent.reset()
                        }
                    }
                    break
                }
                parent = parent.parentElement
            }
        }
        this.addClickEventListener {
            // Only switches the privacy flag from not agreed to agreed; it never revokes an
            // existing agreement.
            if (this.openType == "agreePrivacyAuthorization") {
                if (!UTSAndroid.isPrivacyAgree()) {
                    UTSAndroid.setPrivacyAgree(true)
                }
            }
        }
        this.getAttributes().put("hoverStartTime", 0)
        this.getAttributes().put("hoverStayTime", 0)
        this.borderUbDefault = utsMapOf(
            "borderRadius" to "5px",
            "borderTopStyle" to "solid",
            "borderRightStyle" to "solid",
            "borderBottomStyle" to "solid",
            "borderLeftStyle" to "solid",
            "borderTopWidth" to "0.5px",
            "borderRightWidth" to "0.5px",
            "borderBottomWidth" to "0.5px",
            "borderLeftWidth" to "0.5px",
            "borderTopColor" to "rgba(0, 0, 0, 0.2)",
            "borderRightColor" to "rgba(0, 0, 0, 0.2)",
            "borderBottomColor" to "rgba(0, 0, 0, 0.2)",
            "borderLeftColor" to "rgba(0, 0, 0, 0.2)"
        )
        // Base style for every size; its color and backgroundColor match ubDefault, so a type with
        // no styleMap entry still shows default colors.
        this.ub = utsMapOf(
            "position" to "relative",
            "textAlign" to "center",
            "paddingLeft" to "14px",
            "paddingRight" to "14px",
            "overflow" to "hidden",
            "color" to "#000000",
            "backgroundColor" to "#f8f8f8",
            "fontSize" to "18px",
            "lineHeight" to "2.55555556"
        )
        this.ubDefault = utsMapOf(
            "color" to "#000000",
            "backgroundColor" to "#f8f8f8"
        )
        this.ubPrimary = utsMapOf(
            "color" to "#ffffff",
            "backgroundColor" to "#007aff"
        )
        this.ubWarn = utsMapOf(
            "color" to "#ffffff",
            "backgroundColor" to "#e64340"
        )
        // Each plain variant makes the background transparent and draws a 1px border in the type's
        // text color, replacing the 0.5px grey border of borderUbDefault.
        this.ubDefaultPlain = utsMapOf(
            "color" to "#353535",
            "borderTopColor" to "#353535",
            "borderRightColor" to "#353535",
            "borderBottomColor" to "#353535",
            "borderLeftColor" to "#353535",
            "backgroundColor" to "rgba(0, 0, 0, 0)",
            "borderTopWidth" to "1px",
            "borderRightWidth" to "1px",
            "borderBottomWidth" to "1px",
            "borderLeftWidth" to "1px"
        )
        this.ubPrimaryPlain = utsMapOf(
            "color" to "#007aff",
            "borderTopColor" to "#007aff",
            "borderRightColor" to "#007aff",
            "borderBottomColor" to "#007aff",
            "borderLeftColor" to "#007aff",
            "backgroundColor" to "rgba(0, 0, 0, 0)",
            "borderTopWidth" to "1px",
            "borderRightWidth" to "1px",
            "borderBottomWidth" to "1px",
            "borderLeftWidth" to "1px"
        )
        this.ubWarnPlain = utsMapOf(
            "color" to "#e64340",
            "borderTopColor" to "#e64340",
            "borderRightColor" to "#e64340",
            "borderBottomColor" to "#e64340",
            "borderLeftColor" to "#e64340",
            "backgroundColor" to "rgba(0, 0, 0, 0)",
            "borderTopWidth" to "1px",
            "borderRightWidth" to "1px",
            "borderBottomWidth" to "1px",
            "borderLeftWidth" to "1px"
        )
        this.ubDefaultDisabled = utsMapOf(
            "color" to "rgba(0, 0, 0, 0.3)",
            "backgroundColor" to "#f7f7f7"
        )
        this.ubPrimaryDisabled = utsMapOf(
            "color" to "rgba(255, 255, 255, 0.6)",
            "backgroundColor" to "rgba(0, 122, 255, 0.6)"
        )
        this.ubWarnDisabled = utsMapOf(
            "color" to "rgba(255, 255, 255, 0.6)",
            "backgroundColor" to "#ec8b89"
        )
        this.ubDefaultDisablePlain = utsMapOf(
            "color" to "rgba(0, 0, 0, 0.2)",
            "borderTopColor" to "rgba(0, 0, 0, 0.2)",
            "borderRightColor" to "rgba(0, 0, 0, 0.2)",
            "borderBottomColor" to "rgba(0, 0, 0, 0.2)",
            "borderLeftColor" to "rgba(0, 0, 0, 0.2)",
            "backgroundColor" to "rgba(0, 0, 0, 0)",
            "borderTopWidth" to "1px",
            "borderRightWidth" to "1px",
            "borderBottomWidth" to "1px",
            "borderLeftWidth" to "1px"
        )
        // The same map object serves all three types, so disabled plain buttons look identical
        // whatever the type, and a change to one affects all three.
        this.ubPrimaryDisabledPlain = this.ubDefaultDisablePlain
        this.ubWarnDisabledPlain = this.ubDefaultDisablePlain
        // Put in last for size "mini", so its padding, lineHeight and fontSize replace the values
        // from ub and from the variant.
        this.ubMini = utsMapOf(
            "paddingTop" to "0",
            "paddingBottom" to "0",
            "paddingRight" to "17.5px",
            "paddingLeft" to "17.5px",
            "lineHeight" to "2.3",
            "fontSize" to "13px"
        )
        this.styleMap = utsMapOf(
            "ub-default" to this.ubDefault,
            "ub-primary" to this.ubPrimary,
            "ub-warn" to this.ubWarn,
            "ub-default-plain" to this.ubDefaultPlain,
            "ub-primary-plain" to this.ubPrimaryPlain,
            "ub-warn-plain" to this.ubWarnPlain,
            "ub-default-disabled" to this.ubDefaultDisabled,
            "ub-primary-disabled" to this.ubPrimaryDisabled,
            "ub-warn-disabled" to this.ubWarnDisabled,
            "ub-default-disabled-plain" to this.ubDefaultDisablePlain,
            "ub-primary-disabled-plain" to this.ubPrimaryDisabledPlain,
            "ub-warn-disabled-plain" to this.ubWarnDisabledPlain,
            "ub-mini" to this.ubMini
        )
        this.hoverStyles = utsMapOf(
            "default" to utsMapOf(
                "color" to "rgba(0, 0, 0, 0.6)",
                "backgroundColor" to "#dedede"
            ),
            "primary" to utsMapOf(
                "color" to "rgba(255, 255, 255, 0.6)",
                "backgroundColor" to "#0062cc"
            ),
            "warn" to utsMapOf(
                "color" to "rgba(255, 255, 255, 0.6)",
                "backgroundColor" to "#ce3c39"
            ),
            "default-plain" to utsMapOf(
                "color" to "rgba(53, 53, 53, 0.6)",
                "borderTopColor" to "rgba(53, 53, 53, 0.6)",
                "borderRightColor" to "rgba(53, 53, 53, 0.6)",
                "borderBottomColor" to "rgba(53, 53, 53, 0.6)",
                "borderLeftColor" to "rgba(53, 53, 53, 0.6)",
                "backgroundColor" to "rgba(0, 0, 0, 0)"
            ),
            "primary-plain" to utsMapOf(
                "color" to "rgba(0, 122, 255, 0.6)",
                "borderTopColor" to "rgba(0, 122, 255, 0.6)",
                "borderRightColor" to "rgba(0, 122, 255, 0.6)",
                "borderBottomColor" to "rgba(0, 122, 255, 0.6)",
                "borderLeftColor" to "rgba(0, 122, 255, 0.6)",
                "backgroundColor" to "rgba(0, 0, 0, 0)"
            ),
            "warn-plain" to utsMapOf(
                "color" to "rgba(230, 67, 64, 0.6)",
                "borderTopColor" to "rgba(230, 67, 64, 0.6)",
                "borderRightColor" to "rgba(230, 67, 64, 0.6)",
                "borderBottomColor" to "rgba(230, 67, 64, 0.6)",
                "borderLeftColor" to "rgba(230, 67, 64, 0.6)",
                "backgroundColor" to "rgba(0, 0, 0, 0)"
            )
        );
    }

    private fun buildAttributeStyle(): Map<String, Any?> {
        if (this.type.length === 0) {
            this.type = "default"
        }
        // Example: type "primary", disabled and plain gives "ub-primary-disabled-plain"; type
        // "foo" gives "ub-foo", which is not in styleMap, so only ub and the border apply.
        var styleName = "ub-" + this.type
        if (this.disabled) {
            styleName += "-disabled"
        }
        if (this.plain) {
            styleName += "-plain"
        }
        val result = Map<String, Any?>();
        // Both branches merge the same layers; the mini branch only adds ubMini on top at the end.
        if (this.size != "mini") {
            result.putAll(this.ub);
            result.putAll(this.borderUbDefault);
            if (this.styleMap.containsKey(styleName)) {
                result.putAll(this.styleMap[styleName]!!);
            }
            return result

        } else {

            result.putAll(this.ub);
            result.putAll(this.borderUbDefault);
            if (this.styleMap.containsKey(styleName)) {
                result.putAll(this.styleMap[styleName]!!);
            }
            result.putAll(this.ubMini)
            return result
        }
    }

    private fun btnStyle(): Map<String, Any?> {
        var result = Map<String, Any?>();
        // Built lazily here in case no style attribute has arrived yet.
        if (this.btnDefaultStyleMap.isEmpty()) {
            this.btnDefaultStyleMap = this.buildAttributeStyle()
        }
        // Of the entries StyleApplier reports, only keys missing from the element's own style map
        // are kept, so explicit inline styles are never overwritten by button defaults.
        val changeStyle = StyleApplier.instance.changedEntries(this.getStyleMap(), this.btnDefaultStyleMap)
        for ((key, value) in changeStyle) {
            if (!this.getStyleMap().containsKey(key)) {
                result[key] = value
            }
        }
        return result
    }

    private fun getHoverStyle(plainStr: String): Map<String, Any?>? {
        // Example: type "primary" with plain gives "primary-plain"; an unknown type such as "foo"
        // falls back to the "default" hover map.
        val styleName = type + plainStr
        return this.hoverStyles.get(styleName) ?: this.hoverStyles.get("default")
    }

    override fun setStyleProp(
        key: String,
        value: Any?,
        componentProps: MutableMap<String, Any?>?
    ): Boolean {
        // Border widths and styles go to componentProps under "d_" keys and return true without
        // reaching the superclass; when componentProps is null the value is dropped.
        when (key) {
            "borderTopWidth" -> {
                componentProps?.set("d_borderTopWidth", value)
                return true
            }
            "borderRightWidth" -> {
                componentProps?.set("d_borderRightWidth", value)
                return true
            }
            "borderBottomWidth" -> {
                componentProps?.set("d_borderBottomWidth", value)
                return true
            }
            "borderLeftWidth" -> {
                componentProps?.set("d_borderLeftWidth", value)
                return true
            }
            "borderTopStyle" -> {
                componentProps?.set("d_borderTopStyle", value)
                return true
            }
            "borderRightStyle" -> {
                componentProps?.set("d_borderRightStyle", value)
                return true
            }
            "borderBottomStyle" -> {
                componentProps?.set("d_borderBottomStyle", value)
                return true
            }
            "borderLeftStyle" -> {
                componentProps?.set("d_borderLeftStyle", value)
                return true
            }
            else -> {
                // An empty or null value removes the key from the style map before delegating, so
                // on the next layout btnStyle can supply the button default for that key again.
                val valueStr = UniUtil.getString(value, "")
                if (valueStr.isNullOrEmpty()) {
                    this.getStyleMap().remove(key)
                }
            }
        }
        return super.setStyleProp(key, value, componentProps)
    }

    override fun setHoverStyle(hoverStyle: Map<String, Any?>){
        super.setHoverStyle(hoverStyle)
        // Set after the superclass applies the hover style, so the next layoutBefore keeps the
        // hover style.
        setHoverClass = true;
    }

    override fun resetHoverStyle(style: Map<String, Any?>) {
        // Cleared before the superclass restores the style, so layoutBefore may apply default
        // entries again.
        setHoverClass = false;
        super.resetHoverStyle(style)
    }

    override fun layoutBefore() {
        // All button styling work is skipped when nothing has changed since the last layout.
        if (this.hasUpdates()) {
            val plainStr = if (plain) "-plain" else ""
            val btnStyle = this.btnStyle()
            // Nothing is pushed when no default entry is free of inline overrides, or while a
            // hover style is set.
            if (btnStyle.isNotEmpty() && !this.setHoverClass) {
                this.updateDefaultStyle(btnStyle)
            }
            // The hover map is chosen from the current type and plain state at layout time, so
            // later type or plain changes take effect on the next layout.
            if (this.needSetDefaultHover.get()) {
                updateAttrs(
                    utsMapOf(
                        "hoverClass" to getHoverStyle(plainStr)
                    )
                )
            }
        }
        // Always runs, whether or not the button updated anything.
        super.layoutBefore()
    }

    /**
     * Returns a fresh map holding the cached entries, so callers cannot change btnDefaultStyleMap
     * through the result.
     */
    override fun getDefaultStyle(): Map<String, Any?> {
        if (this.btnDefaultStyleMap.isEmpty()) {
            this.btnDefaultStyleMap = this.buildAttributeStyle()
        }
        val result = utsMapOf<String, Any?>()
        result.putAll(this.btnDefaultStyleMap)
        return result
    }

    override fun setAttrProp(
        key: String,
        value: Any?,
        componentProps: MutableMap<String, Any?>?
    ): Boolean {
        // Logs every attribute key and value before it is handled.
        LogUtils.d("setAttrProp", key, value);
        when (key) {
            "type" -> {
                // A null string falls back to "default"; the style is rebuilt before marking dirty
                // so layoutBefore sees the new defaults.
                this.type = UniUtil.getString(value, "default") ?: "default"
                this.btnDefaultStyleMap = this.buildAttributeStyle()
                super.dirty()
                return true
            }
            "openType" -> {
                // A non-string value is ignored; this case has no return, so the attribute still
                // reaches the superclass.
                if (value is String) {
                    openType = value
                }
            }
            "size" -> {
                this.size = UniUtil.getString(value, "default") ?: "default"
                this.btnDefaultStyleMap = this.buildAttributeStyle()
                super.dirty()
                return true
            }
            "plain" -> {
                this.plain = UniUtil.getBoolean(value, false)
                this.btnDefaultStyleMap = this.buildAttributeStyle()
                super.dirty()
                return true
            }
            "disabled" -> {
                // Besides the colors, a disabled button sets pointerEvents to "none" in its
                // component style, and enabling it sets "auto" again.
                this.disabled = UniUtil.getBoolean(value, false)
                this.btnDefaultStyleMap = this.buildAttributeStyle()
                if (this.disabled) {
                    this.getComponentStyle().put("pointerEvents", "none")
                } else {
                    this.getComponentStyle().put("pointerEvents", "auto")
                }
                super.dirty()
                return true
            }
            "formType" -> {
                // Only stored for the click handler; it returns without passing the attribute to
                // the superclass.
                this.formType = UniUtil.getString(value, "") ?: ""
                return true
            }
            "hoverClass" -> {
                // Values other than "none" and "button-hover" leave the flag unchanged; every
                // hoverClass value still falls through to the superclass.
                if (value is String) {
                    val valueStr = UniUtil.getString(value)
                    if (valueStr == "none") {
                        this.needSetDefaultHover.set(false)
                        super.dirty()
                    } else if (valueStr == "button-hover") {
                        this.needSetDefaultHover.set(true)
                        super.dirty()
                    }
                }
            }
        }
        return super.setAttrProp(key, value, componentProps)
    }

    /**
     * A form reset leaves this button's state unchanged.
     */
    override fun reset() {}

}
