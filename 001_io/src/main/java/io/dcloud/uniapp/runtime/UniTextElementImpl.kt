/*
 * Implements a text element: style and attribute props update its text state, layoutBefore builds
 * a spanned string from that state, the flexbox engine calls measure to build and size a text
 * Layout, and layoutAfter hands the final Layout to setData. The three steps must run in that
 * order, because measure reads mSpanned and layoutAfter reads the textLayout that measure left
 * behind. Every setter calls markUpdated only on a real change, which sets textPropUpdate and
 * forces measure to rebuild the Layout. A layout supplied through setTextLayout bypasses the rest:
 * measure reports its size and layoutAfter passes it on once. Text children are flagged on insert
 * and left for the parent to lay out.
 */
package io.dcloud.uniapp.runtime

import android.graphics.Color
import android.text.Layout
import android.text.SpannableStringBuilder
import io.dcloud.animation.LocaleHelper
import io.dcloud.animation.TextLayoutHelper
import io.dcloud.animation.TextShadow
import io.dcloud.uniapp.util.UniCssParser
import io.dcloud.uniapp.dom.flexbox.FlexEdge
import io.dcloud.uniapp.dom.flexbox.FlexMeasureMode
import io.dcloud.uniapp.dom.flexbox.FlexNode
import io.dcloud.uniapp.dom.flexbox.FlexNodeAPI
import io.dcloud.uniapp.dom.flexbox.FlexOutput
import io.dcloud.uniapp.dom.flexbox.FloatUtil
import io.dcloud.uniapp.dom.flexbox.MeasureFunction
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.util.LogUtils
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.utsMapOf

open class UniTextElementImpl constructor(data: INodeData, pageNode: PageNode) : UniElementImpl(data, pageNode), UniTextElement, MeasureFunction {

  companion object {
    /**
     * Marker meaning "not set", used by mLines, mFontStyle and mFontWeight.
     */
    const val UNDEFINED = -1
    const val TAG = "TextNode"
    /**
     * Default font size of 16 converted to pixels through UniUtil.value2px.
     */
    private val DEFAULT_FONT_SIZE = UniUtil.value2px(16f)
  }

  /**
   * 存储一段文字
   */
  private var mText: CharSequence? = null

  /**
   * 对应控制show 行数
   */
  private var mLines = -1

  /**
   * 文字大小
   */
  private var mFontSize = DEFAULT_FONT_SIZE

  /**
   * 行高
   */
  private var mLineHeight = -1f
  /**
   * Raw lineHeight value as given in style, kept so fontSize can recompute a multiplier line
   * height when the font size changes.
   */
  private var mLineHeightOrigin: String? = null

  /**
   * 文字间距：就是想x轴的字间距
   */
  private var mLetterSpacing = -1f

  /**
   * 行间距倍数
   */
  private var mLineSpacingMultiplier = -1f
  /**
   * Extra line spacing in pixels, starting at 0 rather than -1 because letterSpacing-style "unset"
   * skipping is not applied to it.
   */
  private var mLineSpacingExtra = 0f

  /**
   * 字体颜色
   */
  private var mColor = Color.BLACK

  /**
   * 自定义字体
   */
  private var mFontFamily: String? = null

  /**
   * 文字溢出方式
   */
  private var mTextOverflow = "clip"

  /**
   * 空白处理方式
   */
  private var mWhiteSpace = "keep"

  /**
   * 内嵌文字的背景色
   */
  private var mBackgroundColor = Color.TRANSPARENT

  private val DEFAULT_TEXT_SHADOW_COLOR = 1426063360

  /**
   * Starts as ALIGN_NORMAL and is flipped to ALIGN_OPPOSITE in init for right-to-left locales.
   */
  private var mTextAlign = Layout.Alignment.ALIGN_NORMAL

  /**
   * 文字阴影
   */
  private var mTextShadow: TextShadow? = null

  var mIsUnderlineTextDecorationSet = false
  var mIsLineThroughTextDecorationSet = false
  /**
   * -1 when unset, 0 for normal, 2 for italic, as mapped by fontStyle.
   */
  var mFontStyle = -1
  /**
   * -1 when unset, otherwise a weight clamped to 100..900 by fontWeight.
   */
  var mFontWeight = -1
  private var mGestureTypes: List<String>? = null

