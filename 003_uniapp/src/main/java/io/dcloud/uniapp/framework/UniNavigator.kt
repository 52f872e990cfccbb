package io.dcloud.uniapp.framework

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.extapi.navigateBack
import io.dcloud.uniapp.extapi.navigateTo
import io.dcloud.uniapp.extapi.reLaunch
import io.dcloud.uniapp.extapi.redirectTo
import io.dcloud.uniapp.extapi.switchTab
import io.dcloud.uniapp.framework.extapi.NavigateBackOptions
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.framework.extapi.ReLaunchOptions
import io.dcloud.uniapp.framework.extapi.RedirectToOptions
import io.dcloud.uniapp.framework.extapi.SwitchTabOptions
import io.dcloud.uniapp.ui.component.ViewComponent
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue._nP
import io.dcloud.uniapp.vue.onMounted
import io.dcloud.uniapp.vue.renderSlot
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import io.dcloud.uts.console
import kotlin.reflect.KFunction

@Suppress("UNCHECKED_CAST", "USELESS_CAST")
open class UniNavigator(__ins: ComponentInternalInstance) : VueComponent(__ins) {
    init {
        onMounted(fun() {
            this.`$`.`$waitNativeRender`(fun() {
                // Once the native element exists, let it read attribute values from the props
                this.`$uniNavigatorElement` = this.`$el` as UniNavigatorElement?
                this.`$uniNavigatorElement`?._getAttribute = UniNavigatorPropLookup(this)
            })
        }, __ins)
    }
    open var url: String by `$props`
    open var openType: String by `$props`
    open var delta: Number by `$props`
    open var animationType: String by `$props`
    open var animationDuration: Number by `$props`
    open var hoverClass: String by `$props`
    open var hoverStopPropagation: Boolean by `$props`
    open var hoverStartTime: Number by `$props`
    open var hoverStayTime: Number by `$props`
    open var `$uniNavigatorElement`: UniNavigatorElement? by `$data`
    override fun data(): Map<String, Any?> {
        return _uM(
            "\$uniNavigatorElement" to null
        )
    }
    open fun gen__onClick_fn() {
        val animationType: String = if (animationType.length > 0) {
            this.animationType
        } else {
            "pop-out"
        }
        val animationDuration = this.animationDuration
        val url = this.url
        when (this.openType) {
            "switchTab" -> {
                switchTab(SwitchTabOptions(url))
            }
            "redirect" -> {
                redirectTo(RedirectToOptions(url))
            }
            "reLaunch" -> {
                reLaunch(ReLaunchOptions(url))
            }
            "navigateBack" -> {
                navigateBack(NavigateBackOptions(delta, animationType, animationDuration))
            }
            "exit" -> {
                UTSAndroid.exit()
            }
            "navigate" -> {
                val animationType: String = if (this.animationType.length > 0) {
                    this.animationType
                } else {
                    "pop-in"
                }
                navigateTo(NavigateToOptions(url, animationType, animationDuration))
            }
            else -> {
                console.log("<navigator/> openType attribute invalid")
            }
        }
    }
    open var _onClick: KFunction<Unit> = ::gen__onClick_fn
    override fun `$render`(): Any? {
        `$`.renderCache
        return _cE(
            "uni-navigator-element", _uM("onClick" to _onClick, "hoverClass" to hoverClass, "hoverStopPropagation" to hoverStopPropagation, "hoverStartTime" to hoverStartTime, "hoverStayTime" to hoverStayTime), _uA(
                renderSlot(`$slots`, "default")
            ), 8, _uA(
                "onClick",
                "hoverClass",
                "hoverStopPropagation",
                "hoverStartTime",
                "hoverStayTime"
            )
        )
    }
    companion object {
        init {
            registerComponent()
        }
        var name = "Navigator"
        var inheritAttrs = true
        var inject: Map<String, Map<String, Any?>> = _uM()
        var emits: Map<String, Any?> = _uM()
        var props = _nP(
            _uM("url" to _uM("type" to "String", "default" to ""), "openType" to _uM("type" to "String", "default" to "navigate"), "delta" to _uM("type" to "Number", "default" to 1), "animationType" to _uM("type" to "String", "default" to ""), "animationDuration" to _uM("type" to "Number", "default" to 300), "hoverClass" to _uM("type" to "String", "default" to "navigator-hover"), "hoverStopPropagation" to _uM("type" to "Boolean", "default" to false), "hoverStartTime" to _uM("type" to "Number", "default" to 50), "hoverStayTime" to _uM("type" to "Number", "default" to 600))
        )
        var propsNeedCastKeys = _uA(
            "url",
            "openType",
            "delta",
            "animationType",
            "animationDuration",
            "hoverClass",
            "hoverStopPropagation",
            "hoverStartTime",
            "hoverStayTime"
        )
        var components = _uM<String, CreateVueComponent>()
        fun registerComponent() {
            UniSDKEngine.registerUniComponent("uni-navigator-element", ViewComponent::class.java, UniNavigatorElement::class.java)
        }
        val styles: Map<String, Map<String, Map<String, Any?>>> by lazy {
            getStyles0()
        }
        fun getStyles0(): Map<String, Map<String, Map<String, Any?>>> {
            return Map(_uA<UTSArray<Any>>(_uA(
                "navigator-hover",
                Map<String, Any?>(_uA<UTSArray<Any>>(_uA(
                    "", Map<String, Any?>(_uA(
                        _uA("backgroundColor", "rgba(0,0,0,0.1)"),
                        _uA("opacity", 0.7)
                    ))
                )))
            )))
        }
    }
}
