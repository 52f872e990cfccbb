package io.dcloud.uniapp.framework

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniResizeObserver
import io.dcloud.uniapp.runtime.UniScrollEvent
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
import io.dcloud.uniapp.vue._nP
import io.dcloud.uniapp.vue.shared._nS
import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.minus
import io.dcloud.uts.rem
import io.dcloud.uts.times

open class UniPickerViewColumn : VueComponent {
    constructor(__ins: ComponentInternalInstance) : super(__ins) {
        onCreated(fun(){
            var pickerView = (if (this.`$`.parent?.options?.name == "PickerView") {
                this.`$`.parent
            } else {
                null
            });
            if (pickerView != null) {
                pickerView.proxy!!.`$callMethod`("_pickerViewUpdateHandler", this, "add");
                current = pickerView.proxy!!.`$callMethod`("getItemValue", this) as Number;
            }
        }, __ins);
        onMounted(fun(){
            this.`$`.`$waitNativeRender`(fun(){
                (init as (() -> Unit)).invoke();
            });
        }, __ins);
        onBeforeUnmount(fun(){
            if (`$uniResizeObserver` != null) {
                `$uniResizeObserver`!!.disconnect();
            }
            `$dispatch`(this, "PickerView", "_pickerViewUpdateHandler", this, "remove");
        }, __ins);
        this.`$watch`(fun(): Any? {
            return current
        }, fun(current: Number, oldCurrent: Number){
            if (_isMounted && current != oldCurrent) {
                `$dispatch`(this, "PickerView", "setItemValue", this, current);
            }
        });
    }
    open var `$uniPickerViewColumnElement`: UniPickerViewColumnElement? by `$data`;
    open var height: Number by `$data`;
    open var indicatorHeight: Number by `$data`;
    open var current: Number by `$data`;
    open var scrollToElementTime: Number by `$data`;
    open var maskTopStyle: String by `$data`;
    open var maskBottomStyle: String by `$data`;
    open var indicatorStyle: String by `$data`;
    open var contentStyle: String by `$data`;
    open var _isMounted: Boolean by `$data`;
    open var `$uniResizeObserver`: UniResizeObserver? by `$data`;
    open var indicatorStyleRes: String by `$data`;
    open var maskTopStyleRes: String by `$data`;
    open var maskBottomStyleRes: String by `$data`;
    override fun data(): Map<String, Any?> {
        return _uM("\$uniPickerViewColumnElement" to null, "height" to 0, "indicatorHeight" to 0, "current" to 0, "scrollToElementTime" to 0, "maskTopStyle" to "", "maskBottomStyle" to "", "indicatorStyle" to "", "contentStyle" to "", "_isMounted" to false, "\$uniResizeObserver" to null, "indicatorStyleRes" to computed(fun(): String {
            var pickerView = (if (this.`$`.parent?.options?.name == "PickerView") {
                this.`$`.parent
            } else {
                null
            });
            return "" + pickerView?.props?.get("indicatorStyle") as String + indicatorStyle;
        }
        ), "maskTopStyleRes" to computed(fun(): String {
            var pickerView = (if (this.`$`.parent?.options?.name == "PickerView") {
                this.`$`.parent
            } else {
                null
            });
            return "" + pickerView?.props?.get("maskTopStyle") as String + maskTopStyle;
        }
        ), "maskBottomStyleRes" to computed(fun(): String {
            var pickerView = (if (this.`$`.parent?.options?.name == "PickerView") {
                this.`$`.parent
            } else {
                null
            });
            return "" + pickerView?.props?.get("maskBottomStyle") as String + maskBottomStyle;
        }
        ));
    }
    open var init = ::gen_init_fn;
    open fun gen_init_fn() {
        height = (this.`$el` as UniElement).offsetHeight;
        indicatorHeight = (this.`$refs`["indicator"] as UniElement).offsetHeight;
        val padding = (height - indicatorHeight) / 2;
        val maskPosition = "" + (height - padding) + "px";
        maskTopStyle = this.maskTopStyle + ";bottom:" + maskPosition;
        maskBottomStyle = this.maskBottomStyle + ";top:" + maskPosition;
        indicatorStyle = this.indicatorStyle + ";top:" + padding + "px";
        contentStyle = "padding-top:" + padding + "px;padding-bottom:" + padding + "px";
        this.`$nextTick`(fun(){
            if (current != 0) {
                setCurrent(current);
            }
            this._isMounted = true;
        });
    }
    open var onScrollend = ::gen_onScrollend_fn;
    open fun gen_onScrollend_fn(e: UniScrollEvent) {
        if (Date.now() - scrollToElementTime < 200) {
            return;
        }
        if (indicatorHeight == 0) {
            return;
        }
        val y = e.detail.scrollTop;
        val current = Math.round(y / indicatorHeight);
        if (y % indicatorHeight != 0) {
            setCurrent(current);
        } else {
            this.current = current;
        }
    }
    open var setCurrent = ::gen_setCurrent_fn;
    open fun gen_setCurrent_fn(current: Number) {
        var scrollTop = current * indicatorHeight;
        (this.`$refs`["scroll-view"] as UniElement).setAnyAttribute("scroll-top", scrollTop);
        this.current = current;
        this.scrollToElementTime = Date.now();
    }
    companion object {
        var name = "PickerViewColumn";
        val styles: Map<String, Map<String, Map<String, Any?>>> by lazy {
            getStyles0();
        }
        var inheritAttrs = true;
        var inject: Map<String, Map<String, Any?>> = _uM();
        var emits = _uM<String, Any?>();
        var props = _nP(_uM<String, Map<String, Any?>>());
        var propsNeedCastKeys = _uA<String>();
        var components: Map<String, CreateVueComponent> = _uM();
        fun getStyles0():Map<String ,Map<String ,Map<String ,Any?>>> {
            return Map(_uA(
                _uA(
                    "uni-picker-view-column",
                    Map<String, Any?>(_uA(_uA("", Map<String, Any?>(_uA(_uA("flex", 1), _uA("position", "relative"), _uA("alignItems", "stretch"), _uA("overflow", "hidden"))))))
                ),
                _uA(
                    "uni-picker-view-mask",
                    Map<String, Any?>(_uA(_uA("", Map<String, Any?>(_uA(_uA("position", "absolute"), _uA("top", 0), _uA("left", 0), _uA("right", 0), _uA("bottom", 0), _uA("pointerEvents", "none"))))))
                ),
                _uA(
                    "uni-picker-view-mask-top",
                    Map<String, Any?>(_uA(_uA("", Map<String, Any?>(_uA(_uA("bottom", 0), _uA("backgroundImage", "linear-gradient(\n    to bottom,\n    rgba(255, 255, 255, 0.95),\n    rgba(255, 255, 255, 0.6)\n  )"))))))
                ),
                _uA(
                    "uni-picker-view-mask-bottom",
                    Map<String, Any?>(_uA(_uA("", Map<String, Any?>(_uA(_uA("top", 0), _uA("backgroundImage", "linear-gradient(\n    to top,\n    rgba(255, 255, 255, 0.95),\n    rgba(255, 255, 255, 0.6)\n  )"))))))
                ),
                _uA(
                    "uni-picker-view-group",
                    Map<String, Any?>(_uA(_uA("", Map<String, Any?>(_uA(_uA("flexDirection", "column"), _uA("position", "absolute"), _uA("top", 0), _uA("left", 0), _uA("right", 0), _uA("bottom", 0))))))
                ),
                _uA(
                    "uni-picker-view-content",
                    Map<String, Any?>(_uA(_uA("", Map<String, Any?>(_uA(_uA("flexDirection", "column"), _uA("paddingTop", 0), _uA("paddingRight", 0), _uA("paddingBottom", 0), _uA("paddingLeft", 0))))))
                ),
                _uA(
                    "uni-picker-view-indicator",
                    Map<String, Any?>(_uA(_uA("", Map<String, Any?>(_uA(_uA("position", "absolute"), _uA("left", 0), _uA("right", 0), _uA("top", 0), _uA("height", 34), _uA("borderTopColor", "#e5e5e5"), _uA("borderRightColor", "#e5e5e5"), _uA("borderBottomColor", "#e5e5e5"), _uA("borderLeftColor", "#e5e5e5"), _uA("borderTopWidth", 1), _uA("borderBottomWidth", 1), _uA("pointerEvents", "none"))))))
                ),
            ));
        }
        fun registerComponent() {
            UniSDKEngine.registerUniComponent("uni-picker-view-column-element", ViewComponent::class.java, UniPickerViewColumnElement::class.java);
        }
        init {
            registerComponent();
        }
    }
    override fun `$render`(): Any? {
        with(this) {
            val _cache = this.`$`.renderCache;
            return _cE("uni-picker-view-column-element", _uM("class" to "uni-picker-view-column"), _uA(
                _cE("scroll-view", _uM("class" to "uni-picker-view-group", "show-scrollbar" to false, "deceleration-rate" to 0.3, "scrollY" to true, "onScrollend" to onScrollend, "scroll-with-animation" to _isMounted, "ref" to "scroll-view"), _uA(
                    _cE("view", _uM("ref" to "content", "class" to "uni-picker-view-content", "style" to _nS(contentStyle)), _uA(
                        renderSlot(`$slots`, "default")
                    ), 4 /* STYLE */)
                ), 40 /* PROPS, HYDRATE_EVENTS */, _uA(
                    "onScrollend",
                    "scroll-with-animation"
                )),
                _cE("view", _uM("class" to "uni-picker-view-mask"), _uA(
                    _cE("view", _uM("class" to "uni-picker-view-mask uni-picker-view-mask-top", "style" to _nS(maskTopStyleRes)), null, 4 /* STYLE */),
                    _cE("view", _uM("class" to "uni-picker-view-mask uni-picker-view-mask-bottom", "style" to _nS(maskBottomStyleRes)), null, 4 /* STYLE */)
                )),
                _cE("view", _uM("ref" to "indicator", "class" to "uni-picker-view-indicator", "style" to _nS(indicatorStyleRes)), null, 4 /* STYLE */)
            ));
        }
    }
}