  /**
   * 表达一个span,存储了字节点所有信息
   */
  var mSpanned: SpannableStringBuilder? = null

  /**
   * 测量及绘制使用的文字布局
   */
  private var textLayout: Layout? = null
  private var mSpace = ""
  private var isDecode = false
  /**
   * Set when this element is inserted under another text element; such a child skips its own span
   * and layout work in layoutBefore and layoutAfter.
   */
  var isTextChild = false

  /**
   * 标记文字布局是否与当前测量结果一致
   */
  private var isLayoutValid = false
  /**
   * Layout supplied from outside through setTextLayout; while set it takes priority over the
   * locally built textLayout and is cleared after one layoutAfter.
   */
  private var mTextLayout: UniTextLayout? = null
  private var mLayoutSize: UniLayoutSize? = null
  /**
   * Width and mode of the last measure call; a change in either forces measure to rebuild the
   * Layout.
   */
  var lastMeasureWidth = 0f
  /**
   * Set by markUpdated and cleared by measure once the Layout is rebuilt for the new properties.
   */
  var textPropUpdate = false
  var lastWidthMode: FlexMeasureMode = FlexMeasureMode.UNDEFINED

  init {

    mSpace  = ""
    // Registers this element as its own flexbox measure function, so the engine calls measure with
    // the available width.
    setMeasureFunction(this)

    if (LocaleHelper.isRtl()) {
      mTextAlign = Layout.Alignment.ALIGN_OPPOSITE
    }
    lastWidthMode = FlexMeasureMode.UNDEFINED
  }

  /**
   * 设置外部计算好的文字布局并标记更新
   */
  override fun setTextLayout(layout: UniTextLayout) {
    mTextLayout = layout
    mLayoutSize = layout.mLayoutSize

    // Marks the element updated so a new layout pass picks up the supplied layout.
    markUpdated()
  }

  override fun getContentSize(): UniLayoutSize {
    // Returns an empty size when no external layout has been set.
    return mLayoutSize ?: UniLayoutSize()
  }

  override fun getTextExtra(): Any? {
    return this.getData()
  }

  override fun insertBefore(newChild: UniElement): UniElement? {
    // Flags the inserted text element as a child so it leaves span building and layout to this
    // parent.
    if(newChild is UniTextElementImpl) {
      newChild.isTextChild = true
    }

    return super.insertBefore(newChild)
  }

  override fun insertBefore(newChild: UniElement, refChild: UniElement?): UniElement? {
    if(newChild is UniTextElementImpl) {
      newChild.isTextChild = true
    }

    return super.insertBefore(newChild, refChild)
  }

  override fun checkChildrenTag(name: String): Boolean {
    // Only text and comment nodes are accepted as children.
    return "text" == name || "#comment" == name || "comment" == name
  }

  /**
   * ## 代码流程
   * layoutBefore
   * flexBox:measure->createLayout
   * flexBox:calculateLayout
   * layoutAfter:setData
   *
   * 1:所有属性更新全部在字节点中,标记了updated,才会触发这所有流程
   */
  override fun layoutBefore() {
    super.layoutBefore()

    // 已有外部设置的文字布局
    if(mTextLayout != null)
      return

    // 内嵌文字由父节点处理
    if(this.isTextChild)
      return

    if(!hasUpdates()) {
      return    // 没更新
    }

    // makespan
    mSpanned = TextLayoutHelper.instance.createSpanned(this, this.mText?.toString(), true)

    // 标记需要创建textlayout，等待布局之后在layoutAfter区创建textlayout
    isLayoutValid = false
  }

