package io.dcloud.uniapp.dom.flexbox

/**
 * 全局配置
 */
object FlexBoxConfig {

  /**
   * 默认flex direction
   */
  var defaultDirection = FlexDirection.LTR
    /**
     * Defaults are read-only outside this object; they change only through the setter functions
     * below.
     */
    private set

  /**
   * 默认flex-direction
   */
  var defaultFlexDirection = FlexCSSDirection.COLUMN
    /**
     * Column, not CSS's row, is the default main axis; setDefaultDirection is the only way to
     * change it.
     */
    private set

  /**
   * 默认justify-content
   */
  var defaultJustifyContent = FlexJustify.FLEX_START
    private set

  /**
   * 默认 align-items
   */
  var defaultAlignItems = FlexAlign.STRETCH
    private set

  /**
   * 默认 align-content
   */
  var defaultAlignContent = FlexAlign.STRETCH
    private set

  /**
   * 默认 align-self
   */
  var defaultAlignSelf = FlexAlign.AUTO
    private set

  /**
   * 默认 position
   */
  var defaultPositionType = FlexPositionType.RELATIVE
    private set

  /**
   * 默认 是否换行
   */
  var defaultWrap = FlexWrap.NOWRAP
    private set

  /**
   * 默认 是否隐藏超出的部分
   */
  var defaultOverflow = FlexOverflow.HIDDEN
    private set

  /**
   * box-sizing默认值
   */
  var defaultCSSBoxSizing = CSSBoxSizing.BORDER_BOX

  /**
   * 默认 display
   */
  var defaultDisplay = FlexNodeStyle.Display.DISPLAY_FLEX
    private set

  /**
   * 默认边框样式
   */
  var defaultBorderStyle = CssBorderStyle.BORDER_STYLE_NONE
    private set

  /**
   * 默认边框宽度
   */
  var defaultBorderWidth = FlexValue.ZERO
    private set

  /**
   * 默认 padding
   */
  var defaultPadding = FlexValue.ZERO
    private set

  /**
   * 默认 margin
   */
  var defaultMargin = FlexValue.ZERO
    private set

  /**
   * 默认 宽度
   */
  var defaultWidth = FlexValue.AUTO
    private set

  /**
   * 默认 高度
   */
  var defaultHeight = FlexValue.AUTO
    private set


  /**
   * 默认 最小宽度
   */
  var defaultMinWidth = FlexValue.AUTO
    private set

  /**
   * 默认 最大宽度
   */
  var defaultMaxWidth = FlexValue.AUTO
    private set

  /**
   * 默认 最小高度
   */
  var defaultMinHeight = FlexValue.AUTO
    private set

  /**
   * 默认 最大高度
   */
  var defaultMaxHeight = FlexValue.AUTO
    private set

  /**
   * 默认 flex basis
   */
  var defaultFlexBasis = FlexValue.AUTO
    private set

  /**
   * 默认 flex grow
   */
  var defaultFlexGrow = 0.0f
    private set

  /**
   * 默认 flex shrink
   */
  var defaultFlexShrink = 0.0f
    /**
     * Shrink defaults to 0, unlike CSS's 1, so items keep their basis on overflow unless
     * flex-shrink is set.
     */
    private set

  /**
   * 默认 top
   */
  var defaultTop = FlexValue.AUTO
    private set

  /**
   * 默认 bottom
   */
  var defaultBottom = FlexValue.AUTO
    private set

  /**
   * 默认 left
   */
  var defaultLeft = FlexValue.AUTO
    private set

  /**
   * 默认 right
   */
  var defaultRight = FlexValue.AUTO
    private set

  /**
   * Sets defaultFlexDirection, the flex-direction default; defaultDirection stays LTR.
   */
  fun setDefaultDirection(dir: FlexCSSDirection) {
    defaultFlexDirection = dir
  }

  fun setDefaultBorderWidth(borderWidth: Float) {
    // The width becomes a point value, e.g. 2f gives FlexValue.point(2f).
    defaultBorderWidth = FlexValue.point(borderWidth)
  }

  /**
   * Point widths for the thin, medium and thick keywords; defaultBorderWidth stays ZERO
   * regardless.
   */
  val BORDER_WIDTH_THIN = 1F
  val BORDER_WIDTH_MEDIUM = 3F
  val BORDER_WIDTH_THICK = 5F
}
