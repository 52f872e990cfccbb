/*
 * Base class for a UI component that owns one Android host view and drives it from the component
 * data's style map, attribute map and event set. createComponentHostView builds the view through
 * initComponentView and binds it. bindData then sends each style and attribute through
 * setStyleProperty or setAttrProperty, and anything not handled there goes to a reflective setter
 * taken from the holder. updateComponentLayout starts any queued transform animations and measures
 * the host, growing it when there is an outer box shadow. Many border and shadow setters only
 * raise flags, and onRenderFinish reads those flags to apply borders and rebuild shadows. The host
 * background is one BorderDrawable, stacked in a LayerDrawable with the shadow layers when they
 * exist.
 */
package io.dcloud.uniapp.ui.component

import android.content.Context
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import io.dcloud.animation.AnimationItem
import io.dcloud.animation.BorderDrawable
import io.dcloud.animation.BoxShadowInfo
import io.dcloud.transition.BoxShadowBuilder
import io.dcloud.transition.HoverDelayHandler
import io.dcloud.transition.KeyframeAnimator
import io.dcloud.transition.PlainBitmapDrawable
import io.dcloud.transition.StackedLayerDrawable
import io.dcloud.transition.StyleTransition
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.dom.flexbox.CSSBoxSizing
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle.Edge
import io.dcloud.uniapp.dom.flexbox.FlexStyleShorthand.CORNER
import io.dcloud.uniapp.interfaces.Invoker
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.ui.IComponentHolder
import io.dcloud.uniapp.ui.gesture.GestureDispatcher
import io.dcloud.uniapp.ui.gesture.GestureObservable
import io.dcloud.uniapp.ui.view.IOverflow
import io.dcloud.uniapp.ui.view.UniView
import io.dcloud.uniapp.util.IViewGroupDrawingOrder
import io.dcloud.uniapp.util.LogUtils
import io.dcloud.uniapp.util.ReflectionUtils
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uniapp.util.ViewUtils
import io.dcloud.uts.Map
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.roundToInt

/**
 * Subclasses supply the view through initComponentView. proxy provides the page activity, the
 * fixed-view layer and the style callbacks. componentData holds the parsed styles, attributes,
 * events and layout results.
 */