  /**
   * 触发FlexBox:measure->createLayout
   */
  override fun measure(node: FlexNodeAPI<*>, width: Float, widthMode: FlexMeasureMode, height: Float, heightMode: FlexMeasureMode): Long {
    // With an external layout that has a size, that size is reported directly; without a size it
    // falls through to normal measuring.
    val layout = this.mTextLayout
    if (layout != null) {
      if(layout.mLayoutSize != null) {
        return FlexOutput.make(
          layout.mLayoutSize!!.width.toFloat(),
          layout.mLayoutSize!!.height.toFloat()
        )
      }

    }

    val textElement = node as UniTextElementImpl

    // 宽度、测量模式或文字属性变化时重新创建文字布局
    if(lastMeasureWidth != width
        || textPropUpdate
        || this.textLayout==null
        || lastWidthMode != widthMode) {

      // A failure while building the Layout is logged, not rethrown; textLayout then keeps its
      // previous value, possibly null.
      try {
        this.textLayout = TextLayoutHelper.instance.create(textElement, this.mSpanned, width, widthMode)
      }catch (e: Throwable) {
        LogUtils.e(TAG, "text createLayout  " + e.message);
      }

      lastWidthMode = widthMode
      lastMeasureWidth = width
      textPropUpdate = false
      isLayoutValid = true
    }

    var width = 0F
    var height = 0F

    // 无文字时尺寸为0
    val text = this.textLayout?.getText()
    // Reports 0 by 0 when there is no Layout or its text is empty, so an empty text element takes
    // no space.
    if(text == null || text.isEmpty()) {

    } else {
      width = this.textLayout!!.width.toFloat()
      height = this.textLayout!!.height.toFloat()
    }

    return FlexOutput.make(
      width,
      height
    )
  }



  override fun markUpdated() {
    super.markUpdated()
    // Also dirties the node so the flexbox engine will call measure again.
    super.dirty()

    textPropUpdate = true
  }

  /**
   * 触发 ：layoutAfter:setData
   */
  override fun layoutAfter() {
    super.layoutAfter()

    if(this.mTextLayout != null) {
      // setData
      this.setData(this.mTextLayout!!.mLayout)
      this.mTextLayout = null

      return
    }

    if(this.isTextChild) {
      return
    }

    if(!hasUpdates()) {
      return    // 没更新
    }

    // A Layout may be missing if measure was never called or failed, so one is built from the
    // final layout width.
    if(this.textLayout == null) {
      // 这里重布局时考虑了padding -border
      this.createLayout()
    }

    if(this.textLayout == null) {
      return
    }

    // 布局宽度变化或布局失效时重新创建
    if(this.textLayout!!.width.toFloat() != this.getLayoutWidth() || !isLayoutValid) {
      this.createLayout()
    }

    this.setData(this.textLayout)
  }

  /**
   * 处理文字相关样式，其余交给父类
   */
  override fun setStyleProp(key: String, value: Any?, componentProps: MutableMap<String, Any?>?): Boolean {

    var hit = false
    when (key) {
      "fontFamily" -> {
        val stringValue = UniUtil.getString(value)
        if(stringValue != null) {
          this.fontFamily(stringValue)
        }
        componentProps?.set(key, value)
        hit = true
      }

      "fontSize" -> {
        // Missing or unparsable sizes fall back to the default of 16 before pixel conversion.
        val stringValue = UniUtil.value2px(value, 16f)
        this.fontSize(stringValue)
        hit = true
      }

      "textDecorationLine" -> {
        this.textDecorationLine(UniUtil.getString(value))
        hit = true
      }

      "textOverflow" -> {
        // Unlike textAlign or fontWeight, a null string here leaves hit false, so the key goes on
        // to the parent class.
        val stringValue = UniUtil.getString(value, "clip")
        if(stringValue != null) {
          setTextOverflow(stringValue)
          hit = true
        }
      }

      "fontStyle" -> {
        val stringValue = UniUtil.getString(value, "normal")
        if(stringValue != null) {
          this.fontStyle(stringValue)
          hit = true
        }
      }

      "fontWeight" -> {
        this.fontWeight(UniUtil.getString(value))

        hit = true
      }

      "textAlign" -> {
        // setTextAlign throws RuntimeException for any value other than auto, justify, left,
        // right, center or null.
        this.setTextAlign(UniUtil.getString(value, "left"))
        hit = true
      }

      "lineHeight" -> {
        // lineHeight runs before the raw value is stored, and fontSize later replays the stored
        // raw value.
        this.lineHeight(value)
        this.mLineHeightOrigin = UniUtil.getString(value)

        hit = true
      }

      "lineSpacingMultiplier" -> {
        val f = UniUtil.value2px(value, -1f)
        this.lineSpacingMultiplier(f)
        hit = true
      }

      "lineSpacingExtra" -> {
        val f = UniUtil.value2px(value)
        this.lineSpacingExtra(f)
        hit = true
      }

      "textShadow" -> {
        // Unparsable shadows leave the current shadow in place but the key is still reported as
        // handled.
        val ssst = UniUtil.getString(value)

        if(ssst != null) {
          val textShadow = UniCssParser.parseTextShadow(ssst)

          if(textShadow != null) {
            this.setTextShadow(textShadow)
          }
        }

        hit = true
      }

      "color" -> {
        val string = UniUtil.getString(value, "#000000")
        if(string != null) {
          componentProps?.set(key, value)

          this.color(string)

          hit = true
        }
      }

      "letterSpacing" -> {
        val f = UniUtil.value2px(value, -1f)
        this.letterSpacing(f)

        hit = true
      }

      "whiteSpace" -> {
        val stringValue = UniUtil.getString(value, "keep")

        if(stringValue != null){
          setWhiteSpace(stringValue)
          hit = true
        }
      }

      "backgroundColor" -> {
        // Background color is only handled here for text children; a top-level text element leaves
        // it to the parent class.
        if(isTextChild) { // 内嵌需要
          setBackgroundColor(ResourceUtils.getColor(UniUtil.getString(value), Color.TRANSPARENT))
          hit = true
        }
      }

      "lines" -> {
        val stringValue = UniUtil.getInt(value)
        this.setLines(stringValue)
        hit = true
      }
    }

    // Unmatched keys, and the few cases above that leave hit false, fall through to the parent
    // class.
    return hit || super.setStyleProp(key, value, componentProps)
  }

