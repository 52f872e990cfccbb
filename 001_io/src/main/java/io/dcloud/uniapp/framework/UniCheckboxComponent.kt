package io.dcloud.uniapp.framework

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.ui.component.ViewComponent
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uniapp.vue.onBeforeUnmount
import io.dcloud.uniapp.vue.onCreated
import io.dcloud.uniapp.vue.onMounted
import io.dcloud.uniapp.vue.computed
import io.dcloud.uniapp.vue.renderSlot
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue._cC
import io.dcloud.uniapp.vue._nCS
import io.dcloud.uniapp.vue._nP
import io.dcloud.uniapp.vue.shared._nS
import io.dcloud.uniapp.vue.shared._tD
import io.dcloud.uniapp.vue.shared.camelize
import io.dcloud.uniapp.vue.shared.isTrue
import io.dcloud.uts.Map
import io.dcloud.uts._uA
import io.dcloud.uts._uM

@Suppress("UNCHECKED_CAST", "USELESS_CAST", "INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
open class UniCheckboxComponent: VueComponent {
  constructor(__ins: ComponentInternalInstance): super(__ins) {
    onCreated(fun() {
      this.checkboxValue = this.value.toString()
    }, __ins)
    onMounted(fun() {
      this.`$`.`$waitNativeRender`(fun() {
        this.`$uniCheckboxElement` = this.`$el` as UniCheckboxElement
        this.`$uniCheckboxElement`!!._getChecked = this._getChecked
        this.`$uniCheckboxElement`!!._setChecked = this._setChecked
        this.`$uniCheckboxElement`!!._initialChecked = this._getChecked()
        // Resolves attribute lookups on the element against this component's props
        this.`$uniCheckboxElement`!!._getAttribute = fun(key: String): String? {
          val keyString = camelize(key)
          if (this.`$props`.has(keyString)) {
            val value = this.`$props`[keyString]
            if (value != null) {
              return value.toString()
            }
            return ""
          }
          return null
        }
      })
      `$dispatch`(this, "CheckboxGroup", "_checkboxGroupUpdateHandler", this, "add")
    }, __ins)
    onBeforeUnmount(fun() {
      `$dispatch`(this, "CheckboxGroup", "_checkboxGroupUpdateHandler", this, "remove")
    }, __ins)
    this.`$watch`(fun(): Boolean {
      return this.checked
    }, fun(kVal: Boolean) {
      this.checkboxChecked = kVal
    })
    this.`$watch`(fun(): Any {
      return this.value
    }, fun(kVal: Any) {
      this.checkboxValue = kVal.toString()
    })
  }
  open var checked: Boolean
    get() {
      return this.`$props`["checked"] as Boolean
    }
    set(value) {
      this.`$props`["checked"] = value
    }
  open var disabled: Boolean
    get() {
      return this.`$props`["disabled"] as Boolean
    }
    set(value) {
      this.`$props`["disabled"] = value
    }
  open var value: Any
    get() {
      return this.`$props`["value"] as Any
    }
    set(value) {
      this.`$props`["value"] = value
    }
  open var color: String
    get() {
      return this.`$props`["color"] as String
    }
    set(value) {
      this.`$props`["color"] = value
    }
  open var backgroundColor: String
    get() {
      return this.`$props`["backgroundColor"] as String
    }
    set(value) {
      this.`$props`["backgroundColor"] = value
    }
  open var borderColor: String
    get() {
      return this.`$props`["borderColor"] as String
    }
    set(value) {
      this.`$props`["borderColor"] = value
    }
  open var activeBackgroundColor: String
    get() {
      return this.`$props`["activeBackgroundColor"] as String
    }
    set(value) {
      this.`$props`["activeBackgroundColor"] = value
    }
  open var activeBorderColor: String
    get() {
      return this.`$props`["activeBorderColor"] as String
    }
    set(value) {
      this.`$props`["activeBorderColor"] = value
    }
  open var iconColor: String
    get() {
      return this.`$props`["iconColor"] as String
    }
    set(value) {
      this.`$props`["iconColor"] = value
    }
  open var foreColor: String
    get() {
      return this.`$props`["foreColor"] as String
    }
    set(value) {
      this.`$props`["foreColor"] = value
    }
  open var `$uniCheckboxElement`: UniCheckboxElement?
    get() {
      return this.`$data`["\$uniCheckboxElement"] as UniCheckboxElement?
    }
    set(value) {
      this.`$data`["\$uniCheckboxElement"] = value
    }
  open var icon: String
    get() {
      return this.`$data`["icon"] as String
    }
    set(value) {
      this.`$data`["icon"] = value
    }
  open var checkboxChecked: Boolean
    get() {
      return this.`$data`["checkboxChecked"] as Boolean
    }
    set(value) {
      this.`$data`["checkboxChecked"] = value
    }
  open var checkboxValue: String
    get() {
      return this.`$data`["checkboxValue"] as String
    }
    set(value) {
      this.`$data`["checkboxValue"] = value
    }
  open var checkedStyle: String
    get() {
      return this.`$data`["checkedStyle"] as String
    }
    set(value) {
      this.`$data`["checkedStyle"] = value
    }
  open var uncheckedStyle: String
    get() {
      return this.`$data`["uncheckedStyle"] as String
    }
    set(value) {
      this.`$data`["uncheckedStyle"] = value
    }
  open var iconStyle: String
    get() {
      return this.`$data`["iconStyle"] as String
    }
    set(value) {
      this.`$data`["iconStyle"] = value
    }
  open var _onClick = ::gen__onClick_fn
  open var _getChecked = ::gen__getChecked_fn
  open var _setChecked = ::gen__setChecked_fn
  override fun `$render`(): Any? {
    val _ctx = this
    val _cache = this.`$`.renderCache
    return _cE("uni-checkbox-element", _uM("dataUncType" to "uni-checkbox", "onClick" to _ctx._onClick, "class" to "uni-checkbox"), _uA(
      _cE("view", _uM("class" to "uni-checkbox-input", "style" to _nS(if (_ctx.checkboxChecked) {
          _ctx.checkedStyle
      } else {
          _ctx.uncheckedStyle
      })), _uA(
        if (isTrue(_ctx.checkboxChecked)) {
          _cE("text", _uM("key" to 0, "class" to "uni-icon", "style" to _nS(_ctx.iconStyle)), _tD(_ctx.icon), 5 /* TEXT, STYLE */)
        } else {
          _cC("v-if", true)
        }
      ), 4 /* STYLE */),
      renderSlot(_ctx.`$slots`, "default")
    ), 8, _uA(
      "onClick"
    ))
  }
  override fun data(): Map<String, Any?> {
    return _uM("\$uniCheckboxElement" to null, "icon" to "\uea08", "checkboxChecked" to this.`$props`["checked"] as Boolean, "checkboxValue" to "", "checkedStyle" to computed(fun(): String {
      if (this.disabled) {
        return "backgroundColor:#e1e1e1;borderColor:#d1d1d1"
      }
      return "backgroundColor:" + this.activeBackgroundColor + ";borderColor:" + this.activeBorderColor
    }), "uncheckedStyle" to computed(fun(): String {
      if (this.disabled) {
        return "backgroundColor:#e1e1e1;borderColor:#d1d1d1"
      }
      return "backgroundColor:" + this.backgroundColor + ";borderColor:" + this.borderColor
    }), "iconStyle" to computed(fun(): String {
      if (this.disabled) {
        return "color: #adadad;"
      }
      var color = ""
      if (this.foreColor.length > 0) {
        color = this.foreColor
      } else if (this.iconColor.length > 0) {
        color = this.iconColor
      } else {
        color = this.color
      }
      return "color:" + color
    }))
  }
  open fun gen__onClick_fn() {
    if (this.disabled) {
      return;
    }
    this.checkboxChecked = !this.checkboxChecked;
    `$dispatch`(this, "CheckboxGroup", "_changeHandler");
  }
  open fun gen__getChecked_fn(): Boolean {
    return this.checkboxChecked;
  }
  open fun gen__setChecked_fn(value: Boolean) {
    this.checkboxChecked = value;
  }
  companion object {
    init {
      registerComponent()
    }
    var name = "Checkbox"
    var inheritAttrs = true
    var inject: Map<String, Map<String, Any?>> = _uM()
    var emits: Map<String, Any?> = _uM()
    var props = _nP(_uM("checked" to _uM("type" to "Boolean", "default" to false), "disabled" to _uM("type" to "Boolean", "default" to false), "value" to _uM("default" to ""), "color" to _uM("type" to "String", "default" to "#007aff"), "backgroundColor" to _uM("type" to "String", "default" to "#ffffff"), "borderColor" to _uM("type" to "String", "default" to "#d1d1d1"), "activeBackgroundColor" to _uM("type" to "String", "default" to "#ffffff"), "activeBorderColor" to _uM("type" to "String", "default" to "#d1d1d1"), "iconColor" to _uM("type" to "String", "default" to ""), "foreColor" to _uM("type" to "String", "default" to "")))
    var propsNeedCastKeys = _uA(
      "checked",
      "disabled",
      "value",
      "color",
      "backgroundColor",
      "borderColor",
      "activeBackgroundColor",
      "activeBorderColor",
      "iconColor",
      "foreColor"
    )
    fun registerComponent() {
      UniSDKEngine.registerUniComponent("uni-checkbox-element", ViewComponent::class.java, UniCheckboxElement::class.java)
    }
    val styles: Map<String, Map<String, Map<String, Any>>> by lazy {
      _nCS(_uA(
        styles0
      ))
    }
    val styles0: Map<String, Map<String, Map<String, Any>>>
      get() {
        return _uM("uni-checkbox" to _uM("" to _uM("flexDirection" to "row", "alignItems" to "center")), "uni-checkbox-input" to _uM("" to _uM("justifyContent" to "center", "alignItems" to "center", "position" to "relative", "borderTopWidth" to 1, "borderRightWidth" to 1, "borderBottomWidth" to 1, "borderLeftWidth" to 1, "borderTopStyle" to "solid", "borderRightStyle" to "solid", "borderBottomStyle" to "solid", "borderLeftStyle" to "solid", "borderTopLeftRadius" to 3, "borderTopRightRadius" to 3, "borderBottomRightRadius" to 3, "borderBottomLeftRadius" to 3, "width" to 22, "height" to 22, "marginRight" to 5, "boxSizing" to "content-box")), "uni-icon" to _uM("" to _uM("fontFamily" to "uni-icon", "fontSize" to 16)))
      }
    var components: Map<String, CreateVueComponent> = _uM()
  }
}
