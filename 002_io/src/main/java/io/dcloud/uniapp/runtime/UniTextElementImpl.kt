/*
 * Holds a text element's text and its CSS-like styles, and lays the text out inside the flex
 * layout tree. The style and attribute setters turn raw values into fields, and every real change
 * calls markUpdated, which also dirties the flex node. Before layout, a top-level text node (one
 * not nested in another text) builds a SpannableStringBuilder from its text and nested text
 * children. The flex engine then calls measure, which creates a Layout at the offered width and
 * reports its size. After layout, that Layout becomes the node's data and the cached Layout is
 * cleared for the next pass.
 */
package io.dcloud.uniapp.runtime

import android.graphics.Color
import android.graphics.Typeface
import android.text.Layout
import android.text.SpannableStringBuilder

import io.dcloud.transition.FeatureFlags
import io.dcloud.transition.TextLayoutHelper
import io.dcloud.uniapp.dom.flexbox.FlexMeasureMode
import io.dcloud.uniapp.dom.flexbox.FlexNode
import io.dcloud.uniapp.dom.flexbox.FlexNodeAPI
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.dom.flexbox.FlexOutput
import io.dcloud.uniapp.dom.flexbox.FloatUtil
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.util.LogUtils
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.TextShadowResult
import io.dcloud.uniapp.util.UniCssParser
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.utsMapOf

import kotlin.math.roundToInt

/**
 * Serves as its own flex measure function, registered in init, so the flex engine sizes this node
 * through measure.
 */