  override fun setAttrProp(key: String, value: Any?, componentProps: MutableMap<String, Any?>?): Boolean {
    // decode, space and value are stored here and copied into componentProps; any other attribute
    // goes to the parent class.
    if ("decode" == key) {
      this.setTextDecode(
        UniUtil.getBoolean(value, false)
      )

      componentProps?.set(key, value);

      return true
    } else if ("space" == key) {
      this.setSpace(
        UniUtil.getString(value) ?: ""
      )

      componentProps?.set(key, value);

      return true
    } else if ("value" == key) {
      this.setText(
        UniUtil.getString(value) ?: ""
      )

      componentProps?.set(key, value);

      return true
    }

    return super.setAttrProp(key, value, componentProps)
  }

  /**
   * 有子节点时，任一子节点有更新也视为有更新
   */
  override fun hasUpdates(): Boolean {
    // A text element with children counts as updated when it or any direct child has updates,
    // which lets a parent rebuild spans when only a nested child changed.
    if(this.hasChildNodes()) {
      var hasUpdates = super.hasUpdates();
      if(hasUpdates)
        return true;

      val children = this.children
      val size = children.size
      for (i in 0 until size) {
        val uniTextElementImpl = children[i] as UniElementImpl
        hasUpdates = hasUpdates or uniTextElementImpl.hasUpdates()
        if(hasUpdates)
          return true
      }

      return hasUpdates

    }

    return super.hasUpdates()

  }


  override fun clone(): Any {
    return super.clone();
  }

  /********* UniElement 接口 ************************/
  override fun getValue(): String {
    return this.mText?.toString() ?: ""
  }

  override fun setValue(value: String): Unit {
    // Routes through updateAttrs with the value key so setAttrProp stores the text and records the
    // change.
    this.updateAttrs(utsMapOf(
      "value" to value
    ))
  }

  /**
   * 按布局宽度扣除内边距和边框创建文字布局
   */
  private fun createLayout() {

    // Subtracts horizontal padding and border from the layout width; for a width of 200 with 10
    // padding on each side and 1 border on each side the text gets 178.
    val paddingWidth = this.getPadding(FlexEdge.LEFT) + this.getPadding(FlexEdge.RIGHT)
    val borderWidth = getBorder(FlexEdge.LEFT) + getBorder(FlexEdge.RIGHT)

    this.textLayout = TextLayoutHelper.instance.create(this, this.mSpanned,
      (this.getLayoutWidth() - paddingWidth - borderWidth).toFloat(), FlexMeasureMode.EXACTLY
      );
  }

  public fun setLines(numberOfLines: Int) {
    // 0 is stored as UNDEFINED (-1), so setting lines to 0 means no line limit.
    val newLines = if (numberOfLines == 0) UNDEFINED else numberOfLines
    if (mLines != newLines) {
      mLines = newLines
      markUpdated()
    }
  }

  public fun getLines(): Int {
    return this.mLines
  }

  public fun getLineSpacingMultiplier(): Float {
    return mLineSpacingMultiplier
  }

  public fun getLineSpacingExtra(): Float {
    return mLineSpacingExtra
  }