abstract class BasicComponent<T : View>(
  val proxy: PageProxy,
  final override val componentData: IComponentData,
) : IComponent {

  /**
   * Null until createComponentHostView runs, and null again after deleteHostView or destroy. Most
   * setters test it and do nothing while it is null.
   */
  var mHostView: T? = null

  /**
   * Set from the page activity in createComponentHostView, or from proxy.context in
   * replaceHostView. Cleared by destroy.
   */
  private var mContext: Context? = null
  var mParent: IContainerComponent? = null

  /**
   * Created by addClickListener. One view click listener passes each click to every entry in this
   * list.
   */
  private var mHostClickListeners: MutableList<OnClickListener>? = null

  private var mFocusChangeListeners: ArrayList<OnFocusChangeListener>? = null

  /**
   * The last shadow built by BoxShadowBuilder. measureAndDecorate, setPadding and getViewLocation
   * read it to enlarge and offset the host. The three drawables below are layers that
   * backgroundDrawable combines.
   */
  private var mBoxShadowData: BoxShadowInfo? = null
  private var mBackgroundDrawable: BorderDrawable? = null
  private var mBoxShadowDrawable: PlainBitmapDrawable? = null
  private var mInsetBoxShadowDrawable: StackedLayerDrawable? = null

  private var mRippleBackground: Drawable? = null

  private var mBoxShadow: String = ""
  private var mHolder: IComponentHolder? = null

  /**
   * Created by addEvent or onHostViewInitialized, and registered again on a view passed to
   * replaceHostView.
   */
  internal var mGestureDetector: GestureDispatcher? = null

  private var isDestroyed = false

  /**
   * interceptFocusAndBlurEvent sets this in advance, which makes addEvent skip the default focus
   * listener.
   */
  private var mHasAddFocusListener = false //是否已经添加了events中的Focus事件

  /**
   * Null means setDisabled was never called; isDisabled() then reports false.
   */
  private var isDisabled: Boolean? = null
  override var id: String = componentData.id
  override var isLayoutRTL: Boolean = false
  override var isRenderFinish: Boolean = false
  override var isPreRemove: Boolean = false
  private var isHostToFixedLayout = false
  /**
   * Pending transform animations. Each entry pairs the component id with a map holding only
   * transform and transformOrigin. parseTransformAnimation fills the queue and startAnimation
   * empties it. The queue is created at the first transform, so null means no transform has been
   * seen yet.
   */
  private var animations: ConcurrentLinkedQueue<Pair<String, Map<String, Any?>>>? = null
  var mUniTransition: StyleTransition? = null
  private var transformAnimation: KeyframeAnimator? = null
  override var zIndex: Int? = null // 每个组件 提供zIndex 属性

  /**
   * Last CSS visibility string. updateComponentLayout forces VISIBLE only when this is "visible",
   * so a hidden component stays GONE after a relayout.
   */
  private var hostViewVisibility = "visible"

  override val supportBackground: Boolean = true
  override val supportBorder: Boolean = true
  override val supportBoxShadow: Boolean = true

  override fun isDestroyed(): Boolean {
    return isDestroyed
  }

  /**
   * The layer type is applied before the null check. With no view, setAndroidLayerType finds no
   * host and does nothing.
   */
  private fun bindHostView(view: T?) {
    setAndroidLayerType()
    view?.let {
      if (it is IComponentView) {
        it.componentData = componentData
      }
      onHostViewInitialized(it)
    }
  }

  /**
   * Maps the androidLayerType attribute to a layer type: "software" and "hardware" give the
   * matching View layer types, and any other value gives LAYER_TYPE_NONE. For a WebViewComponent
   * the inner web view gets the layer instead of the host. Subclasses can switch this off by
   * overriding isSetLayerType.
   */
  private fun setAndroidLayerType() {
    if (isSetLayerType()) {
      if (componentData.attrsMap.has("androidLayerType")) {
        val hostView = if (this is WebViewComponent) {
          getHostView()?.getMWebView()
        } else {
          getHostView()
        }
        if (hostView != null) {
          val mode = when (componentData.attrsMap["androidLayerType"]) {
            "software" -> View.LAYER_TYPE_SOFTWARE
            "hardware" -> View.LAYER_TYPE_HARDWARE
            else -> View.LAYER_TYPE_NONE
          }
          hostView.setLayerType(mode, null)
        }
      }
    }
  }

  override fun getParent(): IComponent? {
    return mParent
  }

  override fun getPageProxy(): PageProxy {
    return proxy
  }

  override fun bindHolder(holder: IComponentHolder) {
    this.mHolder = holder
  }

  /**
   * Runs after the property initializers, so id and componentData are already set. A transform in
   * the initial styles is queued here and starts at the first layout with a non-negative size.
   */
  init {
    this.id = componentData.id
    hostViewVisibility = "visible"
    parseTransformAnimation(componentData.styleMap)
  }

  /**
   * The host is built only once. If mHostView already exists, for example after replaceHostView,
   * it is bound again rather than rebuilt. Without a page activity nothing happens.
   */
  override fun createComponentHostView() {
    mContext = proxy.getPageActivity()
    mContext?.let {
      if (mHostView == null) {
        mHostView = initComponentView(it)
      }
      bindHostView(mHostView)
    }
  }

  open fun isSetLayerType(): Boolean {
    return true
  }

  /**
   * Order is styles, then attributes, then events. The attribute loop runs over a copy made with
   * putAll, not over attrsMap itself.
   */
  override fun bindData(replace: Boolean) {
    updateComponentStyles(componentData.styleMap, replace)
    updateComponentAttrs(Map<String, Any?>().apply { putAll(componentData.attrsMap) })
    addEvent(componentData.events)
  }

  abstract fun initComponentView(context: Context): T?

  override fun getHostView(): T? {
    return mHostView
  }

  override fun getAndroidView(): View? {
    return mHostView
  }

  override fun hasHostView(): Boolean {
    return mHostView != null
  }

  override fun getContext(): Context? {
    return mContext
  }

  override fun getAttrs(): Map<String, Any?> {
    return componentData.attrsMap
  }

  override fun getStyle(): Map<String, Any?> {
    return componentData.styleMap
  }

  /**
   * Does nothing while a StyleTransition is running on "transform", unless replace is true.
   * Otherwise each queued entry with a non-empty id becomes an AnimationItem and starts its own
   * KeyframeAnimator, and transformAnimation ends up holding the last one. The queue is then
   * cleared, including entries whose map produced no item.
   */
  private fun startAnimation(replace: Boolean = false) {
    val transition = mUniTransition
    if (transition != null && transition.propertyNames.isNotEmpty() && transition.isRunning() && transition.propertyNames.contains(
        "transform"
      ) && !replace
    ) return
    animations?.apply {
      forEach {
        if (!TextUtils.isEmpty(it.first)) {
          createAnimationBean(it.second)?.apply {
            val tAnimation = KeyframeAnimator(this@BasicComponent.id, this, this@BasicComponent)
            transformAnimation = tAnimation
            tAnimation.start()
          }
        }
      }
      this.clear()
    }
  }

  /**
   * Returns null when the map is null, when it has no transform, when transform is not a String,
   * or when applyStyle throws a RuntimeException. The current rounded layout width and height are
   * passed to applyStyle.
   */
  private fun createAnimationBean(style: Map<String, Any?>?): AnimationItem? {
    var animationBean: AnimationItem? = null
    if (style != null) {
      try {
        val transform = style["transform"] ?: return null
        if (transform is String) {
          val transformOrigin = style["transformOrigin"] as String?
          animationBean = AnimationItem()
          animationBean.style = AnimationItem.PropertyAnimationBuilder()
          animationBean.style!!.applyStyle(
            transformOrigin,
            transform,
            getLayoutWidth(),
            getLayoutHeight()
          )
        }
      } catch (e: RuntimeException) {
        return null
      }
    }
    return animationBean
  }

  /**
   * Uses the same running-transition guard as startAnimation. Repeated calls append entries, so
   * several can be pending, and startAnimation starts them in queue order.
   */
  private fun parseTransformAnimation(styles: Map<String, Any?>, replace: Boolean = false) {
    if (styles.containsKey("transform")) {
      val transition = mUniTransition
      if (transition != null && transition.propertyNames.isNotEmpty() && transition.isRunning() && transition.propertyNames.contains(
          "transform"
        ) && !replace
      ) return
      val map = Map<String, Any?>(2)
      map.put("transform", styles["transform"]!!)
      map.put("transformOrigin", styles["transformOrigin"])
      (animations ?: ConcurrentLinkedQueue<Pair<String, Map<String, Any?>>>().apply {
        animations = this
      }).add(Pair(id, map))
    }
  }

  /**
   * With display none the host is set to GONE and the method returns before animation and
   * measurement, so the host's layout params are not updated.
   */
  override fun updateComponentLayout(x: Int, y: Int, layoutWidth: Int, layoutHeight: Int) {
    if (mHostView == null) {
      return
    }

    if (componentData.isDisplayNone) {
      mHostView?.visibility = View.GONE
      return
    }
    if (hostViewVisibility == "visible" && mHostView != null && mHostView?.visibility != View.VISIBLE) {
      mHostView?.visibility = View.VISIBLE
    }

    //多动画
    animations?.run {
      // The Int sizes are compared against 0f, so any non-negative size counts, zero included. A
      // running keyframe animator gets an end callback that returns true before transformAnimation
      // is replaced.
      if (layoutWidth >= 0f && layoutHeight >= 0f) {
        transformAnimation?.let {
          if (it.isRunning()) {
            it.setOnEndCallback { true }
          }
        }

        // An existing but empty queue means a transform was seen earlier. It is parsed again from
        // the current styles so it can restart at the new size.
        if (this.isEmpty()) {
          parseTransformAnimation(componentData.styleMap)
        }
        startAnimation()
      }
    }
    // force is false here, so the host is always measured and laid out again.
    measureAndDecorate(x, y, layoutWidth, layoutHeight, false)

    if (mHostView != null) {
      onFinishLayout()
    }
  }

  open fun onFinishLayout() = Unit

  open fun isHostLayout(): Boolean {
    return true
  }

  /**
   * layout() is called only when isHostLayout() is true and the position or size changed.
   * layoutParams are replaced every time: with no parent they are UniLayoutParams carrying left
   * and top, otherwise the parent chooses the params.
   */
  open fun setHostLayoutParams(
    host: T,
    left: Int,
    top: Int,
    width: Int,
    height: Int
  ) {
    if (isHostLayout() && (left != host.left || top != host.top || width != host.width || height != host.height)) {
      host.layout(left, top, left + width, top + height)
    }

    val parent = mParent
    host.layoutParams = if (parent == null) {
      UniView.UniLayoutParams(width, height, left, top)
    } else {
      parent.getChildLayoutParams(this, host, left, top, width, height)
    }
  }

  /**
   * Starts from the layout box. When the shadow data has outer shadows, the host takes the shadow
   * data's width and height and moves back by half of offsetX and offsetY. For example, layout at
   * (10,20) with offsetX 20 and offsetY 10 gives newLeft 0 and newTop 15. The host is then
   * measured with EXACTLY specs, laid out, padded, and flagged so onRenderFinish applies the
   * border decoration again.
   */
  private fun measureAndDecorate(
    x: Int,
    y: Int,
    layoutWidth: Int,
    layoutHeight: Int,
    force: Boolean
  ) {

    val host = mHostView ?: return

    var newLeft = x
    var newTop = y
    var newWidth = layoutWidth
    var newHeight = layoutHeight


    // Runs before the force check, so a boxShadow style change rebuilds the shadow even when the
    // size ends up unchanged.
    updateBoxShadow(layoutWidth, layoutHeight)
    mBoxShadowData?.apply {
      if (normalShadows.isNotEmpty()) {
        newWidth = width
        newHeight = height
        newLeft -= offsetX / 2
        newTop -= offsetY / 2
      }
    }

    // With force, which the boxShadow style uses, an unchanged size skips measuring, layout params
    // and padding, and the previous frame is kept.
    if (force && host.width == newWidth && host.height == newHeight) {
      // same size
      return
    }

    mHostView?.measure(
      View.MeasureSpec.makeMeasureSpec(newWidth, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(newHeight, View.MeasureSpec.EXACTLY)
    )


    if (isFixed()) {
      setFixedHostLayoutParams(mHostView!!, newLeft, newTop, newWidth, newHeight)
    } else {
      setHostLayoutParams(mHostView!!, newLeft, newTop, newWidth, newHeight)
    }
    // Padding is set after layout because it depends on the shadow offsets read above.
    this.setPadding()
    decorateRenderState = true
    borderWidthChanged = true
  }

  /**
   * isHostLayout is not consulted for fixed views. The params are built as WRAP_CONTENT and then
   * overwritten with the exact size.
   */
  private fun setFixedHostLayoutParams(
    host: T,
    left: Int,
    top: Int,
    width: Int,
    height: Int
  ) {
    if (left != host.left || top != host.top || width != host.width || height != host.height) {
      host.layout(left, top, left + width, top + height)
    }
    host.layoutParams = UniView.UniLayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
      left,
      top
    ).apply {
      this.width = width
      this.height = height
    }
  }

  /**
   * Invalidates only the host background, and only when the condition is true at the time of the
   * call.
   */
  private fun invalidateAll(conditions: (() -> Boolean)) {
    if (conditions()) {
      mHostView?.background?.invalidateSelf()
    }
  }

  /**
   * A basic component holds no children: add and remove do nothing, and the count and lookup
   * report none.
   */
  override fun addChildComponent(child: IComponent, anchor: IComponent?) {
  }

  override fun removeChildComponent(child: IComponent) {
  }

  override fun getChildCount(): Int {
    return 0
  }

  override fun getChildAt(index: Int): IComponent? {
    return null
  }

  /**
   * The transform is read from componentData.styleMap, not from the styles argument, and the
   * animation starts only once a non-negative layout size exists. An empty string value is first
   * replaced through convertEmptyProperty. Keys that setStyleProperty does not handle go to the
   * holder's reflective invoker.
   */
  override fun updateComponentStyles(styles: Map<String, Any?>, replace: Boolean) {
    parseTransformAnimation(componentData.styleMap, replace)
    if (componentData.layoutWidth >= 0f && componentData.layoutHeight >= 0f) {
      startAnimation(replace)
    }

    for (entry in styles.entries) {
      val key = entry.key
      var value = entry.value
      if (value is String && TextUtils.isEmpty(value)) {
        value = convertEmptyProperty(key, value)
      }
      if (!setStyleProperty(key, value)) {
        invokerProperty(key, value)
      }
    }
  }

  /**
   * style 属性值为空，根据属性名获取默认属性值
   * 避免属性为空的时候，UI显示异常
   */
  open fun convertEmptyProperty(propName: String?, originalValue: Any?): Any? {
    // Only the names listed here change. For any other name the original empty string is passed on
    // unchanged.
    return when (propName) {
      "borderTopColor",
      "borderLeftColor",
      "borderBottomColor",
      "borderRightColor",
      "borderColor" -> "black"

      "borderTopWidth",
      "borderLeftWidth",
      "borderBottomWidth",
      "borderRightWidth",
      "borderWidth" -> 0

      "borderTopLeftRadius",
      "borderTopRightRadius",
      "borderBottomLeftRadius",
      "borderBottomRightRadius",
      "borderRadius" -> 0

      "opacity" -> 1.0
      "position" -> "absolute"
      "backgroundColor" -> "transparent"
      "display" -> "inline"
      "visibility" -> "visible"
      else -> originalValue
    }
  }

  /**
   * Returns true when the key is handled here, even if the value could not be parsed and nothing
   * changed. Returning false sends the key on to invokerProperty.
   */
  open fun setStyleProperty(key: String?, value: Any?): Boolean {
    if (key == null) return false
    when (key) {
      "backgroundColor" -> {
        setBackgroundColor(UniUtil.getString(value))
        return true
      }
      "backgroundImage" -> {
        setBackgroundImage(UniUtil.getString(value))
        return true
      }
      "visibility" -> {
        val visibility = UniUtil.getString(value)
        if (visibility != null) {
          setVisibility(visibility)
        }
        return true
      }
      "position" -> {
        val position = UniUtil.getString(value)
        if (position != null) {
          setComponentPosition(position)
        }
        return true
      }
      "opacity" -> {
        if (value != null) {
          setOpacity(UniUtil.getFloat(value, 1f))
        }
        return true
      }

      "boxShadow" -> {
        // The value itself is not read here. The old shadow is dropped, and measureAndDecorate
        // rebuilds it from componentData.styleMap at the stored layout position and size.
        clearBoxShadow()
        measureAndDecorate(
          componentData.layoutX.toInt(),
          componentData.layoutY.toInt(),
          componentData.layoutWidth.toInt(),
          componentData.layoutHeight.toInt(),
          true
        )
        decorateRenderState = true
        return true
      }
      "zIndex" -> {
        if (value != null) {
          setZIndex(UniUtil.getInt(value))
        }
        return true
      }
      "overflow" -> {
        // Applied only when the host implements IOverflow; other hosts ignore it.
        val overflow = UniUtil.getString(value)
        val host = mHostView
        if (overflow != null && host is IOverflow) {
          host.overflow = overflow
        }
        return true
      }
      "borderColor", "borderRightColor", "borderTopColor", "borderBottomColor", "borderLeftColor" -> {
        setBorderColor(key, UniUtil.getString(value))
        decorateRenderState = true
        return true
      }
      "borderWidth", "borderTopWidth", "borderRightWidth", "borderLeftWidth", "borderBottomWidth" -> {
        // Width values are not applied here. The flags make onRenderFinish copy the resolved
        // widths from componentData through applyBorderWidth.
        borderWidthChanged = true
        decorateRenderState = true
        return true
      }

      "borderTopLeftRadius", "borderTopRightRadius", "borderBottomLeftRadius", "borderBottomRightRadius", "borderRadius" -> {
        // a percentage is of the element's size: the border drawable resolves it when drawn
        val percent = (value as? String)?.takeIf { it.endsWith("%") }
        // A percentage passes 0f together with the raw string. Any other value is converted with
        // value2px, and setBorderRadius then turns that px number into a dip string.
        setBorderRadius(key, if (percent != null) 0f else UniUtil.value2px(value), percent)
        decorateRenderState = true
        return true
      }
      "borderStyle", "borderRightStyle", "borderTopStyle", "borderBottomStyle", "borderLeftStyle" -> {
        setBorderStyle(key, UniUtil.getString(value))
        // A style change also marks the widths for copying again at onRenderFinish.
        borderWidthChanged = true
        decorateRenderState = true
        return true
      }
    }
    return false
  }

  override fun updateComponentAttrs(attrs: Map<String, Any?>) {
    //更新Attrs的接口忽略replace的值
    for (entry in attrs.entries) {
      val key = entry.key
      val value = entry.value
      // Unlike styles, attribute values get no empty-value conversion before dispatch.
      if (!setAttrProperty(key, value)) {
        invokerProperty(key, value)
      }
    }
  }

  open fun setAttrProperty(key: String?, value: Any?): Boolean {
    when (key) {
      "androidLayerType" -> {
        // Handled with no action because setAndroidLayerType reads this attribute directly when
        // the host is bound. Returning true keeps it out of invokerProperty.
        return true
      }
      "hoverClass" -> {
        hoverClass(UniUtil.getMap(value))
        return true
      }
      "hoverStopPropagation" -> {
        hoverStopPropagation(UniUtil.getWebBoolean(value, false))
        return true
      }
      "hoverStayTime" -> {
        hoverStayTime(UniUtil.getInt(value))
        return true
      }
      "hoverStartTime" -> {
        hoverStartTime(UniUtil.getInt(value))
        return true
      }
      else -> return false
    }
  }

  /**
   * Looks up a reflective setter by property name. Without a holder or a matching setter, the
   * property is silently ignored. The setter must take exactly one parameter: a non-null value is
   * converted to that parameter's type by ReflectionUtils.parseArgument, while null calls invoke
   * with no argument. Any exception is printed and swallowed.
   */
  private fun invokerProperty(property: String, value: Any?) {
    val invoker: Invoker = mHolder?.getInvoker(property) ?: return
    try {
      val types: Array<Type>? = invoker.getParameterTypes()
      if (types != null && types.isNotEmpty() && types.size == 1) {
        if (value != null) {
          invoker.invoke(this, ReflectionUtils.parseArgument(types[0], value))
        } else {
          invoker.invoke(this)
        }
      } else {
        LogUtils.e("[Component] setX method only one parameter：$invoker")
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  override fun sendEvent(type: String, value: UniEvent) {
    dispatchEvent(type, value)
  }

  override fun sendEvent(type: String, value: Any?) {
    dispatchEvent(type, value)
  }

  fun dispatchEvent(type: String, value: UniEvent) {
    componentData.dispatchEvent(type, value)
  }

  fun dispatchEvent(type: String, value: Any? = null) {
    componentData.dispatchEvent(type, value)
  }


  override fun containsGesture(type: String): Boolean {
    // Inside run, containsEvent is this component's method, and an empty event set skips the call.
    // If this component does not listen, the check climbs the parents, so a gesture handled by any
    // ancestor counts.
    var contains = componentData.events.run { if (isEmpty()) false else containsEvent(type) }
    if (!contains) {
      val parent = getParent()
      if (parent != null) {
        contains = parent.containsGesture(type)
      }
    }
    return contains
  }

  override fun containsEvent(event: String): Boolean {
    return componentData.events.contains(event)
  }

  /**
   * Every gesture-type event shares one GestureDispatcher and registers it with the host when the
   * host is GestureObservable. With a null host nothing is registered here. focus and blur install
   * a single DefaultFocusListener the first time either one appears.
   */
  override fun addEvent(type: String) {
    when (type) {
      "view_hover_event", "touchstart", "touchmove", "touchcancel", "touchend", "longpress", "click" -> {
        if (mGestureDetector == null) {
          mGestureDetector = GestureDispatcher(this)
        }
        (mHostView as? GestureObservable)?.registerGesture(mGestureDetector)
      }
      "focus", "blur" -> {
        if (!mHasAddFocusListener) {
          mHasAddFocusListener = true
          addFocusChangeListener(DefaultFocusListener())
        }
      }
    }
  }

  override fun removeEvent(type: String) {
    // Only click is handled. The stored click listener is removed. When no listeners remain, the
    // view's click listener is cleared, and the view stops being clickable unless view_hover_event
    // is still registered.
    if (type == "click" && getHostView() != null && mHostClickListeners != null) {
      mClickEventListener?.let { mHostClickListeners!!.remove(it) }
      if (mHostClickListeners!!.size < 1) {
        mHostView?.setOnClickListener(null)
        mHostView?.let { if (!containsEvent("view_hover_event")) it.isClickable = false }
      }
    }
  }

  override fun destroy() {
    // Shadows are cleared with isDestroy true, so no background is reassigned to the view being
    // removed. A fixed host is removed through the page proxy; any other host is removed from its
    // direct parent. Afterwards isDestroyed() reports true and the host and context are null.
    clearBoxShadow(true)
    mBackgroundDrawable = null
    mRippleBackground = null
    isHostToFixedLayout = false
    componentData.clear()
    if (mHostView != null) {
      if (isFixed()) {
        proxy.removeFixedView(mHostView!!)
      } else {
        val parent: ViewParent? = mHostView?.parent
        if (mHostView != null && parent != null) {
          (parent as ViewGroup).removeView(mHostView)
        }
      }
    }
    mFocusChangeListeners?.clear()
    mHostClickListeners?.clear()
    mHover?.clear()
    mHover = null
    isDestroyed = true
    mContext = null
    mHostView = null
  }

  /**
   * deleteHostView 时回调，用于释放 host view 上的监听
   */
  open fun onHostViewRecycler() {
    // Only the focus listener is detached; click listeners stay on the view.
    getHostView()?.run {
      onFocusChangeListener = null
    }
  }

  /**
   * host view 创建之后回调
   */
  open fun onHostViewInitialized(view: T) {
    // The dispatcher is created and registered here only when addEvent has not made one already.
    // An existing dispatcher is not registered by this method.
    componentData.dispatchComponentViewCreated(view)
    // rebind gesture observer.
    if (mGestureDetector == null) {
      val dispatcher = GestureDispatcher(this)
      mGestureDetector = dispatcher
      (mHostView as? GestureObservable)?.registerGesture(dispatcher)
    }
  }

  open fun onApplyBorder() = Unit

  open fun setBorderWidth(key: String?, borderWidth: Float) {
    // Negative widths are ignored, and unknown keys change nothing.
    if (borderWidth < 0f || !supportBorder) {
      return
    }
    when (key) {
      "borderTopWidth" -> getOrCreateBorder().setBorderWidth(
        Edge.EDGE_TOP,
        borderWidth
      )
      "borderBottomWidth" -> getOrCreateBorder().setBorderWidth(
        Edge.EDGE_BOTTOM,
        borderWidth
      )
      "borderLeftWidth" -> getOrCreateBorder().setBorderWidth(
        Edge.EDGE_LEFT,
        borderWidth
      )
      "borderWidth" -> getOrCreateBorder().setBorderWidth(
        Edge.EDGE_ALL,
        borderWidth
      )
      "borderRightWidth" -> getOrCreateBorder().setBorderWidth(
        Edge.EDGE_RIGHT,
        borderWidth
      )
    }
  }

  /**
   * Copies the four resolved edge widths from componentData into the BorderDrawable, creating it
   * if needed. onRenderFinish calls this when borderWidthChanged is set.
   */
  private fun applyBorderWidth() {
    if (!supportBorder) {
      return
    }
    val borderLeft = componentData.getBorder(Edge.EDGE_LEFT)
    getOrCreateBorder().setBorderWidth(Edge.EDGE_LEFT, borderLeft)
    val borderTop = componentData.getBorder(Edge.EDGE_TOP)
    getOrCreateBorder().setBorderWidth(Edge.EDGE_TOP, borderTop)
    val borderRight = componentData.getBorder(Edge.EDGE_RIGHT)
    getOrCreateBorder().setBorderWidth(Edge.EDGE_RIGHT, borderRight)
    val borderBottom = componentData.getBorder(Edge.EDGE_BOTTOM)
    getOrCreateBorder().setBorderWidth(Edge.EDGE_BOTTOM, borderBottom)
  }

  open fun setBorderStyle(key: String?, borderStyle: String?) {
    if (borderStyle == null || TextUtils.isEmpty(borderStyle) || !supportBorder) {
      return
    }
    when (key) {
      "borderTopStyle" -> getOrCreateBorder().setBorderStyle(Edge.EDGE_TOP, borderStyle)
      "borderBottomStyle" -> getOrCreateBorder().setBorderStyle(Edge.EDGE_BOTTOM, borderStyle)
      "borderLeftStyle" -> getOrCreateBorder().setBorderStyle(Edge.EDGE_LEFT, borderStyle)
      "borderStyle" -> getOrCreateBorder().setBorderStyle(Edge.EDGE_ALL, borderStyle)
      "borderRightStyle" -> getOrCreateBorder().setBorderStyle(Edge.EDGE_RIGHT, borderStyle)
    }
  }

  open fun setBorderColor(key: String?, borderColor: String?) {
    // Int.MIN_VALUE stands for an empty value, missing border support, or a color ResourceUtils
    // could not parse. In each of these cases the current border color is left unchanged.
    val color = if (TextUtils.isEmpty(borderColor) || !supportBorder) {
      Int.MIN_VALUE
    } else {
      ResourceUtils.getColor(borderColor!!, Int.MIN_VALUE)
    }
    if (color == Int.MIN_VALUE) {
      return
    }
    when (key) {
      "borderTopColor" -> getOrCreateBorder().setBorderColor(Edge.EDGE_TOP, color)
      "borderBottomColor" -> getOrCreateBorder().setBorderColor(Edge.EDGE_BOTTOM, color)
      "borderLeftColor" -> getOrCreateBorder().setBorderColor(Edge.EDGE_LEFT, color)
      "borderColor" -> getOrCreateBorder().setBorderColor(Edge.EDGE_ALL, color)
      "borderRightColor" -> getOrCreateBorder().setBorderColor(Edge.EDGE_RIGHT, color)
    }
  }

  open fun setBorderRadius(key: String?, borderRadius: Float, percent: String? = null) {
    if (borderRadius < 0f || !supportBorder) {
      return
    }
    // The drawable receives a string: either the percentage text as given, or the px radius
    // converted by px2dip and then toString. Negative radii were already rejected above.
    val radius = percent ?: UniUtil.px2dip(borderRadius).toString()
    when (key) {
      "borderTopLeftRadius" -> getOrCreateBorder().setBorderRadius(
        CORNER.BORDER_TOP_LEFT,
        radius
      )
      "borderTopRightRadius" -> getOrCreateBorder().setBorderRadius(
        CORNER.BORDER_TOP_RIGHT,
        radius
      )
      "borderBottomLeftRadius" -> getOrCreateBorder().setBorderRadius(
        CORNER.BORDER_BOTTOM_LEFT,
        radius
      )
      "borderBottomRightRadius" -> getOrCreateBorder().setBorderRadius(
        CORNER.BORDER_BOTTOM_RIGHT,
        radius
      )
      "borderRadius" -> getOrCreateBorder().setBorderRadius(
        CORNER.ALL,
        radius
      )
    }
  }

  private fun setPadding() {


    // Host padding is the CSS padding plus the border width on each edge. Float sums are truncated
    // by toInt when passed on.
    val paddingLeft =
      componentData.getPadding(Edge.EDGE_LEFT) + componentData.getBorder(Edge.EDGE_LEFT)
    val paddingTop =
      componentData.getPadding(Edge.EDGE_TOP) + componentData.getBorder(Edge.EDGE_TOP)
    val paddingRight =
      componentData.getPadding(Edge.EDGE_RIGHT) + componentData.getBorder(Edge.EDGE_RIGHT)
    val paddingBottom =
      componentData.getPadding(Edge.EDGE_BOTTOM) + componentData.getBorder(Edge.EDGE_BOTTOM)

    var leftOffset = 0
    var topOffset = 0
    var rightOffset = 0
    var bottomOffset = 0
    // A positive shadow offset adds half of it on both opposite sides. For example, offsetX 20
    // adds 10 on the left and 10 on the right, matching the half-offset shift made in
    // measureAndDecorate.
    mBoxShadowData?.apply {
      if (this.offsetX > 0) {
        leftOffset = this.offsetX / 2
        rightOffset = leftOffset
      }

      if (this.offsetY > 0) {
        topOffset = this.offsetY / 2
        bottomOffset = topOffset
      }
    }
    setHostPadding(
      paddingLeft.toInt(),
      paddingTop.toInt(),
      paddingRight.toInt(),
      paddingBottom.toInt(),
      leftOffset,
      topOffset,
      rightOffset,
      bottomOffset
    )
  }

  /**
   * The default adds each offset to its padding and sets the result on the host. Subclasses may
   * override this.
   */
  open fun setHostPadding(
    leftPadding: Int,
    topPadding: Int,
    rightPadding: Int,
    bottomPadding: Int,
    leftOffset: Int,
    topOffset: Int,
    rightOffset: Int,
    bottomOffset: Int
  ) {
    mHostView?.setPadding(
      leftPadding + leftOffset,
      topPadding + topOffset,
      rightPadding + rightOffset,
      bottomPadding + bottomOffset
    )
  }

  /**
   * Creating the drawable also assigns the combined backgroundDrawable to the host. So the first
   * border, color or radius call installs the background when a host exists.
   */
  open fun getOrCreateBorder(): BorderDrawable {
    return mBackgroundDrawable ?: let {
      BorderDrawable().apply {
        mBackgroundDrawable = this
        mHostView?.background = backgroundDrawable
      }
    }
  }

  open fun setBackgroundColor(color: String?) {
    if (TextUtils.isEmpty(color) || !supportBackground) {
      return
    }
    // Empty colors are ignored before this line.
    val bgColor = ResourceUtils.getColor(color!!)
    if (isRippleEnabled()) {
      mRippleBackground = prepareBackgroundRipple()
      if (mRippleBackground != null) {
        mHostView?.background = backgroundDrawable
        return
      }
    }
    // The background is assigned only when the host has none yet, so an existing background is not
    // replaced here.
    if (mHostView?.background == null) {
      mHostView?.background = backgroundDrawable
    }
    // A parsed value of 0 creates no BorderDrawable when none exists. It still updates an existing
    // one. Only a LayerDrawable background is invalidated explicitly.
    if (bgColor != 0 || mBackgroundDrawable != null) {
      getOrCreateBorder().setBackgroundColor(bgColor)
      mHostView?.background?.run {
        if (this is LayerDrawable) {
          this.invalidateSelf()
        }
      }
    }
  }

  private fun setBackgroundImage(bgImage: String?) {
    if (!supportBackground) {
      return
    }
    getOrCreateBorder().setBackgroundImage(bgImage)
  }

  private fun updateBoxShadow(
    layoutWidth: Int,
    layoutHeight: Int
  ) {
    // A shadow is built only when boxShadow is set, shadows are supported and both sizes are
    // positive; otherwise the existing data is kept.
    val boxShadowValue = componentData.styleMap["boxShadow"] ?: return

    if (!supportBoxShadow) {
      return
    }
    if (layoutWidth <= 0 || layoutHeight <= 0) {
      return
    }
    // shadowQuality is passed as the smoothing factor, with 0.4 as the default.
    var smoothFactor = componentData.styleMap["shadowQuality"] ?: 0.4f
    // Eight radii for the layout rect are computed only when the border has corner radii;
    // otherwise all eight stay 0.
    var rRect = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
    if (getOrCreateBorder().hasCornerRadius()) {
      rRect = mBackgroundDrawable!!.computeBorderRadii(RectF(0f, 0f, layoutWidth.toFloat(), layoutHeight.toFloat()))
    }

    // When the existing data matches the same value string, size and radii, nothing is rebuilt and
    // the bitmap is kept.
    mBoxShadowData?.apply {
      if (matches(boxShadowValue.toString(), layoutWidth, layoutHeight, rRect)) {
        return
      }
    }
    val shadowData = BoxShadowBuilder.createBoxShadow(
      layoutWidth,
      layoutHeight,
      boxShadowValue.toString(),
      rRect,
      750f,
      smoothFactor as Float
    ) ?: return
    mBoxShadowData = shadowData
    val boxShadowDrawable =
      BoxShadowBuilder.createBitmapDrawable(shadowData, mContext?.resources)
    val insetBoxShadowDrawable =
      BoxShadowBuilder.createInsetDrawable(shadowData)
    // When neither drawable can be built, the new data is still stored in mBoxShadowData, so
    // layout offsets and padding use it.
    if (boxShadowDrawable == null && insetBoxShadowDrawable == null) {
      return
    }
    // Both branches replace the old shadow and set the inset. Only the first branch reassigns the
    // background itself. In the second, getOrCreateBorder creates the drawable, and doing so
    // installs the combined background, which already includes the new layers.
    val isBackgroundSet = mBackgroundDrawable != null
    if (isBackgroundSet) {
      clearBoxShadow()
      mBoxShadowData = shadowData
      mBoxShadowDrawable = boxShadowDrawable
      mInsetBoxShadowDrawable = insetBoxShadowDrawable
      mHostView?.background = backgroundDrawable
      getOrCreateBorder().setInset(shadowData)
    } else {
      clearBoxShadow()
      mBoxShadowData = shadowData
      mBoxShadowDrawable = boxShadowDrawable
      mInsetBoxShadowDrawable = insetBoxShadowDrawable
      getOrCreateBorder().setInset(shadowData)
    }
  }

  /**
   * Recycles the outer shadow bitmap, so that drawable must not be drawn afterwards, and it is
   * dropped at once. Unless destroying, the background is rebuilt without the shadow. With no
   * BorderDrawable the host background is not reassigned.
   */
  private fun clearBoxShadow(isDestroy: Boolean = false) {
    if (!supportBoxShadow) {
      return
    }
    mBackgroundDrawable?.let {
      it.setInset(null)
    }
    mBoxShadowData?.let {
      mBoxShadowData = null
    }
    mBoxShadowDrawable?.let {
      if (it.bitmap != null) {
        it.bitmap!!.recycle()
      }
      mBoxShadowDrawable = null
    }
    mInsetBoxShadowDrawable?.let {
      mInsetBoxShadowDrawable = null
    }
    //如果设置了背景，且仅是当前需要清除boxshadow，那么仅更新背景即可
    val backgroundHostView = mHostView
    if (mBackgroundDrawable != null && !isDestroy) {
      backgroundHostView?.let {
        it.background = backgroundDrawable
      }
    }
  }

  /**
   * 返回背景，因为背景可能存在 如下几层
   * 按绘制的顺序
   * 最下面的是 mRippleBackground
   * mBoxShadowDrawable 阴影背景 类型 PlainBitmapDrawable
   * mBackgroundDrawable 组件背景 类型 BorderDrawable
   * mInsetBoxShadowDrawable 阴影背景
   */
  private val backgroundDrawable: Drawable?
    get() {
      // With no extra layers the BorderDrawable itself is returned, which may be null. Otherwise a
      // new LayerDrawable is built on every access, so each assignment to background creates a
      // fresh wrapper.
      if (mRippleBackground == null && mBoxShadowDrawable == null && mInsetBoxShadowDrawable == null) {
        return mBackgroundDrawable
      }

      val drawables: ArrayList<Drawable> = ArrayList()
      if (mRippleBackground != null) {
        drawables.add(mRippleBackground!!)
      }
      if (mBoxShadowDrawable != null) {
        drawables.add(mBoxShadowDrawable!!)
      }
      if (mBackgroundDrawable != null) {
        drawables.add(mBackgroundDrawable!!)
      }
      if (mInsetBoxShadowDrawable != null) {
        drawables.add(mInsetBoxShadowDrawable!!)
      }
      return LayerDrawable(drawables.toTypedArray())
    }

  private fun setSticky(sticky: String) {
    // Only "sticky" binds the component to its nearest scrollable ancestor.
    if (sticky == "sticky") {
      this.getParentScroller()?.bindStickStyle(this)
    }
  }

  private fun isRippleEnabled(): Boolean {
    return false
  }

  private fun prepareBackgroundRipple(): Drawable? {
    return null
  }

  private fun isFixed(): Boolean {
    return componentData.isFixed
  }

  private fun setComponentPosition(position: String) {
    // Leaving fixed adds the host back to the parent at the end (-1) and applies zIndex again in
    // the new container.
    val hostView: T = getHostView() ?: return
    //我们需要判定上一次是否需要变更的
    if (isHostToFixedLayout && componentData.hostToParent && position != "fixed") {
      isHostToFixedLayout = false
      mParent?.addSubView(hostView, -1)
      zIndex?.let { setZIndex(it) }
    }
    // Entering fixed needs hostToParent. isHostToFixedLayout ensures the host moves into the
    // page's fixed layer only once.
    if (position == "fixed") {
      if (componentData.hostToParent && !isHostToFixedLayout) {
        isHostToFixedLayout = true
        proxy.moveFixedView(hostView)
        zIndex?.let { setZIndex(it) }
      }
    } else if (position == "sticky") {
      setSticky(position)
    }
  }

  /**
   * hover-class 样式
   */
  private var mClickEventListener: OnClickListener? = null
  private var mHover: HoverDelayHandler? = null
  open fun getHover(): HoverDelayHandler? {
    return mHover
  }

  private fun hoverClass(hoverClassOptions: Map<String, Any?>?) {
    // Null or empty options tear down the hover handler. The view stays clickable when a click
    // event is registered.
    if (hoverClassOptions.isNullOrEmpty()) {
      //移除点击，但是gesture事件还是需要保留，所以需要判断下
      if (!containsEvent("click")) {
        mHostView?.isClickable = false
      }
      mHover?.let {
        it.clear()
      }
      mHover = null
    } else {
      // An existing handler gets the new options in place; otherwise one is created. Adding
      // view_hover_event creates and registers the gesture dispatcher.
      mHover = mHover?.also { it.putOptions(hoverClassOptions) } ?: HoverDelayHandler(
        this,
        hoverClassOptions
      )
      mHostView?.isClickable = true
      if (!containsEvent("view_hover_event")) {
        addEvent("view_hover_event")
      }
    }
  }

  open fun hoverStartTime(hoverTimerStartTime: Int) {
    // Creates a handler with no options if none exists, so timing attributes can come before
    // hoverClass.
    mHover = mHover ?: HoverDelayHandler(this)
    mHover?.setHoverDelay(hoverTimerStartTime)
  }

  open fun hoverStayTime(hoverTimerEndTime: Int) {
    mHover = mHover ?: HoverDelayHandler(this)
    mHover?.setHoverExitDelay(hoverTimerEndTime)
  }

  /**
   * decorateRenderState is set by layout and by the border and shadow styles, and cleared in
   * onRenderFinish. borderWidthChanged additionally asks for applyBorderWidth.
   */
  private var decorateRenderState = false
  private var borderWidthChanged = false

  private fun hoverStopPropagation(hoverStopPropagation: Boolean) {
    // Also registers view_hover_event, so the gesture dispatcher exists even without a hoverClass.
    mHover = mHover ?: HoverDelayHandler(this)
    if (!containsEvent("view_hover_event")) {
      addEvent("view_hover_event")
    }
    mHover?.setReceiveTouch(hoverStopPropagation)
  }

  override fun setHoverReceiveTouch(isReceiveTouch: Boolean) {
    // Goes up the whole parent chain, enabling or disabling each ancestor's hover handler.
    mHover?.let {
      it.setEnabled(isReceiveTouch)
    }
    mParent?.setHoverReceiveTouch(isReceiveTouch)
  }

  override fun setHoverClassStatus(status: Boolean) {
    mHover?.let {
      // Does nothing without a handler or options. Otherwise the options are applied or reset as
      // styles through componentData.
      val hoverStylesMap = it.getOptions() ?: return@let
      if (status) {
        componentData.setHoverStyle(hoverStylesMap)
      } else {
        componentData.resetHoverStyle(hoverStylesMap)
      }
    }
  }

  override fun getHoverClass(): HoverDelayHandler? {
    return mHover
  }

  override fun updateStyleByPseudo(styles: Map<String, Any>) {
    proxy.updateStylesByPseudo(this, styles)
  }

  fun setStyleHeight(height: Float) {
    proxy.setStyleHeight(this, height)
  }

  fun setStyleWidth(width: Float) {
    proxy.setStyleWidth(this, width)
  }

  override fun onRenderStart() = Unit

  override fun onRenderFinish() {
    // Order is border widths, then the subclass onApplyBorder, then the shadow refresh, then
    // invalidation only when shadow data exists. The flags are reset afterwards, so a render with
    // no decoration change does no work here.
    if (decorateRenderState) {
      if (borderWidthChanged) {
        applyBorderWidth()
      }
      onApplyBorder()
      updateShadowIfNeed()
      invalidateAll { mBoxShadowData != null }

      decorateRenderState = false
      borderWidthChanged = false
    }
  }

  private fun updateShadowIfNeed() {
    // Only refreshes an existing shadow; with no data it clears instead. A shadow first set by
    // style is therefore built in measureAndDecorate, not here.
    if (mBoxShadowData != null) {
      val hostView: T? = mHostView
      if (hostView != null) {
        updateBoxShadow(getLayoutWidth(), getLayoutHeight())
      }

    } else {
      clearBoxShadow()
    }
  }

  override fun deleteHostView() {
    // Detaches and drops the host and its background layers but keeps componentData and the
    // listener lists, unlike destroy.
    val hostView = mHostView
    if (hostView != null) {
      onHostViewRecycler()
      val parent = mHostView?.parent
      if (parent is ViewGroup) {
        parent.removeView(hostView)
      }
      mHostView = null
      //清除背景
      mBackgroundDrawable = null
      mRippleBackground = null
      //清空BoxShadow
      clearBoxShadow(true)
    }
  }

  /**
   * Puts an externally made view at the old host's index in its parent, after removing it from any
   * previous parent. The background drawables are dropped but not reassigned, and bindHostView is
   * not called. Exceptions, such as a parent that is not a ViewGroup, are printed and swallowed.
   */
  override fun replaceHostView(hostView: View?) {
    try {
      if (hostView != null) {
        if (hostView.parent != null) {
          (hostView.parent as ViewGroup).removeView(hostView)
        }
        mContext = proxy.context
        if (mHostView?.parent != null) {
          val parent = mHostView?.parent as ViewGroup
          val index: Int = parent.indexOfChild(mHostView)
          parent.removeView(mHostView)
          parent.addView(hostView, index)
        }
        if (hostView is IComponentView) {
          hostView.componentData = componentData
        }

        //gesture 事件处理
        if (hostView is GestureObservable) {
          hostView.registerGesture(mGestureDetector)
        }

        //移除背景
        mBackgroundDrawable = null
        mRippleBackground = null
        mHostView = hostView as T?
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }


  private fun setZIndex(index: Int) {
    //寻找 zIndex 相关的逻辑，fixed 组件会再PageView 不再scrollerView，其他的组件会再scrollerView中，
    //要在不同的container 中设置
    var container: View? = null
    if (isHostToFixedLayout) {
      container = proxy.getRenderContainerView()
    } else {
      container = if (getParent() is ScrollViewComponent) {
        (getParent() as? ScrollViewComponent)?.getRealView()
      } else {
        getParent()?.getHostView()
      }
    }
    // Drawing order changes only when the container implements IViewGroupDrawingOrder. zIndex is
    // stored in any case, so setComponentPosition can apply it again.
    if (container is IViewGroupDrawingOrder) {
      (container as? IViewGroupDrawingOrder)?.drawingOrderManager?.apply {
        setDrawingOrder(getHostView(), index)
      }
    }
    zIndex = index
  }

  fun setMeasureFunction(function: ComponentMeasureFunction) {
    componentData.setMeasureFunction(function)
  }

  override fun takeScreenshot(savePath: String): Boolean {
    // Returns false without a host or when the screenshot fails; otherwise returns the result of
    // saving the file.
    getHostView()?.let {
      ViewUtils.takeScreenshot(it)?.let { bitmap ->
        return UniUtil.saveBitmapToFile(bitmap, savePath, true)
      }
    }
    return false
  }

  fun setOpacity(opacity: Float) {
    //setAlpha = 透明度， 范围[0-1.f]
    // eg: 0.0 完全透明，1.0完全不透明。
    val hostView = mHostView
    // Values outside 0..1 are ignored rather than clamped, and setting the same alpha again is
    // skipped.
    if (hostView != null && opacity in 0.0..1.0 && hostView.alpha != opacity) {
      hostView.alpha = opacity
    }
  }

  fun getViewLocation(): IntArray? {
    //组件display none时，不需要处理
    if (componentData.isDisplayNone) return null
    val hostView = getHostView()
    if (hostView != null) {
      val positions = IntArray(2)
      val pagePositions = IntArray(2)
      // The result is the host's window location minus the render container's. For example, a host
      // at x=120 in a container at x=20 gives 100. Half the shadow offset is then added back.
      hostView.getLocationInWindow(positions)
      val container: View? = proxy.getRenderContainerView()
      if (container != null) {
        container.getLocationInWindow(pagePositions)
      }
      //uni返回的位置，是相对于页面的位置; a box shadow's host starts half its extra size before the box
      val shadow = mBoxShadowData?.takeIf { it.normalShadows.isNotEmpty() }
      return intArrayOf(positions[0] - pagePositions[0] + (shadow?.offsetX ?: 0) / 2, positions[1] - pagePositions[1] + (shadow?.offsetY ?: 0) / 2)
    } else {
      return null
    }
  }

  override fun getAbsoluteX(): Int {
    return componentData.pageX.toInt()
  }


  override fun getAbsoluteY(): Int {
    return componentData.pageY.toInt()
  }

  override fun getLayoutX(): Int {
    return componentData.layoutX.roundToInt()
  }

  override fun getLayoutY(): Int {
    return componentData.layoutY.roundToInt()
  }

  override fun getLayoutHeight(): Int {
    return componentData.layoutHeight.roundToInt()
  }

  override fun getLayoutWidth(): Int {
    return componentData.layoutWidth.roundToInt()
  }

  override fun getContentHeight(): Int {
    val top = Edge.EDGE_TOP
    val bottom = Edge.EDGE_BOTTOM
    // For content-box the layout height is returned as is. Otherwise the summed top and bottom
    // border and padding are rounded and subtracted: height 100 with borders 1.5 and 1.5 and
    // paddings 10 and 10 gives 100 - 23 = 77.
    return if (componentData.boxSizing == CSSBoxSizing.CONTENT_BOX) getLayoutHeight() else getLayoutHeight() - (componentData.getBorder(
      top
    ) + (componentData.getBorder(bottom)) + componentData.getPadding(top) + componentData.getPadding(
      bottom
    )).roundToInt()
  }

  override fun getContentWidth(): Int {
    val left = Edge.EDGE_LEFT
    val right = Edge.EDGE_RIGHT
    // Same rule as getContentHeight, applied to the left and right edges.
    return if (componentData.boxSizing == CSSBoxSizing.CONTENT_BOX) getLayoutWidth() else getLayoutWidth() - (componentData.getBorder(
      left
    ) + (componentData.getBorder(right)) + componentData.getPadding(left) + componentData.getPadding(
      right
    )).roundToInt()
  }

  private fun addEvent(events: Set<String>) {
    events.forEach { addEvent(it) }
  }

  /**
   * A null listener or a missing host does nothing. Each listener is added to the shared list.
   */
  fun addClickListener(l: OnClickListener?) {
    if (l == null) {
      return
    }
    if (getHostView() == null) {
      return
    }
    val host = getHostView()
    if (mHostClickListeners == null) {
      mHostClickListeners = ArrayList()
    }
    // The view listener is installed only when the view has none. Because it reads the shared
    // list, later listeners are reached just by being appended.
    if (!host!!.hasOnClickListeners()) {
      host.isClickable = true
      host.setOnClickListener {
        mHostClickListeners!!.forEach { listener ->
          listener.onHostViewClick(host)
        }
      }
    }
    mHostClickListeners?.add(l)
  }

  fun addFocusChangeListener(l: OnFocusChangeListener?) {
    if (l == null) {
      return
    }
    if (getHostView() == null) {
      return
    }
    val host = getHostView()
    // Focusability and the view listener are set once, when the list is first created; later
    // listeners are only appended.
    if (mFocusChangeListeners == null) {
      mFocusChangeListeners = ArrayList()
      host?.isFocusable = true
      host?.setOnFocusChangeListener { _, hasFocus ->
        mFocusChangeListeners!!.forEach {
          it.onFocusChange(hasFocus)
        }
      }
    }
    mFocusChangeListeners?.add(l)
  }

  /**
   * Marks focus handling as taken, so addEvent will not add the DefaultFocusListener for focus or
   * blur.
   */
  open fun interceptFocusAndBlurEvent() {
    mHasAddFocusListener = true
  }

  open fun setDisabled(disabled: Boolean) {
    isDisabled = disabled
    getHostView()?.isEnabled = !disabled
  }

  open fun isDisabled(): Boolean {
    return isDisabled ?: false
  }

  /**
   * "hidden" maps to GONE, not INVISIBLE. Any other string only updates hostViewVisibility and
   * leaves the view as it is.
   */
  open fun setVisibility(visibility: String) {
    hostViewVisibility = visibility
    getHostView()?.apply {
      if (TextUtils.equals(visibility, "visible")) {
        setVisibility(View.VISIBLE)
      } else if (TextUtils.equals(visibility, "hidden")) {
        setVisibility(View.GONE)
      }
    }
  }

  open fun ismHasFocusChangeListener(l: OnFocusChangeListener): Boolean {
    return mFocusChangeListeners?.contains(l) ?: false
  }

  private class DefaultFocusListener : OnFocusChangeListener {
    override fun onFocusChange(isFocus: Boolean) {
    }
  }

  override fun updateExtra(extra: Any) {

  }

  override fun interceptFocus() {
    mHostView?.apply {
      isFocusable = true
      isFocusableInTouchMode = true
      if (this@apply is ViewGroup) {
        // With FOCUS_BEFORE_DESCENDANTS a ViewGroup host is offered focus before its children.
        descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
      }
      requestFocus()
    }
  }

  override fun ignoreFocus() {
    mHostView?.apply {
      isFocusable = false
      isFocusableInTouchMode = false
      clearFocus()
    }
  }

  fun getComponentById(componentId: String): IComponent? {
    return proxy.getComponentById(componentId)
  }

  override fun isRootComponent(): Boolean {
    // Root is recognized only by the component type "body_node".
    return TextUtils.equals(componentData.type, "body_node")
  }

  override fun getParentScroller(): Scrollable? {
    // Walks the parents, starting above this component, and returns the first Scrollable. It gives
    // null on a missing parent or after checking the root component.
    var component: IComponent? = this
    do {
      component = component?.getParent() ?: break
      if (component is Scrollable) {
        return component as Scrollable
      }
    } while (!component.isRootComponent())
    return null
  }

  override fun getFirstScroller(): Scrollable? {
    // Only this component itself is checked; parents are not.
    return if (this !is Scrollable) {
      null
    } else this
  }

}
