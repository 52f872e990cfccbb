/*
 * Draws a row or column of dots, one for each page that a MainPagerAdapter reports. The dot at
 * realCurrentItem is painted with fillPaint and all other dots with pagePaint. setViewPager has to
 * be called before anything shows, because count reads the pager's adapter and is 0 without one.
 * It registers a single reused page-change callback; on every selection, the callback copies the
 * adapter's getCurrentRealIndex into realCurrentItem, whose setter redraws the view. onMeasure
 * sizes the view from count, radius, spacing and padding, and onDraw centres the dots along the
 * main axis.
 */
package io.dcloud.uniapp.ui.view.swiper2

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2
import io.dcloud.uniapp.util.UniUtil

class SwiperCircleIndicator(context: Context) : FrameLayout(context) {
    /**
     * pagePaint fills every dot except the current one, and fillPaint fills the current one; the
     * color setters below keep each paint in step with its color property.
     */
    val pagePaint: Paint = Paint()
    val fillPaint: Paint = Paint()
    private var viewPager: ViewPager2? = null
    private var pageChangeCallback: ViewPager2.OnPageChangeCallback? = null

    var radius: Float = UniUtil.value2px(5)
    private var spacing: Float = UniUtil.value2px(5)

    /**
     * The default alpha is (255 * 0.3).toInt() = 76, shifted into the top byte with zero RGB, so
     * unselected dots are black at about 30% opacity.
     */
    var pageColor: Int = (255 * 0.3f).toInt() shl 24
        set(value) {
            field = value
            pagePaint.color = value
        }

    /**
     * 255 shl 24 with zero RGB gives opaque black for the current dot.
     */
    var fillColor: Int = (255 * 1f).toInt().shl(24) or 0x000000
        set(value) {
            field = value
            fillPaint.color = value
        }

    /**
     * Index of the dot drawn with fillPaint; a value outside 0 until count leaves every dot
     * unfilled.
     */
    var realCurrentItem: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    // 是否垂直指示器
    var vertical: Boolean = false

    init {
        fillPaint.style = Paint.Style.FILL
        fillPaint.isAntiAlias = true
        pagePaint.isAntiAlias = true
        pagePaint.setColor(pageColor)
        fillPaint.style = Paint.Style.FILL
        fillPaint.color = fillColor
        // As a ViewGroup, FrameLayout skips onDraw by default, so without this call no dots would
        // be drawn.
        setWillNotDraw(false)
    }

    companion object {
        public fun updateCurrentItem(indicator: SwiperCircleIndicator, index:Int) {
            // Assigning through the property runs its setter, so the indicator is invalidated.
            indicator.realCurrentItem = index;
        }
    }


    fun setViewPager(viewPager: ViewPager2) {
        // Unhooks the shared callback from the previous pager before switching, so the old pager
        // can no longer move this indicator.
        pageChangeCallback?.let { this.viewPager?.unregisterOnPageChangeCallback(it) }
        this.viewPager = viewPager
        // The callback is created only once and then reused; it reads this.viewPager at the moment
        // it fires, so it follows the most recently set pager.
        if (pageChangeCallback == null) {
            pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    val indicator: SwiperCircleIndicator = this@SwiperCircleIndicator
                    updateCurrentItem(indicator, (indicator.viewPager?.adapter as MainPagerAdapter).getCurrentRealIndex())
                    invalidate()
                }
            }
        }
        viewPager.registerOnPageChangeCallback(pageChangeCallback!!)
        // 首次调用
        realCurrentItem = (viewPager.adapter as MainPagerAdapter).getCurrentRealIndex()
        // A negative index from the adapter is clamped to 0, so the first dot is highlighted.
        if (realCurrentItem < 0) {
            realCurrentItem = 0
        }
        // count now comes from the new adapter, so the size has to be measured again.
        requestLayout()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val totalLength: Float
        val circleStart: Float
        // Centres are circleLength apart, so the gap between the edges of neighbouring dots is 2 *
        // spacing.
        val circleLength = 2 * (radius + spacing)
        if (vertical) {
            // 计算总长度，之后使得全部长度相加之后居中
            totalLength = (count - 1) * circleLength
            // 设置循环的开始位置
            val startX = (paddingLeft + (width - paddingLeft - paddingRight) / 2).toFloat()
            // Centring along the dot axis ignores padding. The cross-axis position is the
            // midpoint of the area inside the padding.
            circleStart = height / 2 - totalLength / 2
            // 绘制圆点
            for (i in 0 until count) {
                val centerY = circleStart + i * circleLength
                if (i != realCurrentItem) {
                    canvas.drawCircle(
                            startX,
                            centerY,
                            radius,
                            pagePaint
                    )
                } else {
                    canvas.drawCircle(
                            startX,
                            centerY,
                            radius,
                            fillPaint
                    )
                }
            }
        } else {
            // 计算总长度，之后使得全部长度相加之后居中
            totalLength = (count - 1) * circleLength
            // 设置循环的开始位置
            circleStart = width / 2 - totalLength / 2
            // 绘制圆点
            val startY = (paddingTop + (height - paddingTop - paddingBottom) / 2).toFloat()
            for (i in 0 until count) {
                // With radius 5, spacing 5, count 3 and width 51: circleLength is 20 and
                // totalLength is 40; width / 2 is integer division giving 25, so circleStart is 5
                // and the centres fall at 5, 25 and 45.
                val centerX = circleStart + i * circleLength
                if (i != realCurrentItem) {
                    canvas.drawCircle(
                            centerX,
                            startY,
                            radius,
                            pagePaint
                    )
                } else {
                    canvas.drawCircle(
                            centerX,
                            startY,
                            radius,
                            fillPaint
                    )
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        var widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        var heightSize = MeasureSpec.getSize(heightMeasureSpec)
        if (widthMode != MeasureSpec.EXACTLY) {
            // Example: radius 5, spacing 5, count 3, no padding gives 30 + 20 + 1 = 51. The +1
            // offsets truncation by toInt.
            widthSize =
                    (paddingLeft + 2f * radius * count + 2f * spacing * (count - 1) + paddingRight + 1).toInt()
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            // A horizontal indicator is one dot tall; for example, radius 5 with no padding gives
            // 10 + 1 = 11.
            heightSize = if (vertical) {
                (paddingTop + 2f * radius * count + 2f * spacing * (count - 1) + paddingBottom + 1).toInt()
            } else {
                (paddingTop + 2f * radius + paddingBottom + 1).toInt()
            }

        }
        setMeasuredDimension(widthSize, heightSize)
    }

    // 获取页数
    val count: Int
        get() {
            // Returns 0 without a pager or when the adapter is of another type, so the drawing
            // loops do nothing.
            return if (viewPager?.adapter is MainPagerAdapter) {
                (viewPager?.adapter as MainPagerAdapter).getPageCount()
            } else {
                0
            }
        }
}