  public fun getFontSize(): Float {
    return mFontSize
  }

  public fun getFontFamily(): String? {
    return mFontFamily
  }

  public fun getLineHeight(): Float {
    return mLineHeight
  }

  public fun getLetterSpacing(): Float {
    return mLetterSpacing
  }

  public fun getTextAlign(): Layout.Alignment {
    return mTextAlign
  }

  public fun getSpace(): String {
    return mSpace
  }

  public fun getDecode(): Boolean {
    return isDecode
  }

  public fun getColor(): Int {
    return mColor
  }

  public fun getTextShadow(): TextShadow? {
    return mTextShadow
  }

  public fun getTextOverflow(): String {
    return mTextOverflow
  }

  public fun getWhiteSpace(): String {
    return mWhiteSpace
  }

  public fun getBackgroundColor(): Int {
    return mBackgroundColor
  }

  public fun fontStyle(fontStyleString: String) {
    // italic maps to 2, normal to 0 and anything else to UNDEFINED.
    var fontStyle = UNDEFINED
    if ("italic" == fontStyleString) {
      fontStyle = 2
    } else if ("normal" == fontStyleString) {
      fontStyle = 0
    }
    if (fontStyle != mFontStyle) {
      mFontStyle = fontStyle
      markUpdated()
    }
  }

  public fun color(colorString: String) {
    // Unparsable color strings fall back to black.
    val color = ResourceUtils.getColor(
      colorString, Color.BLACK
    )

    if (mColor != color) {
      mColor = color
      markUpdated()
    }
  }

  private fun letterSpacing(letterSpace: Float) {
    // -1 is the fallback returned for missing or unparsable letterSpacing, so such input leaves
    // the current spacing unchanged.
    if(letterSpace == -1F)
      return

    if (!FloatUtil.floatsEqual(mLetterSpacing, letterSpace)) {
      mLetterSpacing = letterSpace
      markUpdated()
    }
  }

  private fun setTextShadow(textShadow: TextShadow) {
    if (!sameShadow(mTextShadow, textShadow)) {
      mTextShadow = textShadow
      markUpdated()
    }
  }

  /**
   * Treats a missing current shadow as different, so the first shadow always marks the element
   * updated.
   */
  private fun sameShadow(shadow: TextShadow?, other: TextShadow): Boolean {
    if (shadow == null) {
      return false
    }
    if ((shadow.offsetX == other.offsetX) &&
      (shadow.offsetY == other.offsetY) &&
      (shadow.blurRadius == other.blurRadius) &&
      (shadow.color == other.color)
    ) {
      return true
    }
    return false
  }


  private fun setWhiteSpace(whiteSpace: String) {
    if(mWhiteSpace != whiteSpace) {
      mWhiteSpace = whiteSpace
      markUpdated()
    }
  }

  private fun setBackgroundColor(backgroundColor: Int) {
    if(mBackgroundColor != backgroundColor) {
      mBackgroundColor = backgroundColor
      markUpdated()
    }
  }

  public fun fontWeight(weight: String?) {
    // normal is 400 and bold is 700; a numeric weight in 1..1000 is clamped to 100..900, so 50
    // becomes 100 and 950 becomes 900, while 0, 1001 or text gives UNDEFINED.
    var newFontWeight = UNDEFINED
    if (weight != null) {
      if (weight == "normal") {
        newFontWeight = 400
      } else if (weight == "bold") {
        newFontWeight = 700
      } else {
        // 1-1000 之外的数字视为未设置
          val number: Int = UniUtil.getInt(weight, -1)
        if (number in 1..1000) {
          newFontWeight = number.coerceIn(100, 900)
        } else {
          newFontWeight = UNDEFINED
        }
      }
    }
    if (newFontWeight != mFontWeight) {
      mFontWeight = newFontWeight
      markUpdated()
    }
  }


  /**
   * text style：textDecorationLine
   */
  public fun textDecorationLine(textDecorationLineString: String?) {
    // Both flags are cleared first, so a value naming only underline turns line-through off.
    mIsUnderlineTextDecorationSet = false
    mIsLineThroughTextDecorationSet = false
    if (textDecorationLineString != null) {
      // Splits on single spaces; "underline line-through" sets both flags, unknown words are
      // ignored.
      val numberOfLinesStrings = textDecorationLineString.split(" ")
      for (numberOfLinesString in numberOfLinesStrings) {
        if ("underline" == numberOfLinesString) {
          mIsUnderlineTextDecorationSet = true
        } else if ("line-through" == numberOfLinesString) {
          mIsLineThroughTextDecorationSet = true
        }
      }
    }
    // Called even when neither flag changed, unlike the other setters.
    markUpdated()
  }