internal open class UniTextElementImpl(data: INodeData, pageNode: PageNode) : UniElementImpl(data, pageNode), UniTextElement,
    FlexNodeAPI.MeasureFunction {

  private var mText: CharSequence? = null

  /**
   * UNDEFINED (-1) means no line limit; setLines maps 0 to this value.
   */
  private var mLines = UNDEFINED

  private var mFontSize = DEFAULT_FONT_SIZE

  private var mLineHeight = DEFAULT_LINE_HEIGHT

  /**
   * Starts at the -1 sentinel; letterSpacing never stores -1, so an unresolved value keeps the
   * previous spacing.
   */
  private var mLetterSpacing = UNDEFINED.toFloat()

  /**
   * -1 is the default for "not set"; setStyleProp passes -1 as the value2px fallback for this key.
   */
  private var mLineSpacingMultiplier = -1f
  fun getLineSpacingMultiplier(): Float {
    return mLineSpacingMultiplier
  }

  private var mLineSpacingExtra = 0f
  fun getLineSpacingExtra(): Float {
    return mLineSpacingExtra
  }

  private var mColor = Color.BLACK

  private var mFontFamily: String? = null

  private var mTextOverflow = "clip"

  private var mWhiteSpace = "normal"

  private var mBackgroundColor = Color.TRANSPARENT

  private val DEFAULT_TEXT_SHADOW_COLOR = 0x55000000

  private var mTextAlign: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL

  private var mTextShadow: TextShadowResult? = null

  /**
   * The two decoration flags are rebuilt together by textDecorationLine on each call.
   */
  var mIsUnderlineTextDecorationSet = false

  var mIsLineThroughTextDecorationSet = false

  /**
   * Holds Typeface.ITALIC, Typeface.NORMAL or UNDEFINED, as mapped by fontStyle.
   */
  var mFontStyle = UNDEFINED

  /**
   * Holds Typeface.BOLD, Typeface.NORMAL or UNDEFINED, as mapped by fontWeight.
   */
  var mFontWeight = UNDEFINED

  private var mGestureTypes: List<String>? = null

  /**
   * Built in layoutBefore for top-level text only; measure lays out this spanned text, so it must
   * exist before measuring.
   */
  var mSpanned: SpannableStringBuilder? = null

  /**
   * Set by measure and consumed by layoutAfter, which always resets it to null at the end of the
   * pass.
   */
  private var textLayout: Layout? = null

  private var mSpace = ""

  private var isDecode = false

  /**
   * With FeatureFlags enabled, the default alignment is ALIGN_OPPOSITE, the same as setTextAlign
   * gives for null, "auto" or "justify".
   */
  init {
    setMeasureFunction(this)
    if (FeatureFlags.isEnabled()) {
      mTextAlign = Layout.Alignment.ALIGN_OPPOSITE
    }
  }

  fun getLines(): Int {
    return mLines
  }

  fun getFontSize(): Float {
    return mFontSize
  }

  fun getFontFamily(): String? {
    return mFontFamily
  }

  fun getLineHeight(): Float {
    return mLineHeight
  }

  fun getLetterSpacing(): Float {
    return mLetterSpacing
  }

  fun getTextAlign(): Layout.Alignment? {
    return mTextAlign
  }

  fun getSpace(): String {
    return mSpace
  }

  fun getDecode(): Boolean {
    return isDecode
  }

  /**
   * Null text reads as an empty string.
   */
  override fun getValue(): String {
    return mText?.toString() ?: ""
  }

  /**
   * Routes through updateAttrs, so the value takes the same setAttrProp "value" path as a declared
   * attribute.
   */
  override fun setValue(value: String) {
    updateAttrs(utsMapOf("value" to value))
  }

  fun getColor(): Int {
    return mColor
  }

  fun getTextShadow(): TextShadowResult? {
    return mTextShadow
  }

  fun getTextOverflow(): String? {
    return mTextOverflow
  }

  /**
   * Returns the flex node data, which layoutAfter fills with the final Layout.
   */
  override val textExtra: Any
    get() = (this as FlexNode).data

  var isTextChild: Boolean = false

  /**
   * Only text elements are accepted; any other child is not inserted and null is returned. Marking
   * the child as nested stops it from building its own spanned text and Layout.
   */
  override fun insertBefore(newChild: UniElement): UniElement? {
    if (newChild is UniTextElementImpl) {
      newChild.isTextChild = true
      return super.insertBefore(newChild)
    }
    return null
  }
  override fun insertBefore(newChild: UniElement, refChild: UniElement?): UniElement? {
    if (newChild is UniTextElementImpl) {
      newChild.isTextChild = true
      return super.insertBefore(newChild, refChild)
    }
    return null
  }

  override fun checkChildrenTag(name: String): Boolean {
    return name == "text"
  }

  fun getWhiteSpace(): String? {
    return mWhiteSpace
  }

  fun getBackgroundColor(): Int {
    return mBackgroundColor
  }

  /**
   * Returns true when this class handles the key. Keys it skips, or values that resolve to null,
   * fall through to the superclass. On a top-level text node, backgroundColor is always left to
   * the superclass, so only nested text gets a background here.
   */
  override fun setStyleProp(key: String, value: Any?, componentProps: MutableMap<String, Any?>?): Boolean {
    when (key) {
      "color" -> {
        val str = UniUtil.getString(value, "#000000")
        if (str != null) {
          componentProps?.put(key, value)
          color(str)
          return true
        }
      }

      "backgroundColor" -> {
        if (isTextChild) {
          setBackgroundColor(ResourceUtils.getColor(UniUtil.getString(value), Color.TRANSPARENT))
          return true
        }
      }

      "textOverflow" -> {
        val str = UniUtil.getString(value, "clip")
        if (str != null) {
          setTextOverflow(str)
          return true
        }
      }

      "whiteSpace" -> {
        val str = UniUtil.getString(value, "normal")
        if (str != null) {
          setWhiteSpace(str)
          return true
        }
      }

      "textShadow" -> {
        // An unparsable shadow keeps the previous one, yet the key still counts as handled.
        val shadowStyleString = UniUtil.getString(value)
        if (shadowStyleString != null) {
          val textShadow = UniCssParser.parseTextShadow(shadowStyleString)
          if (textShadow != null) {
            setTextShadow(textShadow)
          }
        }
        return true
      }

      "fontFamily" -> {
        // A null family keeps the previous family, but the raw value is still recorded in
        // componentProps.
        val fontFamily = UniUtil.getString(value)
        if (fontFamily != null) {
          fontFamily(fontFamily)
        }
        componentProps?.put(key, value)
        return true
      }

      "fontSize" -> {
        fontSize(UniUtil.value2px(value, 16f))
        return true
      }

      "fontStyle" -> {
        val str = UniUtil.getString(value, "normal")
        if (str != null) {
          fontStyle(str)
          return true
        }
      }

      "fontWeight" -> {
        val fontWeight = UniUtil.getString(value)
        fontWeight(fontWeight)
        return true
      }

      "lines" -> {
        setLines(UniUtil.getInt(value))
        return true
      }

      "lineHeight" -> {
        lineHeight(value)
        return true
      }

      "lineSpacingMultiplier" -> {
        lineSpacingMultiplier(UniUtil.value2px(value, -1f))
        return true
      }

      "lineSpacingExtra" -> {
        lineSpacingExtra(UniUtil.value2px(value))
        return true
      }

      "letterSpacing" -> {
        letterSpacing(UniUtil.value2px(value, -1f))
        return true
      }

      "textAlign" -> {
        // Values other than left, right, center, auto or justify make setTextAlign throw.
        val textAlign = UniUtil.getString(value, "left")
        setTextAlign(textAlign)
        return true
      }

      "textDecorationLine" -> {
        val textDecorationLine = UniUtil.getString(value)
        textDecorationLine(textDecorationLine)
        return true
      }
    }
    return super.setStyleProp(key, value, componentProps)
  }

  /**
   * Handles the text content, space and decode attributes, recording each raw value in
   * componentProps; other keys go to the superclass.
   */
  override fun setAttrProp(key: String, value: Any?, componentProps: MutableMap<String, Any?>?): Boolean {
    when (key) {
      "value" -> {
        setText(UniUtil.getString(value) ?: "")
        componentProps?.put(key, value)
        return true
      }

      "space" -> {
        setSpace(UniUtil.getString(value) ?: "")
        componentProps?.put(key, value)
        return true
      }

      "decode" -> {
        setTextDecode(UniUtil.getBoolean(value, false))
        componentProps?.put(key, value)
        return true
      }
    }
    return super.setAttrProp(key, value, componentProps)
  }

  /**
   * -1 is the sentinel, so a value that value2px resolves to its -1 fallback changes nothing.
   */
  private fun letterSpacing(letterSpace: Float) {
    if (letterSpace == UNDEFINED.toFloat()) {
      return
    }
    if (!FloatUtil.floatsEqual(mLetterSpacing, letterSpace)) {
      mLetterSpacing = letterSpace
      markUpdated()
    }
  }

  /**
   * Accepts only three-character values ending in "00" with a leading digit 1–9. For example,
   * "700" gives 7 × 100 = 700, while "750" or "bold" give UNDEFINED.
   */
  private fun parseArgument(wight: String): Int {
    var fontWeight: Int = UNDEFINED
    if (wight.length == 3 && wight.endsWith("00")) {
      val c = wight[0]
      if (c in '1'..'9') {
        fontWeight = (c - '0') * 100
      }
    }
    return fontWeight
  }

  private fun setTextShadow(textShadow: TextShadowResult) {
    if (!isSameShadow(mTextShadow, textShadow)) {
      mTextShadow = textShadow
      markUpdated()
    }
  }

  /**
   * A null current shadow counts as different, so the first parsed shadow is always stored.
   */
  private fun isSameShadow(current: TextShadowResult?, other: TextShadowResult): Boolean {
    if (current == null) {
      return false
    }
    return current.getOffsetX() == other.getOffsetX() && current.getOffsetY() == other.getOffsetY() && current.getBlurRadius() == other.getBlurRadius() && current.getColor() == other.getColor()
  }

  private fun setWhiteSpace(whiteSpace: String) {
    if (mWhiteSpace != whiteSpace) {
      mWhiteSpace = whiteSpace
      markUpdated()
    }
  }

  private fun setBackgroundColor(backgroundColor: Int) {
    if (mBackgroundColor != backgroundColor) {
      mBackgroundColor = backgroundColor
      markUpdated()
    }
  }

  /**
   * Any other value, for example "oblique", becomes UNDEFINED.
   */
  fun fontStyle(fontStyleString: String) {
    val fontStyle = if ("italic" == fontStyleString) {
      Typeface.ITALIC
    } else {
      if ("normal" == fontStyleString) {
        Typeface.NORMAL
      } else {
        UNDEFINED
      }
    }
    if (fontStyle != mFontStyle) {
      mFontStyle = fontStyle
      markUpdated()
    }
  }

  fun color(colorString: String) {
    val textColor = ResourceUtils.getColor(colorString, Color.BLACK)
    if (mColor != textColor) {
      mColor = textColor
      markUpdated()
    }
  }

  /**
   * The lineHeight style is re-applied because unitless line heights scale with font size. For
   * example, lineHeight 1.5 with a new fontSize of 20 gives 30.
   */
  fun fontSize(fontSize: Float) {
    if (!FloatUtil.floatsEqual(mFontSize, fontSize)) {
      mFontSize = fontSize
      lineHeight(this.getStyleMap()["lineHeight"])
      markUpdated()
    }
  }

  fun fontFamily(fontFamily: String) {
    if (fontFamily != mFontFamily) {
      mFontFamily = fontFamily
      markUpdated()
    }
  }

  /**
   * Traces: "700" parses to 700 and becomes BOLD; "400" becomes NORMAL; "bold" parses to UNDEFINED
   * but matches the name, so it becomes BOLD. Null, or a value such as "lighter", stays at -1,
   * which equals UNDEFINED.
   */
  fun fontWeight(wight: String?) {
    var fontWeight = -1
    if (wight != null) {
      fontWeight = parseArgument(wight)
    }
    val bold = Typeface.BOLD
    if (fontWeight >= 500 || "bold" == wight) {
      fontWeight = bold
    } else if ("normal" == wight || fontWeight != UNDEFINED) {
      fontWeight = Typeface.NORMAL
    }
    if (fontWeight != mFontWeight) {
      mFontWeight = fontWeight
      markUpdated()
    }
  }

  /**
   * Splits on single spaces, so "underline line-through" sets both flags. It marks the node
   * updated even when the flags are unchanged.
   */
  fun textDecorationLine(textDecorationLineString: String?) {
    mIsUnderlineTextDecorationSet = false
    mIsLineThroughTextDecorationSet = false
    if (textDecorationLineString != null) {
      val split = textDecorationLineString.split(" ")
      for (s in split) {
        if ("underline" == s) {
          mIsUnderlineTextDecorationSet = true
        } else if ("line-through" == s) {
          mIsLineThroughTextDecorationSet = true
        }
      }
    }
    markUpdated()
  }

  /**
   * Strings ending in px or rpx are absolute lengths (fallback 19.2). Other strings and numbers
   * scale the font size, for example "2" with fontSize 16 gives 32. Null or any other type gives
   * fontSize × 1.2.
   */
  fun lineHeight(value: Any?) {
    val lineHeightValue: Float
    if (value is String) {
      val string = value
      if (string.endsWith("px") || string.endsWith("rpx")) {
        lineHeightValue = UniUtil.value2px(value, 19.2f)
      } else {
        lineHeightValue = mFontSize * UniUtil.getFloat(value, 1.2f)
      }
    } else if (value is Number) {
      lineHeightValue = (mFontSize * value.toFloat())
    } else {
      lineHeightValue = mFontSize * 1.2f
    }
    if (!FloatUtil.floatsEqual(mLineHeight, lineHeightValue)) {
      mLineHeight = lineHeightValue
      markUpdated()
    }
  }

  fun lineSpacingMultiplier(lineSpacingMultiplier: Float) {
    if (!FloatUtil.floatsEqual(lineSpacingMultiplier, mLineSpacingMultiplier)) {
      mLineSpacingMultiplier = lineSpacingMultiplier
      markUpdated()
    }
  }

  fun lineSpacingExtra(lineSpacingExtra: Float) {
    if (!FloatUtil.floatsEqual(mLineSpacingExtra, lineSpacingExtra)) {
      mLineSpacingExtra = lineSpacingExtra
      markUpdated()
    }
  }

  /**
   * Throws RuntimeException for any unlisted value, for example "start".
   */
  fun setTextAlign(textAlign: String?) {
    val alignment: Layout.Alignment
    if (textAlign == null || "auto" == textAlign || "justify" == textAlign) {
      alignment = if (FeatureFlags.isEnabled()) Layout.Alignment.ALIGN_OPPOSITE else Layout.Alignment.ALIGN_NORMAL
    } else if ("left" == textAlign) {
      alignment = Layout.Alignment.ALIGN_NORMAL
    } else if ("right" == textAlign) {
      alignment = Layout.Alignment.ALIGN_OPPOSITE
    } else {
      if ("center" != textAlign) {
        throw RuntimeException("Invalid textAlign: $textAlign")
      }
      alignment = Layout.Alignment.ALIGN_CENTER
    }
    if (alignment != mTextAlign) {
      mTextAlign = alignment
      markUpdated()
    }
  }

  fun setText(value: String) {
    if (mText != value) {
      mText = value
      markUpdated()
    }
  }


  fun setSpace(space: String) {
    if (mSpace != space) {
      this.mSpace = space
      markUpdated()
    }
  }

  fun setTextDecode(decode: Boolean) {
    if (isDecode != decode) {
      isDecode = decode
      markUpdated()
    }
  }

  /**
   * 0 is treated as no line limit, the same as UNDEFINED.
   */
  fun setLines(numberOfLines: Int) {
    val numberOfLines = if (numberOfLines == 0) UNDEFINED else numberOfLines
    if (mLines != numberOfLines) {
      mLines = numberOfLines
      markUpdated()
    }
  }

  fun setTextOverflow(textOverflow: String) {
    if (mTextOverflow != textOverflow) {
      mTextOverflow = textOverflow
      markUpdated()
    }
  }

  /**
   * Dirtying the flex node makes the next layout pass call measure again instead of reusing a
   * cached size.
   */
  override fun markUpdated() {
    super.markUpdated()
    super.dirty()
  }

  /**
   * hasUpdates also checks children, so a style change on a nested span rebuilds the parent's
   * spanned text.
   */
  override fun layoutBefore() {
    super.layoutBefore()
    // 仅顶层文本节点生成 spanned
    if (!isTextChild && hasUpdates()) {
      mSpanned = TextLayoutHelper.buildSpanned(this, mText, true)
    }
  }

  override fun layoutAfter() {
    super.layoutAfter()
    // 仅顶层文本节点设置排版结果
    if (!isTextChild && hasUpdates()) {
      // measure 未创建 Layout 时，按内容宽度重新创建
      if (textLayout == null) {
        // For example, a layout width of 200 with 10 + 10 padding and 1 + 1 border gives a text
        // width of 178.
        val padding = this.getPadding(FlexNodeStyle.Edge.EDGE_LEFT) + this.getPadding(FlexNodeStyle.Edge.EDGE_RIGHT)
        val border = this.getBorder(FlexNodeStyle.Edge.EDGE_LEFT) + this.getBorder(FlexNodeStyle.Edge.EDGE_RIGHT)
        textLayout = TextLayoutHelper.createLayout(this, mSpanned, this.getLayoutWidth() - padding - border, FlexMeasureMode.EXACTLY)
      }
      textLayout?.let {
        this.data = it
      }
    }
    // Cleared on every pass, including nested text, so a Layout measured in one pass is never
    // applied in a later one.
    textLayout = null
  }

  /**
   * Errors from createLayout are logged, not thrown. Text that is empty, or has no Layout, reports
   * 0 × 0.
   */
  override fun measure(
    node: FlexNodeAPI<*>, width: Float, widthMode: FlexMeasureMode,
    height: Float, heightMode: FlexMeasureMode
  ): Long {
    // The parameter shadows node with the cast type to reach getLineHeight and hasChildNodes.
    val node = node as UniTextElementImpl
    try {
      textLayout = TextLayoutHelper.createLayout(node, mSpanned, width, widthMode)
    } catch (e: Throwable) {
      LogUtils.e(TAG, "text createLayout  ${e.message}")
    }

    val output = if (textLayout != null && (textLayout?.text?.length ?: 0) != 0) {
      // With nested spans, line heights can differ, so the Layout's own height is used.
      if (node.hasChildNodes()) {
        FlexOutput.make(textLayout?.width ?: 0, textLayout?.height ?: 0)
      } else {
        // 无子节点时按行高计算高度
        FlexOutput.make(
          textLayout?.width ?: 0,
          (node.getLineHeight() * (textLayout?.lineCount ?: 0)).roundToInt()
        )
      }
    } else {
      FlexOutput.make(0f, 0f)
    }
    return output
  }

  internal companion object {
    /**
     * Shared "not set" sentinel for line count, font style, font weight and letter spacing.
     */
    const val UNDEFINED: Int = -1

    const val TAG: String = "TextNode"

    private val DEFAULT_FONT_SIZE = UniUtil.value2px(16f)

    /**
     * 19.2 is 16 × 1.2, the default font size times the default line-height factor used in
     * lineHeight.
     */
    private val DEFAULT_LINE_HEIGHT = UniUtil.value2px(19.2f)
  }

  /**
   * Reports true if this node or any direct child has updates. Because text children run this same
   * override, changes in deeper nested spans are found too.
   */
  override fun hasUpdates(): Boolean {
    if (this.hasChildNodes()) {
      var hasUpdates = super.hasUpdates()
      if (hasUpdates) {
        return true
      }
      for (child in this.getChildren()) {
        hasUpdates = hasUpdates or (child as UniElementImpl).hasUpdates()
        if (hasUpdates) {
          return hasUpdates
        }
      }
      return hasUpdates
    }
    return super.hasUpdates()
  }
}
