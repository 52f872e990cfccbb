package io.dcloud.uniapp.framework

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.runtime.UniCustomEvent
import io.dcloud.uniapp.ui.component.ViewComponent
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uniapp.vue._cC
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue._nP
import io.dcloud.uniapp.vue._tD
import io.dcloud.uniapp.vue.computed
import io.dcloud.uniapp.vue.onBeforeUnmount
import io.dcloud.uniapp.vue.onMounted
import io.dcloud.uniapp.vue.shared._nS
import io.dcloud.uniapp.vue.shared.isTrue
import io.dcloud.uts.Map
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import io.dcloud.uts.clearInterval
import io.dcloud.uts.compareTo
import io.dcloud.uts.plus
import io.dcloud.uts.setInterval
import io.dcloud.uts.times

open class UniProgress : VueComponent {
    constructor(__ins: ComponentInternalInstance) : super(__ins) {
        onMounted({
            // wait until the native view exists before touching the element
            this.`$`.`$waitNativeRender`({
                this.`$uniProgressElement` = this.`$el` as UniProgressElement?
                this._animate()
            })
        }, __ins)
        onBeforeUnmount({
            clearTimer()
        }, __ins)
        this.`$watch`({
            this.finalPercent
        }, { _: Number, oldVal: Number ->
            _lastPercent = oldVal
            clearTimer()
            _animate()
        })
    }
    open var _animate = ::gen__animate_fn
    open var clearTimer = ::gen_clearTimer_fn
    override fun `$render`(): Any? {
        val _ctx = this
        val _cache = this.`$`.renderCache
        return _cE("uni-progress-element", _uM("class" to "uni-progress"), _uA(
            _cE("view", _uM("class" to "uni-progress-bar", "style" to _nS(_ctx.barStyle)), _uA(
                _cE("view", _uM("class" to "uni-progress-inner-bar", "style" to _nS(_ctx.innerBarStyle)), null, 4 /* STYLE */)
            ), 4 /* STYLE */),
            if (isTrue(_ctx.showInfo)) {
                _cE("text", _uM("key" to 0, "class" to "uni-progress-info", "style" to _nS(_ctx.textStyle)), _tD(_ctx.curPercent + "%"), 5 /* TEXT, STYLE */)
            } else {
                _cC("v-if", true)
            }
        ))
    }
    open var percent: Number by `$props`
    open var showInfo: Boolean by `$props`
    open var borderRadius: Number by `$props`
    open var fontSize: Number by `$props`
    open var strokeWidth: Number by `$props`
    open var active: Boolean by `$props`
    open var activeColor: String by `$props`
    open var activeMode: String by `$props`
    open var backgroundColor: String by `$props`
    open var duration: Number by `$props`
    open var `$uniProgressElement`: UniProgressElement? by `$data`
    override fun data(): Map<String, Any?> {
        return _uM("\$uniProgressElement" to null, "curPercent" to 0, "_timerId" to 0, "_lastPercent" to 0, "barStyle" to computed({
            return@computed "height: " + this.strokeWidth + "px; borderRadius: " + this.borderRadius + "px; background-color: " + this.backgroundColor + ';'
        }), "textStyle" to computed({
            val fontSize = this.fontSize
            return@computed "fontSize: " + fontSize + "px; minWidth: " + (fontSize * 2) + "px;"
        }), "innerBarStyle" to computed({
            return@computed "width: " + this.curPercent + "%; height: " + this.strokeWidth + "px; background-color: " + this.activeColor + ';'
        }), "finalPercent" to computed({
            var percent: Number = this.percent
            if (percent > 100) {
                percent = 100
            }
            if (percent < 0) {
                percent = 0
            }
            return@computed percent
        }));
    }
    open var curPercent: Number by `$data`
    open var _timerId: Number by `$data`
    open var _lastPercent: Number by `$data`
    open var barStyle: String by `$data`
    open var textStyle: String by `$data`
    open var innerBarStyle: String by `$data`
    open var finalPercent: Number by `$data`
    open fun gen__animate_fn() {
        var percent: Number = this.finalPercent
        // 若未激活动画
        if (!active) {
            this.curPercent = percent
            return
        }
        // 如果更新的时候需要初始化动画
        this.curPercent = if (this.activeMode == "forwards") this._lastPercent else 0
        this._timerId = setInterval({
            if (this.curPercent >= percent) {
                this.clearTimer()
                this.curPercent = percent
                this.`$emit`("activeend", initUniCustomEvent(this.`$el`!!, UniCustomEvent("activeend", UniProgressActiveendEventDetail(percent))))
                return@setInterval
            }
            this.curPercent = this.curPercent + 1
        }, this.duration)
    }
    open fun gen_clearTimer_fn() {
        clearInterval(this._timerId)
    }
    companion object {
        init {
            registerComponent()
        }
        var name = "Progress"
        val styles: Map<String, Map<String, Map<String, Any?>>> by lazy {
            styles0
        }
        var inheritAttrs = true
        var inject = _uM<String, Map<String, Any?>>()
        var emits = _uM<String, Any?>("activeend" to null)
        var props = _nP(_uM("percent" to _uM("type" to "Number", "default" to 0), "showInfo" to _uM("type" to "Boolean", "default" to false), "borderRadius" to _uM("type" to "Number", "default" to 0), "fontSize" to _uM("type" to "Number", "default" to FONT_SIZE), "strokeWidth" to _uM("type" to "Number", "default" to STROKE_WIDTH), "active" to _uM("type" to "Boolean", "default" to false), "activeColor" to _uM("type" to "String", "default" to PRIMARY_COLOR), "activeMode" to _uM("type" to "String", "default" to "backwards"), "backgroundColor" to _uM("type" to "String", "default" to BACKGROUND_COLOR), "duration" to _uM("type" to "Number", "default" to ANIMATE_INTERVAL_DEFAULT)))
        var propsNeedCastKeys = _uA(
            "percent",
            "showInfo",
            "borderRadius",
            "fontSize",
            "strokeWidth",
            "active",
            "activeColor",
            "activeMode",
            "backgroundColor",
            "duration"
        )
        var components = _uM<String, CreateVueComponent>()
        val styles0: Map<String, Map<String, Map<String, Any?>>>
            get() {
                return Map(_uA(
                    _uA("uni-progress", Map<String, Any?>(_uA(_uA("", Map<String, Any?>(_uA(_uA("flexDirection", "row"), _uA("alignItems", "center"))))))),
                    _uA("uni-progress-bar", Map<String, Any?>(_uA(_uA("", Map<String, Any?>(_uA(_uA("flex", 1), _uA("overflow", "hidden"))))))),
                    _uA("uni-progress-info", Map<String, Any?>(_uA(_uA("", Map<String, Any?>(_uA(_uA("marginLeft", 15)))))))
                ))
            }
        fun registerComponent() {
            UniSDKEngine.registerUniComponent("uni-progress-element", ViewComponent::class.java, UniProgressElement::class.java)
        }
    }
}