  /**
   * 行高：带 px/rpx 单位时按像素换算，否则按字号的倍数计算
   */
  public fun lineHeight(value: Any?) {

    // null and normal leave the current line height unchanged rather than resetting it.
    if ((value == null) || (value == "normal")) {
      return
    }

    var lineHeight: Float
    if (value is String) {
      // Values with a px or rpx suffix are absolute; for example "20px" converts directly, with
      // 19.2 before conversion as the fallback.
      if(value.endsWith("px") || value.endsWith("rpx")) {
        lineHeight = UniUtil.value2px(value, 16f * 1.2f)
      } else {
        // Plain numbers act as a multiple of the current font size, so "1.5" at a 20 pixel font
        // gives 30.
        lineHeight = UniUtil.getFloat(value, 1.2f) * mFontSize
      }
    } else if(value is Number) {
      // Numeric values are treated the same way as unitless strings, as a font-size multiple.
      lineHeight = value.toFloat()  * mFontSize
    } else {
      lineHeight = 1.2f * mFontSize
    }

    if (!FloatUtil.floatsEqual(mLineHeight, lineHeight)) {
      mLineHeight = lineHeight
      markUpdated()
    }
  }

  public fun lineSpacingMultiplier(lineSpacingMultiplier: Float) {
    if (!FloatUtil.floatsEqual(lineSpacingMultiplier, mLineSpacingMultiplier)) {
      mLineSpacingMultiplier = lineSpacingMultiplier
      markUpdated()
    }
  }

  public fun lineSpacingExtra(lineSpacingExtra: Float) {
    if (!FloatUtil.floatsEqual(mLineSpacingExtra, lineSpacingExtra)) {
      mLineSpacingExtra = lineSpacingExtra
      markUpdated()
    }
  }

  public fun fontSize(fontSize: Float) {
    if (!FloatUtil.floatsEqual(mFontSize, fontSize)) {
      mFontSize = fontSize

      // 字号变化后按原始行高值重新计算行高，
      // 如 line-height: 1.2; 这类倍数行高需要跟随fontsize的变化
      this.lineHeight(this.mLineHeightOrigin)
      markUpdated()
    }
  }

  public fun fontFamily(fontFamily: String) {
    if (fontFamily != mFontFamily) {
      mFontFamily = fontFamily
      markUpdated()
    }
  }

  public fun setTextAlign(textAlign: String?) {
    var gravity: Layout.Alignment
    // auto, justify and null follow locale direction: ALIGN_OPPOSITE in right-to-left locales,
    // ALIGN_NORMAL otherwise.
    if ((textAlign == null) || (textAlign == "auto") || ( textAlign == "justify")) {
      gravity = if (LocaleHelper.isRtl()) {
        Layout.Alignment.ALIGN_OPPOSITE
      } else {
        Layout.Alignment.ALIGN_NORMAL
      }
    } else if (textAlign == "left") {
      gravity = Layout.Alignment.ALIGN_NORMAL
    } else if (textAlign == "right") {
      gravity = Layout.Alignment.ALIGN_OPPOSITE
    } else if (textAlign == "center") {
      gravity = Layout.Alignment.ALIGN_CENTER
    } else {
      throw RuntimeException("Invalid textAlign: $textAlign")
    }
    if (gravity != mTextAlign) {
      mTextAlign = gravity
      markUpdated()
    }
  }

  public fun setText(value: String) {
    // Compares the stored text against the new string and marks updated only on change, which
    // forces layoutBefore to rebuild the span.
    if (mText != value) {
      mText = value
      markUpdated()
    }
  }

  public fun setSpace(space: String) {
    if (mSpace != space) {
      mSpace = space
      markUpdated()
    }
  }

  public fun setTextDecode(decode: Boolean) {
    if (isDecode != decode) {
      isDecode = decode
      markUpdated()
    }
  }

  public fun setTextOverflow(textOverflow: String) {
    if (mTextOverflow != textOverflow) {
      mTextOverflow = textOverflow
      markUpdated()
    }
  }
}
