/*
 * Implements a button element whose look comes from its type, plain, disabled and size attributes.
 * setAttrProp records each attribute and rebuilds a cached default style map from the style tables
 * at the bottom of the class. layoutBefore then merges into the element only those defaults that
 * its own style map does not set, and applies a built-in hover style when hoverClass is
 * "button-hover". A click walks up to the nearest form ancestor and submits or resets it according
 * to formType, unless the button is disabled. The setHoverClass flag tracks whether a hover style
 * is active, so that layout does not overwrite it with the default colours.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.animation.StyleApplier
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.util.LogUtils
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsArrayOf
import io.dcloud.uts.utsMapOf
import java.util.concurrent.atomic.AtomicBoolean

class UniButtonElementImpl(data: INodeData, pageNode: PageNode) : UniTextElementImpl(data, pageNode), UniFormControl<String>, UniButtonElement {
    private var disabled: Boolean = false
    private var type: String? = "default"
    private var plain: Boolean = false
    private var size: String= "default"
    /**
     * Only "submit" and "reset" have any effect in the click handler; any other value, including
     * the empty default, makes a click do nothing to the form.
     */
    private var formType: String = ""
    private var openType: String = ""
    /**
     * Turned on by hoverClass "button-hover" and off by "none"; layoutBefore reads it to decide
     * whether to push a hover style from hoverStyles.
     */
    private var needSetDefaultHover: AtomicBoolean = AtomicBoolean(false)
    /**
     * Index 0 must stay "submit", because the click handler compares formType against formTypes[0]
     * to choose between submit and reset.
     */
    private val formTypes: UTSArray<String> = utsArrayOf("submit", "reset")

    override fun reset() {
    }

    /**
     * A missing name attribute yields an empty string, so callers never receive null.
     */
    override fun getName(): String = getAttribute("name") ?: ""

    override fun setName(value: String) {
            setAttribute("name", value)
        }


    init {
        // Searches upward only to the first IUniForm ancestor and returns there, so nested forms
        // beyond it are never reached; a button with no form ancestor does nothing.
        this.addEventListener("click", { res: UniEvent ->
            var parent: UniElement? = this.parentElement
            while (parent != null) {
                if (parent is IUniForm) {
                    if (disabled) {
                        return@addEventListener
                    }
                    if (formTypes.indexOf(this.formType) > -1) {
                        if (this.formType == formTypes[0]) {
                            parent.submit()
                        } else {
                            parent.reset()
                        }
                    }
                    return@addEventListener
                }
                parent = parent.parentElement
            }
        })
        this.addClickEventListener {
            if (openType == "agreePrivacyAuthorization") {
                if (!UTSAndroid.isPrivacyAgree()) {
                    UTSAndroid.setPrivacyAgree(true)
                }
            }
        }
        // Both hover timings start at zero, so the hover state applies and clears without delay
        // unless the page sets these attributes.
        attributes["hoverStartTime"] = 0
        attributes["hoverStayTime"] = 0
    }


    /**
     * Builds the lookup key from type, then "-disabled", then "-plain", in that order. For
     * example, type "primary" with disabled and plain both set gives "ub-primary-disabled-plain".
     * A type missing from styleMap, such as "foo", leaves only the ub and borderUbDefault values.
     */
    private fun buildAttributeStyle(): Map<String, Any?> {
        if (type.isNullOrEmpty()) {
            type = "default"
        }
        var attributeTypeStyle: String = "ub-" + type
        if (disabled) {
            attributeTypeStyle += "-disabled"
        }
        if (plain) {
            attributeTypeStyle += "-plain"
        }
        val btn_default_style = Map<String, Any?>()

        if (size == "mini") {
            btn_default_style.putAll(ub)
            btn_default_style.putAll(borderUbDefault)
            if (styleMap.containsKey(attributeTypeStyle)) {
                btn_default_style.putAll(styleMap[attributeTypeStyle]!!)
            }
            // In the mini branch, ubMini overrides the padding, lineHeight and fontSize that ub
            // set earlier, e.g. fontSize 18px becomes 13px.
            btn_default_style.putAll(ubMini) // mini属性值 需要放最后， 否则被覆盖
        } else {
            btn_default_style.putAll(ub) // 默认属性值
            btn_default_style.putAll(borderUbDefault) // 边框属性值
            if (styleMap.containsKey(attributeTypeStyle)) {
                btn_default_style.putAll(styleMap[attributeTypeStyle]!!)
            }
        }
        return btn_default_style
    }

    /**
     * The result is passed to updateDefaultStyle in layoutBefore, so an explicit element style
     * always wins over a button default.
     */
    private fun btnStyle(): Map<String, Any?> {
        val newStyles = Map<String, Any?>()
        // Rebuilds the cache lazily when it is still empty or null, for example before any of the
        // four style attributes has been set.
        if (btnDefaultStyleMap.isNullOrEmpty()) {
            btnDefaultStyleMap = buildAttributeStyle()
        }
        // 只保留元素样式中未设置的默认样式
        for (entry in (StyleApplier.changedEntries(super.getStyleMap(), btnDefaultStyleMap!!) as kotlin.collections.Map<String, Any?>).entries) {
            if (!super.getStyleMap().containsKey(entry.key)) {
                newStyles.set(entry.key, entry.value)
            }
        }
        return newStyles
    }

    /**
     * Cache of the last buildAttributeStyle result. Starts as an empty map and is replaced on each
     * disabled, plain, size or type change.
     */
    private var btnDefaultStyleMap: Map<String, Any?>? = Map()

    override val defaultStyle: Map<String, Any?>
        get() {
            // Copies the cache into a new map, so a caller that edits the returned map leaves
            // btnDefaultStyleMap unchanged.
            if (btnDefaultStyleMap.isNullOrEmpty()) {
                btnDefaultStyleMap = buildAttributeStyle()
            }
            val default_style = utsMapOf<String, Any?>()
            default_style.putAll(btnDefaultStyleMap as Map<String, Any?>)
            return default_style
        }

    /**
     * True between setHoverStyle and resetHoverStyle, i.e. while a hover style is applied.
     */
    var setHoverClass = false
    override fun setHoverStyle(hoverStyles: Map<String, Any?>?) {
        super.setHoverStyle(hoverStyles)
        setHoverClass = true
    }

    override fun resetHoverStyle(hoverStyles: Map<String, Any?>?) {
        setHoverClass = false
        super.resetHoverStyle(hoverStyles)
    }

    /**
     * 此处主要更新hoverClass状态
     */
    override fun layoutBefore() {
        // Runs only when updates are pending. Defaults are reapplied only while no hover style is
        // active, so a pressed button keeps its hover colours until reset.
        if (hasUpdates()) {
            val plainStr: String = if (plain) "-plain" else ""
            val btnDefaultStyle = this.btnStyle();
            if (btnDefaultStyle.isNotEmpty()) {
                if (!setHoverClass) {
                    super.updateDefaultStyle(btnDefaultStyle) // 先设置首次进入默认值
                }
            }
            if (needSetDefaultHover.get()) {
                // Uses the type plus plain suffix but not disabled state; e.g. type "warn" with
                // plain gives "warn-plain".
                this.updateAttrs(utsMapOf("hoverClass" to getHoverStyle(plainStr)))
            }
        }
        super.layoutBefore()
    }

    /**
     * Keys are a type name optionally followed by "-plain", matching the string that getHoverStyle
     * builds.
     */
    private val hoverStyles: Map<String, Map<String, Any?>> = utsMapOf(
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
            "borderColor" to "rgba(53, 53, 53, 0.6)",
            "backgroundColor" to "rgba(0, 0, 0, 0)"
        ), "primary-plain" to utsMapOf(
            "color" to "rgba(0, 122, 255, 0.6)",
            "borderColor" to "rgba(0, 122, 255, 0.6)",
            "backgroundColor" to "rgba(0, 0, 0, 0)"
        ), "warn-plain" to utsMapOf(
            "color" to "rgba(230, 67, 64, 0.6)",
            "borderColor" to "rgba(230, 67, 64, 0.6)",
            "backgroundColor" to "rgba(0, 0, 0, 0)"
        )
    )
    override fun setAttrProp(
        key: String,
        value: Any?,
        componentProps: MutableMap<String, Any?>?
    ): Boolean {
        LogUtils.d("setAttrProp", key, value.toString())
        // The four style-affecting keys and formType are handled here and return true without
        // reaching super. openType, hoverClass and every other key fall through to
        // super.setAttrProp.
        when (key) {
            "disabled" -> {
                disabled = UniUtil.getBoolean(value, false)
                btnDefaultStyleMap = this.buildAttributeStyle()
                if (this.disabled == true) {
                    // A disabled button also ignores pointer events through componentStyle, on top
                    // of the disabled check in the click handler.
                    componentStyle.set("pointerEvents", "none")
                } else {
                    componentStyle.set("pointerEvents", "auto")
                }
                this.dirty()
                return true
            }
            "plain" -> {
                plain = UniUtil.getBoolean(value, false)
                btnDefaultStyleMap = this.buildAttributeStyle()
                this.dirty()
                return true
            }
            "size" -> {
                size = UniUtil.getString(value, "default") ?: "default"
                btnDefaultStyleMap = this.buildAttributeStyle()
                this.dirty()
                return true
            }
            "type" -> {
                type = UniUtil.getString(value, "default") ?: "default"
                btnDefaultStyleMap = this.buildAttributeStyle()
                this.dirty()
                return true
            }
            "formType" -> {
                formType = UniUtil.getString(value, "") ?: ""
                return true
            }
            "openType" -> {
                if (value is String) {
                    openType = value
                }
            }
            "hoverClass" -> {
                if (value is String) {
                    // Only "none" and "button-hover" change the flag; any other class name leaves
                    // needSetDefaultHover as it was and is passed on to super.
                    when (UniUtil.getString(value)) {
                        "none" -> {
                            needSetDefaultHover.set(false)
                            this.dirty()
                        }
                        "button-hover" -> {
                            needSetDefaultHover.set(true)
                            this.dirty()
                        } // 设置个默认值
                        else -> {
                        }
                    }
                }
            }
        }
        return super.setAttrProp(key, value, componentProps)
    }

    private fun getHoverStyle(plain: String): Map<String, Any?>? {
        // Unknown combinations such as "foo-plain" fall back to the "default" hover colours, so
        // this returns null only if that entry is missing.
        var hoverStyle = hoverStyles[type + plain]
        if (hoverStyle == null) {
            hoverStyle = hoverStyles["default"]
        }
        return hoverStyle
    }

    override fun setStyleProp(
        key: String,
        value: Any?,
        componentProps: MutableMap<String, Any?>?
    ): Boolean {
        // Per-side border widths and styles are stored under a "d_" prefixed key in componentProps
        // and are not passed to super.setStyleProp.
        when (key) {
            "borderTopWidth" -> {
                componentProps?.set("d_borderTopWidth", value)
                return true
            }
            "borderTopStyle" -> {
                componentProps?.set("d_borderTopStyle", value)
                return true
            }
            "borderRightWidth" -> {
                componentProps?.set("d_borderRightWidth", value)
                return true
            }
            "borderRightStyle" -> {
                componentProps?.set("d_borderRightStyle", value)
                return true
            }
            "borderBottomWidth" -> {
                componentProps?.set("d_borderBottomWidth", value)
                return true
            }
            "borderBottomStyle" -> {
                componentProps?.set("d_borderBottomStyle", value)
                return true
            }
            "borderLeftWidth" -> {
                componentProps?.set("d_borderLeftWidth", value)
                return true
            }
            "borderLeftStyle" -> {
                componentProps?.set("d_borderLeftStyle", value)
                return true
            }
            else -> {}
        }

        // A null or empty value removes the key from the element style map, so btnStyle treats it
        // as unset and the button default for that key shows again.
        if (UniUtil.getString(value, "").isNullOrEmpty()) {
            super.getStyleMap().remove(key)
        }
        return super.setStyleProp(key, value, componentProps)
    }

    // 组件默认边框值
    private val borderUbDefault: Map<String, Any?> = utsMapOf(
        "borderRadius" to "5px",
        "borderTopStyle" to "solid",
        "borderRightStyle" to "solid",
        "borderBottomStyle" to "solid",
        "borderLeftStyle" to "solid",
        "borderTopWidth" to "0.5px",
        "borderRightWidth" to "0.5px",
        "borderBottomWidth" to "0.5px",
        "borderLeftWidth" to "0.5px",
        "borderColor" to "rgba(0, 0, 0, 0.2)"
    )

    /**
     * Base values for every button, applied first so that the border, type and mini tables can
     * override them.
     */
    private val ub: Map<String, String> = utsMapOf(
        "position" to "relative",
        "textAlign" to "center",
        "paddingLeft" to "14px",
        "paddingRight" to "14px",
        "overflow" to "hidden",
        "color" to "#000000",
        "backgroundColor" to "#f8f8f8",
        "fontSize" to "18px",
        "lineHeight" to "2.55555556"// 46/18
    )

    private val ubDefault: Map<String, Any?> = utsMapOf(
        "color" to "#000000",
        "backgroundColor" to "#f8f8f8"
    )

    private val ubPrimary: Map<String, Any?> = utsMapOf(
        "color" to "#ffffff",
        "backgroundColor" to "#007aff"
    )

    private val ubWarn: Map<String, Any?> = utsMapOf(
        "color" to "#ffffff",
        "backgroundColor" to "#e64340"
    )


    private val ubDefaultPlain: Map<String, Any?> = utsMapOf(
        "color" to "#353535",
        "borderColor" to "#353535",
        "backgroundColor" to "rgba(0, 0, 0, 0)",
        "borderTopWidth" to "1px",
        "borderRightWidth" to "1px",
        "borderBottomWidth" to "1px",
        "borderLeftWidth" to "1px"
    )

    private val ubPrimaryPlain: Map<String, Any?> = utsMapOf(
        "color" to "#007aff",
        "borderColor" to "#007aff",
        "backgroundColor" to "rgba(0, 0, 0, 0)",
        "borderTopWidth" to "1px",
        "borderRightWidth" to "1px",
        "borderBottomWidth" to "1px",
        "borderLeftWidth" to "1px"
    )

    private val ubWarnPlain: Map<String, Any?> = utsMapOf(
        "color" to "#e64340",
        "borderColor" to "#e64340",
        "backgroundColor" to "rgba(0, 0, 0, 0)",
        "borderTopWidth" to "1px",
        "borderRightWidth" to "1px",
        "borderBottomWidth" to "1px",
        "borderLeftWidth" to "1px"
    )


    private val ubDefaultDisabled: Map<String, Any?> = utsMapOf(
        "color" to "rgba(0, 0, 0, 0.3)",
        "backgroundColor" to "#f7f7f7"
    )

    private val ubPrimaryDisabled: Map<String, Any?> = utsMapOf(
        "color" to "rgba(255, 255, 255, 0.6)",
        "backgroundColor" to "rgba(0, 122, 255, 0.6)"
    )

    private val ubWarnDisabled: Map<String, Any?> = utsMapOf(
        "color" to "rgba(255, 255, 255, 0.6)",
        "backgroundColor" to "#ec8b89"
    )

    private val ubDefaultDisablePlain: Map<String, Any?> = utsMapOf(
        "color" to "rgba(0, 0, 0, 0.2)",
        "borderColor" to "rgba(0, 0, 0, 0.2)",
        "backgroundColor" to "rgba(0, 0, 0, 0)",
        "borderTopWidth" to "1px",
        "borderRightWidth" to "1px",
        "borderBottomWidth" to "1px",
        "borderLeftWidth" to "1px"
    )

    /**
     * Primary and warn share the default disabled plain map, so every disabled plain button looks
     * the same whatever its type.
     */
    private val ubPrimaryDisabledPlain: Map<String, Any?> = ubDefaultDisablePlain
    private val ubWarnDisabledPlain: Map<String, Any?> = ubDefaultDisablePlain

    private val ubMini: Map<String, Any?> = utsMapOf(
        "paddingTop" to "0",
        "paddingBottom" to "0",
        "paddingRight" to "17.5px",
        "paddingLeft" to "17.5px",
        "lineHeight" to "2.3",
        "fontSize" to "13px"// 30/13
    )

    /**
     * Keys match the strings built in buildAttributeStyle. The "ub-mini" key can never be formed
     * there, because mini is handled by the size branch instead.
     */
    private val styleMap: Map<String, Map<String, Any?>> = utsMapOf(
        "ub-default" to ubDefault,
        "ub-primary" to ubPrimary,
        "ub-warn" to ubWarn,
        "ub-default-plain" to ubDefaultPlain,
        "ub-primary-plain" to ubPrimaryPlain,
        "ub-warn-plain" to ubWarnPlain,
        "ub-default-disabled" to ubDefaultDisabled,
        "ub-primary-disabled" to ubPrimaryDisabled,
        "ub-warn-disabled" to ubWarnDisabled,
        "ub-default-disabled-plain" to ubDefaultDisablePlain,
        "ub-primary-disabled-plain" to ubPrimaryDisabledPlain,
        "ub-warn-disabled-plain" to ubWarnDisabledPlain,
        "ub-mini" to ubMini
    )
}
