package io.dcloud.uniapp.framework

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.ui.component.ViewComponent
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uniapp.vue.WatchOptions
import io.dcloud.uniapp.vue.onCreated
import io.dcloud.uniapp.vue.onMounted
import io.dcloud.uniapp.vue.renderSlot
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue._nCS
import io.dcloud.uniapp.vue._nP
import io.dcloud.uniapp.vue.shared.camelize
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import io.dcloud.uts.compareTo

open class UniPickerViewComponent : VueComponent {
  constructor(__ins: ComponentInternalInstance) : super(__ins) {
    onCreated(fun() {}, __ins)
    onMounted(fun() {
        this.`$`.`$waitNativeRender`(fun() {
            this.`$uniPickerViewElement` = this.`$el` as UniPickerViewElement
            // Attributes are resolved from the camelized prop of the same name
            this.`$uniPickerViewElement`!!._getAttribute = fun(key: String): String? {
                val keyString = camelize(key)
                if (this.`$props`.has(keyString)) {
                    return this.`$props`[keyString]?.toString() ?: ""
                }
                return null
            }
        }
        )
    }, __ins)
    this.`$watch`(fun(): Any? {
        return this.value
    }, fun(kVal: UTSArray<Number>) {
        kVal.forEach(fun(kValue: Number, index: Number) {
            if (this.`$items`.length > index) {
                val item = this.`$items`[index]
                item.`$callMethod`("setCurrent", kValue)
            }
        })
        this.valueSync = kVal.slice()
    }
    , WatchOptions(null, true))
  }

  override fun `$render`(): Any? {
    val _ctx = this
    val _cache = this.`$`.renderCache
    return _cE("uni-picker-view-element", _uM("class" to "uni-picker-view"), _uA(_cE("view", _uM("class" to "uni-picker-view-wrapper"), _uA(
        renderSlot(_ctx.`$slots`, "default")
    ))))
  }

  open var value: UTSArray<Number> by `$props`

  open var indicatorStyle: String by `$props`

  open var maskTopStyle: String by `$props`

  open var maskBottomStyle: String by `$props`

  open var `$uniPickerViewElement`: UniPickerViewElement? by `$data`

  open var `$items`: UTSArray<VueComponent> by `$data`

  open var valueSync: UTSArray<Number> by `$data`

  override fun data(): Map<String, Any?> {
    return _uM("\$uniPickerViewElement" to null, "\$items" to _uA<VueComponent>(), "valueSync" to _uA<Number>())
  }

  open var _pickerViewUpdateHandler = ::gen__pickerViewUpdateHandler_fn

  open fun gen__pickerViewUpdateHandler_fn(vm: VueComponent, type: String) {
    if (type == "add") {
        this.`$items`.push(vm)
        if (this.`$items`.length > this.valueSync.length) {
            this.valueSync.push(0)
        }
    } else {
        val index = this.`$items`.indexOf(vm)
        if (index != -1) {
            this.`$items`.splice(index, 1)
            this.valueSync.splice(index, 1)
        }
    }
  }

  open var getItemValue = ::gen_getItemValue_fn

  open fun gen_getItemValue_fn(vm: VueComponent): Number {
    val index = this.`$items`.indexOf(vm)
    if (index != -1 && this.value.length > index) {
        return this.value[index]
    }
    return 0
  }

  open var setItemValue = ::gen_setItemValue_fn

  open fun gen_setItemValue_fn(vm: VueComponent, kVal: Number) {
    val index = this.`$items`.indexOf(vm)
    if (index != -1) {
        if (this.valueSync.length > index) {
            this.valueSync[index] = kVal
        }
        this.`$emit`("change", initUniCustomEvent(this.`$uniPickerViewElement`!!, UniPickerViewChangeEvent(this.valueSync.slice())))
    }
  }

  companion object {
    init {
        registerComponent()
    }

    var name: String = "PickerView"

    fun registerComponent() {
        UniSDKEngine.registerUniComponent("uni-picker-view-element", ViewComponent::class.java, UniPickerViewElement::class.java)
    }

    val styles: Map<String, Map<String, Map<String, Any>>> by lazy(fun(): Map<String, Map<String, Map<String, Any>>> {
        return _nCS(_uA(
            styles0
        ))
    }
    )

    val styles0: Map<String, Map<String, Map<String, Any>>>
      get() {
        return Map(_uA(
            _uA("uni-picker-view", Map<String, Any?>(_uA(_uA("", Map<String, Any?>(_uA(
                _uA("position", "relative")
            )))))),
            _uA("uni-picker-view-wrapper", Map<String, Any?>(_uA(_uA("", Map<String, Any?>(_uA(
                _uA("display", "flex"),
                _uA("flexDirection", "row"),
                _uA("position", "absolute"),
                _uA("top", 0),
                _uA("left", 0),
                _uA("right", 0),
                _uA("bottom", 0),
                _uA("overflow", "hidden")
            ))))))
        ))
      }

    var inheritAttrs: Boolean = true

    var inject: Map<String, Map<String, Any?>> = _uM()

    var emits: Map<String, Any?> = _uM()

    var props: Map<String, Map<String, Any?>> = _nP(_uM("value" to _uM("type" to "Array", "default" to _uA<Number>()), "indicatorStyle" to _uM("type" to "String", "default" to ""), "maskTopStyle" to _uM("type" to "String", "default" to ""), "maskBottomStyle" to _uM("type" to "String", "default" to "")))

    var propsNeedCastKeys: UTSArray<String> = _uA(
        "value",
        "indicatorStyle",
        "maskTopStyle",
        "maskBottomStyle"
    )

    var components: Map<String, CreateVueComponent> = _uM()
  }
}
