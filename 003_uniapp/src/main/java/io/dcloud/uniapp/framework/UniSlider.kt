package io.dcloud.uniapp.framework

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.runtime.DrawableContext
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.runtime.UniResizeObserver
import io.dcloud.uniapp.runtime.UniTouchEvent
import io.dcloud.uniapp.ui.component.ViewComponent
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue._nP
import io.dcloud.uniapp.vue.computed
import io.dcloud.uniapp.vue.onMounted
import io.dcloud.uniapp.vue.shared._nS
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSNumber
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.parseFloat
import io.dcloud.uts.parseInt
import io.dcloud.uts.plus
import io.dcloud.uts.rem
import io.dcloud.uts.split
import io.dcloud.uts.times
import io.dcloud.uts.toFixed

@Suppress("UNCHECKED_CAST", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER", "NAME_SHADOWING")
open class UniSlider : VueComponent {
  constructor(__ins: ComponentInternalInstance) : super(__ins) {
    onMounted(fun(){
      this.`$`.`$waitNativeRender`(fun(){
        this.`$sliderElement` = this.`$el` as UniSliderElement;
        this.`$sliderElement`!!._initialValue = this.value;
        this.`$sliderElement`!!.value = this.value;
        this.`$drawContext` = this.`$sliderElement`!!.getDrawableContext();
        this._onLayout();
        this._onRender();
        this.`$sliderElement`!!.onValueChanged = fun(_: Number) { this._onRender() };
      });
      this.`$watch`(fun(): Any? {
        return this.showValue
      }, fun() {
        this._onLayout();
        this._onRender();
      });
      this.`$watch`(fun(): Any? {
        return this.internalBlockSize
      }, fun() {
        this._onLayout();
        this._onRender();
      });
    }   , __ins);
    this.`$watch`(fun(): Any? {
      return this.value
    }, fun(newVal: Number) {
      this.`$sliderElement`!!.value = newVal;
    });
  }
  override fun `$render`(): Any? {
    val _cache = this.`$`.renderCache;
    return _cE("uni-slider-element", _uM("class" to "uni-slider-element", "style" to _nS(_uM("height" to this.sliderHeight)), "onTouchstart" to this._onTouchStart, "onTouchmove" to this._onTouchMove, "onTouchend" to this._onTouchEnd), null, 44, _uA(
      "onTouchstart",
      "onTouchmove",
      "onTouchend"
    ));
  }
  open var min: Number by `$props`;
  open var max: Number by `$props`;
  open var value: Number by `$props`;
  open var step: Number by `$props`;
  open var disabled: Boolean by `$props`;
  open var backgroundColor: String by `$props`;
  open var activeBackgroundColor: String by `$props`;
  open var activeColor: String by `$props`;
  open var blockColor: String by `$props`;
  open var foreColor: String by `$props`;
  open var valueColor: String by `$props`;
  open var blockSize: Number by `$props`;
  open var showValue: Boolean by `$props`;
  open var `$sliderElement`: UniSliderElement? by `$data`;
  open var `$sliderWidth`: Number by `$data`;
  open var `$sliderTrackWidth`: Number by `$data`;
  open var `$sliderOffsetX`: Number by `$data`;
  open var `$touchStartFlag`: Boolean by `$data`;
  open var `$touchDownX`: Number by `$data`;
  open var `$touchDownY`: Number by `$data`;
  open var `$activeStatus`: Number by `$data`;
  open var `$disableThumb`: Boolean by `$data`;
  open var `$activeThumb`: Boolean by `$data`;
  open var `$drawContext`: DrawableContext? by `$data`;
  open var `$uniResizeObserver`: UniResizeObserver? by `$data`;
  open var sliderHeight: String by `$data`;
  open var internalBlockSize: Number by `$data`;
  override fun data(): Map<String, Any?> {
    return _uM("\$sliderElement" to null, "\$sliderWidth" to 0, "\$sliderTrackWidth" to 0, "\$sliderOffsetX" to 0, "\$touchStartFlag" to false, "\$touchDownX" to 0, "\$touchDownY" to 0, "\$activeStatus" to 0, "\$disableThumb" to false, "\$activeThumb" to false, "\$drawContext" to null, "\$uniResizeObserver" to null, "sliderHeight" to computed(fun(): String {
      return (internalBlockSize + SLIDER_THUMB_SHADOW * 2) + "px";
    }), "internalBlockSize" to computed(fun(): Number {
      return Math.min(Math.max(blockSize, SLIDER_BLOCK_SIZE_MIN_VALUE), SLIDER_BLOCK_SIZE_MAX_VALUE);
    }));
  }
  open var _onTouchStart = ::gen__onTouchStart_fn;
  open var _onTouchMove = ::gen__onTouchMove_fn;
  open var _onTouchEnd = ::gen__onTouchEnd_fn;
  open var _pointInThumbArea = ::gen__pointInThumbArea_fn;
  open var _pointInValueArea = ::gen__pointInValueArea_fn;
  open var _onTrackInputChange = ::gen__onTrackInputChange_fn;
  open var _onLayout = ::gen__onLayout_fn;
  open var _onRender = ::gen__onRender_fn;
  open var _getValuePercentage = ::gen__getValuePercentage_fn;
  open fun gen__onTouchStart_fn(e: UniTouchEvent) {
    if (this.disabled) {
      return;
    }
    if (e.changedTouches.length == 1 && !this.`$touchStartFlag`) {
      this.`$activeStatus` = 0;
      this.`$touchDownX` = e.changedTouches[0].pageX;
      this.`$touchDownY` = e.changedTouches[0].pageY;
      if (this._pointInValueArea(e.changedTouches[0].pageX) == true) {
        e.preventDefault();
        return;
      }
      this.`$touchStartFlag` = true;
    }
  }
  open fun gen__onTouchMove_fn(e: UniTouchEvent) {
    if (this.disabled) {
      return;
    }
    // $activeStatus: 0 undecided, 1 horizontal drag, 2 vertical gesture (ignored)
    if (e.changedTouches.length == 1 && this.`$touchStartFlag`) {
      val x: Number = e.changedTouches[0].pageX;
      val y: Number = e.changedTouches[0].pageY;
      if (this.`$activeStatus` == 2) {
        return;
      }
      val deltaX = Math.abs(this.`$touchDownX` - x);
      val deltaY = Math.abs(this.`$touchDownY` - y);
      if (this.`$activeStatus` != 1) {
        if (deltaX <= SCALED_TOUCH_SLOP && deltaY >= SCALED_TOUCH_SLOP) {
          this.`$activeStatus` = 2;
          return;
        } else if (deltaX >= SCALED_TOUCH_SLOP && deltaY <= SCALED_TOUCH_SLOP) {
          this.`$activeStatus` = 1;
          e.preventDefault();
        }
      }
      if (this.`$activeStatus` != 1) {
        return;
      }
      this._onTrackInputChange(x);
      this.`$emit`("changing", initUniCustomEvent(this.`$sliderElement`!! as UniElement, UniSliderChangeEvent("changing", this.`$sliderElement`!!.value) as UniEvent));
    }
  }
  open fun gen__onTouchEnd_fn(e: UniTouchEvent) {
    if (this.disabled) {
      return;
    }
    if (this.`$touchStartFlag`) {
      this.`$touchStartFlag` = false;
      this.`$touchDownX` = 0;
      this.`$touchDownY` = 0;
      if (this.`$activeStatus` == 2) {
        return;
      }
      this._onTrackInputChange(e.changedTouches[0].pageX);
      this.`$emit`("change", initUniCustomEvent(this.`$sliderElement`!! as UniElement, UniSliderChangeEvent("change", this.`$sliderElement`!!.value) as UniEvent));
    }
  }
  open fun gen__pointInThumbArea_fn(x: Number): Boolean {
    val valueWidth = this.`$sliderTrackWidth` * this._getValuePercentage();
    val thumbX = this.`$sliderOffsetX` + valueWidth;
    if (x > thumbX && x < thumbX + this.internalBlockSize) {
      return true;
    }
    return false;
  }
  open fun gen__pointInValueArea_fn(x: Number): Boolean {
    if (x > this.`$sliderOffsetX` + this.`$sliderTrackWidth` + this.internalBlockSize / 2) {
      return true;
    }
    return false;
  }
  open fun gen__onTrackInputChange_fn(x: Number): Unit {
    var x = x;
    x -= this.`$sliderOffsetX`;
    if (x < 0) {
      x = 0;
    }
    if (x > this.`$sliderTrackWidth`) {
      x = this.`$sliderTrackWidth`;
    }
    val percentage: Number = x / this.`$sliderTrackWidth`;
    var value = this.min + (this.max - this.min) * percentage;
    if (percentage > 0 && percentage < 1) {
      value -= value % this.step;
    }
    if (UTSNumber.isInteger(step)) {
      this.`$sliderElement`!!.value = parseInt(value + "");
    } else {
      val stepPair = this.step.toString().split(".");
      this.`$sliderElement`!!.value = parseFloat(value.toFixed((stepPair[1] as String).length));
      val valuePair = this.`$sliderElement`!!.value.toString().split(".");
      if (valuePair.length > 1 && parseInt(valuePair[1]) == 0) {
        this.`$sliderElement`!!.value = parseInt(valuePair[0]);
      }
    }
  }
  open fun gen__onLayout_fn(): Unit {
    this.`$sliderWidth` = this.`$sliderElement`?.offsetWidth!!;
    this.`$sliderOffsetX` = this.`$sliderElement`?.getBoundingClientRect()?.x!! + this.internalBlockSize / 2;
    this.`$sliderTrackWidth` = this.`$sliderWidth` - this.internalBlockSize;
    if (this.showValue) {
      this.`$sliderTrackWidth` -= SLIDER_VALUE_WIDTH;
    }
  }
  open fun gen__onRender_fn(): Unit {
    this.`$drawContext`!!.reset();
    val radius = this.internalBlockSize / 2;
    val centerY = SLIDER_THUMB_SHADOW + radius;
    val valueWidth = this.`$sliderTrackWidth` * this._getValuePercentage();
    val thumbCenterX = valueWidth + radius;
    val lineBgX = thumbCenterX + radius;
    val lineBgW = (this.`$sliderTrackWidth` - lineBgX) + this.internalBlockSize;
    if (lineBgW > 0) {
      this.`$drawContext`!!.fillStyle = this.backgroundColor;
      this.`$drawContext`!!.fillRect(lineBgX, centerY, lineBgW, SLIDER_TRACK_HEIGHT);
    }
    if (thumbCenterX > radius) {
      val activeBackgroundColor = if (this.activeBackgroundColor.length > 0) {
        this.activeBackgroundColor;
      } else {
        this.activeColor;
      }
      this.`$drawContext`!!.fillStyle = activeBackgroundColor;
      this.`$drawContext`!!.fillRect(0, centerY, valueWidth, SLIDER_TRACK_HEIGHT);
    }
    val foreColor = if (this.foreColor.length > 0) {
      this.foreColor;
    } else {
      this.blockColor;
    }
    this.`$drawContext`!!.fillStyle = foreColor;
    this.`$drawContext`!!.arc(thumbCenterX, centerY, radius, 0, 2 * Math.PI);
    this.`$drawContext`!!.fill();
    this.`$drawContext`!!.lineWidth = 1;
    run {
      var i: Number = 0;
      while(i < SLIDER_THUMB_SHADOW){
        this.`$drawContext`!!.strokeStyle = "rgba(100,100,100,0.0" + (4 - i) + ")";
        this.`$drawContext`!!.beginPath();
        this.`$drawContext`!!.arc(thumbCenterX, centerY, radius + i, 0, 2 * Math.PI);
        this.`$drawContext`!!.stroke();
        i++;
      }
    }
    if (this.showValue) {
      this.`$drawContext`!!.font = SLIDER_VALUE_FONT_SIZE + "px";
      this.`$drawContext`!!.fillStyle = this.valueColor;
      this.`$drawContext`!!.fillText(this.`$sliderElement`!!.value.toString(), (this.`$sliderTrackWidth` + this.internalBlockSize) + SLIDER_VALUE_LEFT, centerY + SLIDER_VALUE_FONT_SIZE / 2 - 1);
    }
    this.`$drawContext`!!.update();
  }
  open fun gen__getValuePercentage_fn(): Number {
    var value = this.`$sliderElement`!!.value;
    if (value < this.min) {
      value = this.min;
    }
    if (value > this.max) {
      value = this.max;
    }
    val percentage = (value - this.min) / (this.max - this.min);
    return percentage;
  }
  companion object {
    init {
      registerComponent();
    }
    var name = "Slider";
    val styles: Map<String, Map<String, Map<String, Any?>>> by lazy {
      styles0;
    }
    val styles0: Map<String, Map<String, Map<String, Any?>>>
      get() {
        return Map(_uA(_uA("uni-slider-element", Map<String, Any?>(_uA(_uA("", Map<String, Any?>(_uA(_uA("marginTop", 1), _uA("marginBottom", 1)))))))));
      }
    var inheritAttrs = true;
    var inject: Map<String, Map<String, Any?>> = _uM();
    var emits: Map<String, Any?> = _uM();
    var props = _nP(_uM("min" to _uM("type" to "Number", "default" to 0), "max" to _uM("type" to "Number", "default" to 100), "value" to _uM("type" to "Number", "default" to 0), "step" to _uM("type" to "Number", "default" to 1), "disabled" to _uM("type" to "Boolean", "default" to false), "backgroundColor" to _uM("type" to "String", "default" to "#e9e9e9"), "activeBackgroundColor" to _uM("type" to "String", "default" to ""), "activeColor" to _uM("type" to "String", "default" to "#007aff"), "blockColor" to _uM("type" to "String", "default" to "#ffffff"), "foreColor" to _uM("type" to "String", "default" to ""), "valueColor" to _uM("type" to "String", "default" to "#888888"), "blockSize" to _uM("type" to "Number", "default" to SLIDER_BLOCK_SIZE_MAX_VALUE), "showValue" to _uM("type" to "Boolean", "default" to false)));
    var propsNeedCastKeys = _uA(
      "min",
      "max",
      "value",
      "step",
      "disabled",
      "backgroundColor",
      "activeBackgroundColor",
      "activeColor",
      "blockColor",
      "foreColor",
      "valueColor",
      "blockSize",
      "showValue"
    );
    var components: Map<String, CreateVueComponent> = _uM();
    fun registerComponent() {
      UniSDKEngine.registerUniComponent("uni-slider-element", ViewComponent::class.java, io . dcloud . uniapp . framework . UniSliderElement::class.java);
    }
  }
}
