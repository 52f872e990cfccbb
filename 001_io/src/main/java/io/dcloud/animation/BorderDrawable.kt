/*
 * Paints a view's background and border as an Android Drawable, with a width, color and style for
 * each edge and a radius for each corner given as a length or percent string. Setters store these
 * values, invalidate the drawable and set the dirty flag when geometry changes. Each draw()
 * resolves the radius strings against the current bounds into cornerRadii and scaled innerRadii.
 * It then takes one of two routes: square boxes get a filled rect with trapezoid or stroked-line
 * edges, and rounded boxes get cached Paths that updatePaths rebuilds only while dirty is set. The
 * outline provider and getOutline reuse those cached paths, so clipping and shadows follow the
 * drawn shape.
 */
package io.dcloud.animation

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathDashPathEffect
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextUtils
import android.util.SparseIntArray
import android.view.View
import android.view.ViewOutlineProvider
import io.dcloud.uniapp.dom.flexbox.FlexEdge
import io.dcloud.uniapp.dom.flexbox.FlexStyleShorthand
import io.dcloud.uniapp.dom.flexbox.FlexStyleShorthand.CORNER
import io.dcloud.uniapp.dom.flexbox.FlexStyleShorthand.TYPE
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uniapp.util.ViewUtils
import java.util.Collections
import java.util.Locale

class BorderDrawable : Drawable() {

    /**
     * One Paint serves every draw route, and each route sets its own color, style, shader and path
     * effect before drawing. draw() clears the shader and path effect first so a dotted or dashed
     * effect from one frame is not carried into the next.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Widths in px, keyed by FlexEdge. setBorderWidth changes them and marks the paths dirty.
     */
    private var borderWidths: FlexStyleShorthand = FlexStyleShorthand(TYPE.BORDER)
    /**
     * Radii in px resolved from cornerRadiusStrings on every draw. Corners with no string keep
     * whatever value they already held.
     */
    private var cornerRadii: FlexStyleShorthand = FlexStyleShorthand(TYPE.BORDER)
    /**
     * Copy of cornerRadii that updateInnerRadii scales down when neighbouring radii would overlap.
     * All drawing geometry reads these values, not cornerRadii.
     */
    private var innerRadii: FlexStyleShorthand = FlexStyleShorthand(TYPE.BORDER)
    /**
     * Raw radius strings keyed by corner, kept in insertion order. They are parsed again on each
     * draw so that percentages follow the current size.
     */
    private val cornerRadiusStrings: MutableMap<CORNER, String> = LinkedHashMap()
    /**
     * Created lazily with ALL set to black. Until then getBorderColor returns black for every
     * edge.
     */
    private var borderColors: SparseIntArray? = null
    private var borderStyles: SparseIntArray? = null
    /**
     * Set by a bounds change and by the width, radius and inset setters, and cleared by
     * updatePaths once it rebuilds. The color and style setters leave it alone because they do not
     * move any path.
     */
    private var dirty: Boolean = false
    private var color: Int = Color.TRANSPARENT
    /**
     * Shader built from backgroundImage during the last draw. getOpacity checks it.
     */
    private var shader: Shader? = null
    private var backgroundImage: String? = null
    /**
     * Multiplied into the background color and into the single-stroke border color. It is not
     * applied to the per-side quads.
     */
    private var alpha: Int = 255

    /**
     * Background and side quads are pushed this many px past their shared edges so that
     * neighbouring fills overlap under the antialiasing.
     */
    private val strokeInset = 0.8f
    /**
     * The four points where the line from a bounds corner toward the border's inner-edge corner
     * meets that corner's inner ellipse. updatePaths computes them, and drawRoundedBorder uses
     * them as the inner vertices of each side's quad.
     */
    private val ctrlTopLeft = PointF()
    private val ctrlTopRight = PointF()
    private val ctrlBottomRight = PointF()
    private val ctrlBottomLeft = PointF()
    private var uniformCorners: Boolean = false
    /**
     * Copy of the bounds last passed to onBoundsChange. drawBorder and setInset reset the
     * drawable's own bounds from it, so an inset is applied once and does not pile up over
     * repeated draws.
     */
    private val lastBounds = Rect()
    /**
     * When set, drawing shrinks the bounds by half its blur horizontally and half its spread
     * vertically (integer halves).
     */
    private var borderInset: BoxShadowInfo? = null

    /**
     * Reused for each straight stroked edge in drawSideBorders.
     */
    private val linePath = Path()
    /**
     * outerPath is the border's inner edge: the bounds shrunk by each width, with radii reduced by
     * the adjacent widths. It is the DIFFERENCE clip and the rounded content clip.
     */
    private val outerPath = Path()
    /**
     * backgroundPath is outerPath grown by strokeInset.
     */
    private val backgroundPath = Path()
    /**
     * innerPath is the full bounds with unreduced radii. It serves as the intersect clip and as
     * the API 30+ outline.
     */
    private val innerPath = Path()
    /**
     * outlinePath has radii grown by half of the ALL width. strokePath runs along the border's
     * centreline for the single-stroke case.
     */
    private val outlinePath = Path()
    private val strokePath = Path()
    /**
     * outerBox is the bounds minus the border widths, innerBox the full bounds, and midBox the
     * bounds minus half the widths. The names describe their role, not their position.
     */
    private val outerBox = RectF()
    private val innerBox = RectF()
    private val outlineBox = RectF()
    private val midBox = RectF()
    /**
     * Reused by drawQuad for every four-point polygon.
     */
    private val miterPath = Path()

    /**
     * On API 30 and later, Outline.setPath accepts any path, so the exact rounded innerPath is
     * used. Older versions fall back to a single-radius round rect or a plain rect.
     */
    private val outlineProvider: ViewOutlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            if (Build.VERSION.SDK_INT >= 30) {
                // innerBox equals the bounds at the last rebuild. A gap of more than 2px from the
                // view size forces a rebuild. For example, a cached 100x50 against a 101x50 view
                // does not.
                val sizeChanged = Math.abs(innerBox.width() - view.width) > 2f ||
                    Math.abs(innerBox.height() - view.height) > 2f
                if (innerPath.isEmpty || sizeChanged) {
                    dirty = true
                    updatePaths()
                }
                outline.setPath(innerPath)
                return
            }
            // A round rect carries only one radius, so the top-left value is used only when the
            // last updatePaths found all four corners equal. Otherwise the outline is square.
            if (isUniformCorners() && cornerRadii != null) {
                outline.setRoundRect(this@BorderDrawable.bounds, cornerRadii[CORNER.BORDER_TOP_LEFT])
                return
            }
            outline.setRoundRect(this@BorderDrawable.bounds, 0f)
        }
    }

    /**
     * Returns 0 for null or empty input. A "%" suffix takes that share of referenceSize: "50%"
     * with 80 gives 40, and a percent that cannot be parsed gives 0. Anything else goes to
     * UniUtil.value2px.
     */
    fun parseLength(str: String?, referenceSize: Float): Float {
        if (str.isNullOrEmpty()) return 0f
        val value = str.trim()
        if (value.endsWith("%")) {
            val percent = value.dropLast(1).toFloatOrNull() ?: 0f
            return referenceSize * percent / 100f
        }
        return UniUtil.value2px(value)
    }

    /**
     * Rebuilt on every draw at the current bounds size. Returns null when no image is set.
     */
    fun createImageShader(): Shader? {
        val raw = backgroundImage ?: return null
        return ResourceUtils.getShader(raw, bounds.width(), bounds.height())
    }

    /**
     * Builds a clip for the content area. With any nonzero radius it copies outerPath, so
     * updatePaths must already have run for the current bounds. Otherwise it shrinks the passed
     * RectF in place, first by the inset and then by each border width. For example, bounds
     * 0,0,100,60 with all widths 2 adds rect 2,2,98,58.
     */
    fun addInsetRect(bounds: RectF, path: Path) {
        if (hasCornerRadius()) {
            path.reset()
            path.set(outerPath)
            return
        }

        // Integer halves, so a spread of 5 shrinks each side by 2.
        var widthSpread = 0
        var heightSpread = 0
        borderInset?.let { inset ->
            if (inset.spread > 0) heightSpread = inset.spread / 2
            if (inset.blur > 0) widthSpread = inset.blur / 2
            bounds.inset(widthSpread.toFloat(), heightSpread.toFloat())
        }

        val leftWidth = borderWidths[FlexEdge.LEFT]
        val topWidth = borderWidths[FlexEdge.TOP]
        val rightWidth = borderWidths[FlexEdge.RIGHT]
        val bottomWidth = borderWidths[FlexEdge.BOTTOM]

        bounds.left += leftWidth
        bounds.top += topWidth
        bounds.right -= rightWidth
        bounds.bottom -= bottomWidth
        path.addRect(bounds, Path.Direction.CW)
    }

    /**
     * Both overloads use the fallback only while innerRadii is null.
     */
    fun getInnerRadius(corner: CORNER): Float = if (innerRadii != null) innerRadii[corner] else 0f

    fun getInnerRadius(corner: CORNER, fallback: Float): Float =
        if (innerRadii != null) innerRadii[corner] else fallback

    /**
     * Resolves the radius strings, then copies cornerRadii into innerRadii, scaled by one common
     * factor when any side's two radii add up to more than that side's length. Example: on a
     * 100x40 box with all radii 30, the top ratio is 100/60 and the right ratio is 40/60. The
     * minimum, 0.667, makes every inner radius 20. NaN (all radii zero) or a factor of 1 or more
     * copies the values unchanged.
     */
    fun updateInnerRadii(bounds: RectF) {
        resolveCornerRadii(bounds)
        if (cornerRadii != null) {
            val scale = computeRadiusScale(bounds)
            if (innerRadii == null) {
                innerRadii = FlexStyleShorthand(TYPE.BORDER)
            }
            if (!scale.isNaN() && scale < 1f) {
                innerRadii[CORNER.BORDER_TOP_LEFT] = cornerRadii[CORNER.BORDER_TOP_LEFT] * scale
                innerRadii[CORNER.BORDER_TOP_RIGHT] = cornerRadii[CORNER.BORDER_TOP_RIGHT] * scale
                innerRadii[CORNER.BORDER_BOTTOM_RIGHT] = cornerRadii[CORNER.BORDER_BOTTOM_RIGHT] * scale
                innerRadii[CORNER.BORDER_BOTTOM_LEFT] = cornerRadii[CORNER.BORDER_BOTTOM_LEFT] * scale
            } else {
                innerRadii[CORNER.BORDER_TOP_LEFT] = cornerRadii[CORNER.BORDER_TOP_LEFT]
                innerRadii[CORNER.BORDER_TOP_RIGHT] = cornerRadii[CORNER.BORDER_TOP_RIGHT]
                innerRadii[CORNER.BORDER_BOTTOM_RIGHT] = cornerRadii[CORNER.BORDER_BOTTOM_RIGHT]
                innerRadii[CORNER.BORDER_BOTTOM_LEFT] = cornerRadii[CORNER.BORDER_BOTTOM_LEFT]
            }
        }
    }

    fun resolveCornerRadii(bounds: RectF) {
        if (cornerRadiusStrings.isNotEmpty()) {
            if (cornerRadii == null) {
                cornerRadii = FlexStyleShorthand(TYPE.BORDER)
            }
            // Percentages resolve against the shorter side, so "50%" on 100x40 gives 20 and makes
            // a pill shape.
            val referenceSize = Math.min(bounds.width(), bounds.height())
            cornerRadiusStrings[CORNER.BORDER_TOP_LEFT]?.let {
                cornerRadii[CORNER.BORDER_TOP_LEFT] = parseLength(it, referenceSize)
            }
            cornerRadiusStrings[CORNER.BORDER_TOP_RIGHT]?.let {
                cornerRadii[CORNER.BORDER_TOP_RIGHT] = parseLength(it, referenceSize)
            }
            cornerRadiusStrings[CORNER.BORDER_BOTTOM_RIGHT]?.let {
                cornerRadii[CORNER.BORDER_BOTTOM_RIGHT] = parseLength(it, referenceSize)
            }
            cornerRadiusStrings[CORNER.BORDER_BOTTOM_LEFT]?.let {
                cornerRadii[CORNER.BORDER_BOTTOM_LEFT] = parseLength(it, referenceSize)
            }
        }
    }

    /**
     * For each side, divides its length by the sum of the two radii that touch it and returns the
     * smallest ratio. Sides whose radii are both zero are skipped, and NaN comes back when all
     * four are skipped.
     */
    fun computeRadiusScale(bounds: RectF): Float {
        val topSum = cornerRadii[CORNER.BORDER_TOP_LEFT] + cornerRadii[CORNER.BORDER_TOP_RIGHT]
        val rightSum = cornerRadii[CORNER.BORDER_TOP_RIGHT] + cornerRadii[CORNER.BORDER_BOTTOM_RIGHT]
        val bottomSum = cornerRadii[CORNER.BORDER_BOTTOM_RIGHT] + cornerRadii[CORNER.BORDER_BOTTOM_LEFT]
        val leftSum = cornerRadii[CORNER.BORDER_BOTTOM_LEFT] + cornerRadii[CORNER.BORDER_TOP_LEFT]

        val candidates = ArrayList<Float>(4)
        addRatio(candidates, bounds.width(), topSum)
        addRatio(candidates, bounds.height(), rightSum)
        addRatio(candidates, bounds.width(), bottomSum)
        addRatio(candidates, bounds.height(), leftSum)
        return if (candidates.isEmpty()) Float.NaN else Collections.min(candidates)
    }

    fun addRatio(ratios: MutableList<Float>, dimension: Float, sum: Float) {
        // Skipping zero sums keeps the division finite.
        if (sum == 0f) return
        ratios.add(dimension / sum)
    }

    /**
     * Reads innerRadii, so the answer reflects the most recent updateInnerRadii call. draw() makes
     * that call just before this.
     */
    fun hasCornerRadius(): Boolean {
        return getInnerRadius(CORNER.BORDER_TOP_LEFT) != 0f ||
                getInnerRadius(CORNER.BORDER_TOP_RIGHT) != 0f ||
                getInnerRadius(CORNER.BORDER_BOTTOM_RIGHT) != 0f ||
                getInnerRadius(CORNER.BORDER_BOTTOM_LEFT) != 0f
    }

    /**
     * bounds is the Drawable's own Rect, so insetting it changes getBounds() until the next reset
     * from lastBounds. The rounded or square route is chosen from the inner radii.
     */
    fun drawBorder(canvas: Canvas) {
        borderInset?.let { inset ->
            bounds.set(lastBounds)
            var widthSpread = 0
            var heightSpread = 0
            if (inset.spread > 0) heightSpread = inset.spread / 2
            if (inset.blur > 0) widthSpread = inset.blur / 2
            bounds.inset(widthSpread, heightSpread)
        }
        if (borderWidths == null) return

        if (hasCornerRadius()) {
            drawRoundedBorder(canvas)
        } else {
            drawSideBorders(canvas)
        }
    }

    /**
     * Fills the background rect, then draws the edges. When the visible sides differ in color,
     * each side becomes a filled trapezoid with diagonal joins. When all visible sides share one
     * color, each side is a centred stroke that can be dotted or dashed.
     */
    fun drawSideBorders(canvas: Canvas) {
        paint.style = Paint.Style.FILL
        val backgroundColor = ViewUtils.multiplyColorAlpha(color, alpha)
        val imageShader = createImageShader()
        shader = imageShader

        if (imageShader != null) {
            // Opaque black keeps the paint's alpha at 255, so the image is drawn at full strength.
            paint.color = Color.BLACK
            paint.shader = imageShader
            canvas.drawRect(bounds, paint)
            paint.shader = null
        } else if (Color.alpha(backgroundColor) != 0) {
            paint.color = backgroundColor
            canvas.drawRect(bounds, paint)
        }

        val leftWidth = borderWidths[FlexEdge.LEFT]
        val topWidth = borderWidths[FlexEdge.TOP]
        val rightWidth = borderWidths[FlexEdge.RIGHT]
        val bottomWidth = borderWidths[FlexEdge.BOTTOM]
        // No positive width means only the background is drawn.
        if (!(leftWidth > 0f || rightWidth > 0f || topWidth > 0f || bottomWidth > 0f)) return

        val leftColor = getBorderColor(FlexEdge.LEFT)
        val topColor = getBorderColor(FlexEdge.TOP)
        val rightColor = getBorderColor(FlexEdge.RIGHT)
        val bottomColor = getBorderColor(FlexEdge.BOTTOM)
        val left = bounds.left.toFloat()
        val top = bounds.top.toFloat()

        // Widths are truncated here, so a 0.5px side counts as hidden when colors are compared,
        // yet it is still drawn below.
        val mergedColor = mergeSideColors(
            leftWidth.toInt(),
            topWidth.toInt(),
            rightWidth.toInt(),
            bottomWidth.toInt(),
            leftColor,
            topColor,
            rightColor,
            bottomColor,
        )

        if (mergedColor == 0) {
            // Neighbouring trapezoids share a diagonal edge. With antialiasing off they tile
            // without a blended seam, and it is switched back on afterwards.
            paint.isAntiAlias = false
            val width = bounds.width()
            val height = bounds.height()
            if (leftWidth > 0f) {
                // Outer top-left, inner top-left, inner bottom-left, outer bottom-left. The other
                // sides follow the same outer-to-inner pattern.
                drawQuad(
                    canvas,
                    leftColor,
                    left,
                    top,
                    left + leftWidth,
                    top + topWidth,
                    left + leftWidth,
                    top + height - bottomWidth,
                    left,
                    top + height,
                )
            }
            if (topWidth > 0f) {
                drawQuad(
                    canvas,
                    topColor,
                    left,
                    top,
                    left + leftWidth,
                    top + topWidth,
                    left + width - rightWidth,
                    top + topWidth,
                    left + width,
                    top,
                )
            }
            if (rightWidth > 0f) {
                drawQuad(
                    canvas,
                    rightColor,
                    left + width,
                    top,
                    left + width,
                    top + height,
                    left + width - rightWidth,
                    top + height - bottomWidth,
                    left + width - rightWidth,
                    top + topWidth,
                )
            }
            if (bottomWidth > 0f) {
                drawQuad(
                    canvas,
                    bottomColor,
                    left,
                    top + height,
                    left + width,
                    top + height,
                    left + width - rightWidth,
                    top + height - bottomWidth,
                    left + leftWidth,
                    top + height - bottomWidth,
                )
            }
            paint.isAntiAlias = true
            return
        }

        // A shared color that is fully transparent draws nothing.
        if (Color.alpha(mergedColor) == 0) return

        val right = bounds.right.toFloat()
        val bottom = bounds.bottom.toFloat()
        paint.color = mergedColor
        paint.style = Paint.Style.STROKE
        // Each stroke is centred half its width inside the edge so that it stays within bounds.
        // For example, a left width of 4 at x=0 puts the line at x=2, covering 0 to 4.
        if (leftWidth > 0f) {
            linePath.reset()
            applyBorderStyle(leftWidth, STYLES[getBorderStyle(FlexEdge.LEFT)])
            paint.strokeWidth = leftWidth
            val x = left + leftWidth / 2
            linePath.moveTo(x, top)
            linePath.lineTo(x, bottom)
            canvas.drawPath(linePath, paint)
        }
        if (topWidth > 0f) {
            linePath.reset()
            applyBorderStyle(topWidth, STYLES[getBorderStyle(FlexEdge.TOP)])
            paint.strokeWidth = topWidth
            val y = top + topWidth / 2
            linePath.moveTo(left, y)
            linePath.lineTo(right, y)
            canvas.drawPath(linePath, paint)
        }
        if (rightWidth > 0f) {
            linePath.reset()
            applyBorderStyle(rightWidth, STYLES[getBorderStyle(FlexEdge.RIGHT)])
            paint.strokeWidth = rightWidth
            val x = right - rightWidth / 2
            linePath.moveTo(x, top)
            linePath.lineTo(x, bottom)
            canvas.drawPath(linePath, paint)
        }
        if (bottomWidth > 0f) {
            linePath.reset()
            applyBorderStyle(bottomWidth, STYLES[getBorderStyle(FlexEdge.BOTTOM)])
            paint.strokeWidth = bottomWidth
            val y = bottom - bottomWidth / 2
            linePath.moveTo(left, y)
            linePath.lineTo(right, y)
            canvas.drawPath(linePath, paint)
        }
    }

    /**
     * Clips to the rounded bounds and fills the background. Equal widths and colors on all sides
     * give one styled stroke along strokePath. Otherwise the area inside the border's inner edge
     * is clipped out and four quads, running from the bounds edges to the ctrl points, fill the
     * remaining ring.
     */
    fun drawRoundedBorder(canvas: Canvas) {
        // Must run before anything reads the cached paths or ctrl points.
        updatePaths()
        canvas.save()
        canvas.clipPath(innerPath, Region.Op.INTERSECT)

        val backgroundColor = ViewUtils.multiplyColorAlpha(color, alpha)
        val imageShader = createImageShader()
        shader = imageShader
        if (imageShader != null) {
            paint.color = Color.BLACK
            paint.shader = imageShader
            paint.style = Paint.Style.FILL
            canvas.drawPath(backgroundPath, paint)
            paint.shader = null
        } else if (Color.alpha(backgroundColor) != 0) {
            paint.color = backgroundColor
            paint.style = Paint.Style.FILL
            canvas.drawPath(backgroundPath, paint)
        }

        val widths = RectF(
            borderWidths[FlexEdge.LEFT],
            borderWidths[FlexEdge.TOP],
            borderWidths[FlexEdge.RIGHT],
            borderWidths[FlexEdge.BOTTOM],
        )
        val leftColor = getBorderColor(FlexEdge.LEFT)
        val topColor = getBorderColor(FlexEdge.TOP)
        val rightColor = getBorderColor(FlexEdge.RIGHT)
        val bottomColor = getBorderColor(FlexEdge.BOTTOM)

        if (!(widths.top > 0f || widths.bottom > 0f || widths.left > 0f || widths.right > 0f)) {
            // Restores to balance the save above before the early return.
            canvas.restore()
            return
        }

        val uniformBorderWidth = borderWidths[FlexEdge.TOP]
        val uniformBorderColor = getBorderColor(FlexEdge.TOP)
        // Colors are compared before alpha is applied. Only this single-stroke branch multiplies
        // alpha into the border color.
        val hasUniformBorder = widths.top == uniformBorderWidth &&
            widths.bottom == uniformBorderWidth &&
            widths.left == uniformBorderWidth &&
            widths.right == uniformBorderWidth &&
            leftColor == uniformBorderColor &&
            topColor == uniformBorderColor &&
            rightColor == uniformBorderColor &&
            bottomColor == uniformBorderColor

        if (hasUniformBorder) {
            if (uniformBorderWidth > 0f) {
                // Uses the ALL style, not the per-edge styles. applyBorderStyle sets stroke for
                // solid lines and fill for stamped dots or dashes.
                applyBorderStyle(uniformBorderWidth, STYLES[getBorderStyle(FlexEdge.ALL)])
                paint.color = ViewUtils.multiplyColorAlpha(uniformBorderColor, alpha)
                paint.strokeWidth = uniformBorderWidth
                canvas.drawPath(strokePath, paint)
                paint.pathEffect = null
            }
            canvas.restore()
            return
        }

        paint.style = Paint.Style.FILL
        // Together with the earlier intersect, this leaves only the border ring drawable. The
        // quads can therefore overshoot into the middle without covering the background.
        canvas.clipPath(outerPath, Region.Op.DIFFERENCE)

        val left = innerBox.left
        val right = innerBox.right
        val top = innerBox.top
        val bottom = innerBox.bottom

        if (widths.left > 0f) {
            // Bounds left edge to the two left ctrl points, stretched by strokeInset vertically so
            // it overlaps the top and bottom quads.
            drawQuad(
                canvas,
                leftColor,
                left,
                top - strokeInset,
                ctrlTopLeft.x,
                ctrlTopLeft.y - strokeInset,
                ctrlBottomLeft.x,
                ctrlBottomLeft.y + strokeInset,
                left,
                bottom + strokeInset,
            )
        }
        if (widths.top > 0f) {
            drawQuad(
                canvas,
                topColor,
                left - strokeInset,
                top,
                ctrlTopLeft.x - strokeInset,
                ctrlTopLeft.y,
                ctrlTopRight.x + strokeInset,
                ctrlTopRight.y,
                right + strokeInset,
                top,
            )
        }
        if (widths.right > 0f) {
            drawQuad(
                canvas,
                rightColor,
                right,
                top - strokeInset,
                ctrlTopRight.x,
                ctrlTopRight.y - strokeInset,
                ctrlBottomRight.x,
                ctrlBottomRight.y + strokeInset,
                right,
                bottom + strokeInset,
            )
        }
        if (widths.bottom > 0f) {
            drawQuad(
                canvas,
                bottomColor,
                left - strokeInset,
                bottom,
                ctrlBottomLeft.x - strokeInset,
                ctrlBottomLeft.y,
                ctrlBottomRight.x + strokeInset,
                ctrlBottomRight.y,
                right + strokeInset,
                bottom,
            )
        }

        canvas.restore()
    }

    /**
     * Rebuilds every cached path and ctrl point from the current bounds and innerRadii, and does
     * nothing unless dirty is set.
     */
    fun updatePaths() {
        if (!dirty) return
        dirty = false

        outerPath.reset()
        backgroundPath.reset()
        innerPath.reset()
        outlinePath.reset()
        strokePath.reset()

        outerBox.set(bounds)
        innerBox.set(bounds)
        outlineBox.set(bounds)
        midBox.set(bounds)

        val widths = RectF(
            borderWidths[FlexEdge.LEFT],
            borderWidths[FlexEdge.TOP],
            borderWidths[FlexEdge.RIGHT],
            borderWidths[FlexEdge.BOTTOM],
        )

        outerBox.top += widths.top
        outerBox.bottom -= widths.bottom
        outerBox.left += widths.left
        outerBox.right -= widths.right
        midBox.top += widths.top * 0.5f
        midBox.bottom -= widths.bottom * 0.5f
        midBox.left += widths.left * 0.5f
        midBox.right -= widths.right * 0.5f

        // The ALL value is only a fallback while innerRadii is null.
        val innerRadius = getInnerRadius(CORNER.ALL)
        val topLeftRadius = getInnerRadius(CORNER.BORDER_TOP_LEFT, innerRadius)
        val topRightRadius = getInnerRadius(CORNER.BORDER_TOP_RIGHT, innerRadius)
        val bottomLeftRadius = getInnerRadius(CORNER.BORDER_BOTTOM_LEFT, innerRadius)
        val bottomRightRadius = getInnerRadius(CORNER.BORDER_BOTTOM_RIGHT, innerRadius)
        uniformCorners =
            topLeftRadius == topRightRadius && bottomLeftRadius == bottomRightRadius && topLeftRadius == bottomLeftRadius

        // Inner-edge radii are the corner radius minus the adjacent width on each axis, clamped at
        // 0. For example, radius 10 with left width 4 and top width 2 gives an elliptical 6 by 8
        // corner.
        val tlx = Math.max(topLeftRadius - widths.left, 0f)
        val tly = Math.max(topLeftRadius - widths.top, 0f)
        val trx = Math.max(topRightRadius - widths.right, 0f)
        val trY = Math.max(topRightRadius - widths.top, 0f)
        val brx = Math.max(bottomRightRadius - widths.right, 0f)
        val bry = Math.max(bottomRightRadius - widths.bottom, 0f)
        val blx = Math.max(bottomLeftRadius - widths.left, 0f)
        val blY = Math.max(bottomLeftRadius - widths.bottom, 0f)

        outerPath.addRoundRect(
            outerBox,
            floatArrayOf(tlx, tly, trx, trY, brx, bry, blx, blY),
            Path.Direction.CW,
        )

        // Grown by strokeInset so the background reaches under the antialiased inner edge of the
        // border.
        val backgroundBox = RectF(
            outerBox.left - strokeInset,
            outerBox.top - strokeInset,
            outerBox.right + strokeInset,
            outerBox.bottom + strokeInset,
        )
        backgroundPath.addRoundRect(
            backgroundBox,
            floatArrayOf(tlx, tly, trx, trY, brx, bry, blx, blY),
            Path.Direction.CW,
        )

        innerPath.addRoundRect(
            innerBox,
            floatArrayOf(
                topLeftRadius,
                topLeftRadius,
                topRightRadius,
                topRightRadius,
                bottomRightRadius,
                bottomRightRadius,
                bottomLeftRadius,
                bottomLeftRadius,
            ),
            Path.Direction.CW,
        )

        // Example: radius 8 with an ALL width of 4 gives outline radii of 10.
        val widthToUse = borderWidths?.get(FlexEdge.ALL)?.div(2f) ?: 0f
        outlinePath.addRoundRect(
            outlineBox,
            floatArrayOf(
                topLeftRadius + widthToUse,
                topLeftRadius + widthToUse,
                topRightRadius + widthToUse,
                topRightRadius + widthToUse,
                bottomRightRadius + widthToUse,
                bottomRightRadius + widthToUse,
                bottomLeftRadius + widthToUse,
                bottomLeftRadius + widthToUse,
            ),
            Path.Direction.CW,
        )

        val leftWidth = widths.left
        val topWidth = widths.top
        val rightWidth = widths.right
        val bottomWidth = widths.bottom

        // These fill addRoundRect's x,y pairs in top-left, top-right, bottom-right, bottom-left
        // order, whatever the variable names say. Each value is the larger of the radius minus
        // half the width crossed on that axis, or the radius divided by that width. For example,
        // radius 10 and width 4 gives max(8, 2.5) = 8, and width 0 gives 10.
        val midStrokeRadiusTL = Math.max(
            topLeftRadius - 0.5f * leftWidth,
            if (leftWidth > 0f) topLeftRadius / leftWidth else 0f,
        )
        val midStrokeRadiusTR = Math.max(
            topLeftRadius - 0.5f * topWidth,
            if (topWidth > 0f) topLeftRadius / topWidth else 0f,
        )
        val midStrokeRadiusBR = Math.max(
            topRightRadius - 0.5f * rightWidth,
            if (rightWidth > 0f) topRightRadius / rightWidth else 0f,
        )
        val midStrokeRadiusBL = Math.max(
            topRightRadius - 0.5f * topWidth,
            if (topWidth > 0f) topRightRadius / topWidth else 0f,
        )
        val midStrokeRadiusRT = Math.max(
            bottomRightRadius - 0.5f * rightWidth,
            if (rightWidth > 0f) bottomRightRadius / rightWidth else 0f,
        )
        val midStrokeRadiusRB = Math.max(
            bottomRightRadius - 0.5f * bottomWidth,
            if (bottomWidth > 0f) bottomRightRadius / bottomWidth else 0f,
        )
        val midStrokeRadiusLT = Math.max(
            bottomLeftRadius - 0.5f * leftWidth,
            if (leftWidth > 0f) bottomLeftRadius / leftWidth else 0f,
        )
        val midStrokeRadiusLB = Math.max(
            bottomLeftRadius - 0.5f * bottomWidth,
            if (bottomWidth > 0f) bottomLeftRadius / bottomWidth else 0f,
        )

        strokePath.addRoundRect(
            midBox,
            floatArrayOf(
                midStrokeRadiusTL,
                midStrokeRadiusTR,
                midStrokeRadiusBR,
                midStrokeRadiusBL,
                midStrokeRadiusRT,
                midStrokeRadiusRB,
                midStrokeRadiusLT,
                midStrokeRadiusLB,
            ),
            Path.Direction.CW,
        )

        // Each ctrl point starts at the matching corner of the border's inner edge.
        // computeArcPoint then moves it to where the line from the bounds corner through that
        // start point meets the ellipse of the reduced radius, which is boxed by twice the radius.
        // With zero radius, the computation yields NaN and the point stays put.
        ctrlTopLeft.x = outerBox.left
        ctrlTopLeft.y = outerBox.top
        computeArcPoint(
            outerBox.left,
            outerBox.top,
            outerBox.left + 2 * tlx,
            outerBox.top + 2 * tly,
            innerBox.left,
            innerBox.top,
            ctrlTopLeft.x,
            ctrlTopLeft.y,
            ctrlTopLeft,
        )

        ctrlBottomLeft.x = outerBox.left
        ctrlBottomLeft.y = outerBox.bottom
        computeArcPoint(
            outerBox.left,
            outerBox.bottom - 2 * blY,
            outerBox.left + 2 * blx,
            outerBox.bottom,
            innerBox.left,
            innerBox.bottom,
            ctrlBottomLeft.x,
            ctrlBottomLeft.y,
            ctrlBottomLeft,
        )

        ctrlTopRight.x = outerBox.right
        ctrlTopRight.y = outerBox.top
        computeArcPoint(
            outerBox.right - 2 * trx,
            outerBox.top,
            outerBox.right,
            outerBox.top + 2 * trY,
            innerBox.right,
            innerBox.top,
            ctrlTopRight.x,
            ctrlTopRight.y,
            ctrlTopRight,
        )

        ctrlBottomRight.x = outerBox.right
        ctrlBottomRight.y = outerBox.bottom
        computeArcPoint(
            outerBox.right - 2 * brx,
            outerBox.bottom - 2 * bry,
            outerBox.right,
            outerBox.bottom,
            innerBox.right,
            innerBox.bottom,
            ctrlBottomRight.x,
            ctrlBottomRight.y,
            ctrlBottomRight,
        )
    }

    /**
     * Closes the four points into a polygon drawn with the current paint style. A color of 0
     * (fully transparent) draws nothing.
     */
    fun drawQuad(
        canvas: Canvas,
        color: Int,
        x1: Float,
        y1: Float,
        x2: Float,
        y2: Float,
        x3: Float,
        y3: Float,
        x4: Float,
        y4: Float,
    ) {
        if (color == 0) return
        paint.color = color
        miterPath.reset()
        miterPath.moveTo(x1, y1)
        miterPath.lineTo(x2, y2)
        miterPath.lineTo(x3, y3)
        miterPath.lineTo(x4, y4)
        miterPath.lineTo(x1, y1)
        canvas.drawPath(miterPath, paint)
    }

    // Returns the common color of all visible sides, or 0 when they differ
    fun mergeSideColors(
        leftWidth: Int,
        topWidth: Int,
        rightWidth: Int,
        bottomWidth: Int,
        leftColor: Int,
        topColor: Int,
        rightColor: Int,
        bottomColor: Int,
    ): Int {
        // ANDs the visible colors, with hidden sides counted as all ones, and ORs them, with
        // hidden sides counted as zero. The two agree only when every visible side has identical
        // bits. Example: left and top both 0xFF0000FF returns that color, while top 0xFFFF0000
        // gives AND 0xFF000000 against OR 0xFFFF00FF, so the result is 0. All sides hidden gives
        // -1 against 0, which also returns 0.
        val maskAll = -0x1
        val maskNone = 0x0
        val blankLeft = if (leftWidth > 0) leftColor else maskAll
        val blankTop = if (topWidth > 0) topColor else maskAll
        val blankRight = if (rightWidth > 0) rightColor else maskAll
        val blankBottom = if (bottomWidth > 0) bottomColor else maskAll
        val unionMask = maskAll and blankLeft and blankTop and blankRight and blankBottom

        val actualLeft = if (leftWidth > 0) leftColor else maskNone
        val actualTop = if (topWidth > 0) topColor else maskNone
        val actualRight = if (rightWidth > 0) rightColor else maskNone
        val actualBottom = if (bottomWidth > 0) bottomColor else maskNone
        val actualUnion = actualLeft or actualTop or actualRight or actualBottom

        return if (unionMask == actualUnion) unionMask else 0
    }

    /**
     * Dotted stamps a circle as wide as the line every two widths. Dashed stamps a rectangle two
     * widths long every three widths, so width 3 gives 6px dashes with 3px gaps. ROTATE turns each
     * stamp to follow the path direction.
     */
    fun applyBorderStyle(lineWidth: Float, style: BorderStyle) {
        when (style) {
            BorderStyle.DOTTED -> {
                val tileWidth = lineWidth
                val spaceWidth = lineWidth
                val dot = Path()
                dot.addCircle(0f, 0f, tileWidth / 2, Path.Direction.CW)
                paint.pathEffect = PathDashPathEffect(dot, tileWidth + spaceWidth, 0f, PathDashPathEffect.Style.ROTATE)
                // the stamps are filled: a stroke around them would close the gaps
                paint.style = Paint.Style.FILL
            }
            BorderStyle.DASHED -> {
                val tileWidth = lineWidth * 2
                val spaceWidth = lineWidth
                val halfWidth = tileWidth / 2
                val halfHeight = lineWidth / 2
                val dash = Path()
                dash.addRect(0f, -halfHeight, halfWidth * 2, halfHeight, Path.Direction.CW)
                paint.pathEffect =
                    PathDashPathEffect(dash, tileWidth + spaceWidth, 0f, PathDashPathEffect.Style.ROTATE)
                // Filled for the same reason as the dots.
                paint.style = Paint.Style.FILL
            }
            else -> {
                paint.pathEffect = null
                paint.style = Paint.Style.STROKE
            }
        }
    }

    /**
     * Prefers the raw string, parsed against referenceSize, then the last resolved value. No
     * overlap scaling is applied.
     */
    fun resolveCornerRadius(referenceSize: Float, corner: CORNER): Float {
        if (cornerRadiusStrings.containsKey(corner)) {
            return parseLength(cornerRadiusStrings[corner], referenceSize)
        }
        if (cornerRadii != null) {
            return cornerRadii[corner]
        }
        return 0f
    }

    /**
     * Black for any edge that has no stored color.
     */
    fun getBorderColor(edge: FlexEdge): Int = FlexEdgeStore.getEdgeOrDefault(borderColors, edge.ordinal, Color.BLACK)

    /**
     * The name is upper-cased with Locale.ROOT, so "dashed" maps to DASHED. An unknown name makes
     * valueOf throw, and the style stays as it was. Geometry is unchanged, so only an invalidate
     * follows.
     */
    fun setBorderStyle(edge: FlexEdge, style: String) {
        if (borderStyles == null) {
            borderStyles = SparseIntArray(5)
            borderStyles!!.put(FlexEdge.ALL.ordinal, DEFAULT_STYLE.ordinal)
        }
        try {
            val resolvedStyle = BorderStyle.valueOf(style.uppercase(Locale.ROOT)).ordinal
            if (getBorderStyle(edge) != resolvedStyle) {
                FlexEdgeStore.setEdgeValue(borderStyles!!, edge.ordinal, resolvedStyle)
                invalidateSelf()
            }
        } catch (_: IllegalArgumentException) {
        }
    }

    /**
     * SOLID is the default when no style is stored.
     */
    fun getBorderStyle(edge: FlexEdge): Int =
        FlexEdgeStore.getEdgeOrDefault(borderStyles, edge.ordinal, BorderStyle.SOLID.ordinal)

    /**
     * Invalidates even when the color is unchanged.
     */
    fun setBackgroundColor(color: Int) {
        this.color = color
        invalidateSelf()
    }

    fun getColor(): Int = color

    /**
     * A blank image string also drops the cached shader. A real image builds its shader on the
     * next draw.
     */
    fun setBackgroundImage(image: String?) {
        if (image == null || TextUtils.isEmpty(image.trim())) {
            shader = null
            backgroundImage = null
        } else {
            backgroundImage = image
        }
        invalidateSelf()
    }

    /**
     * 100 is only a reference for testing the sign, so "10%" counts as positive.
     */
    fun hasPositiveRadius(): Boolean =
        cornerRadiusStrings.values.any { parseLength(it, 100f) > 0f }

    fun hasBorderWidth(): Boolean = borderWidths != null &&
        (
            borderWidths[CORNER.BORDER_TOP_LEFT] != 0f ||
                borderWidths[CORNER.BORDER_TOP_RIGHT] != 0f ||
                borderWidths[CORNER.BORDER_BOTTOM_RIGHT] != 0f ||
                borderWidths[CORNER.BORDER_BOTTOM_LEFT] != 0f
            )

    /**
     * Eight values, an x,y pair per corner in top-left, top-right, bottom-right, bottom-left
     * order, resolved against the given box rather than the drawable bounds. The corners are
     * circular and not scaled for overlap.
     */
    fun computeBorderRadii(borderBox: RectF): FloatArray {
        val referenceSize = Math.min(borderBox.width(), borderBox.height())
        val radii = FloatArray(8)
        val topLeft = resolveCornerRadius(referenceSize, CORNER.BORDER_TOP_LEFT)
        radii[0] = topLeft
        radii[1] = topLeft
        val topRight = resolveCornerRadius(referenceSize, CORNER.BORDER_TOP_RIGHT)
        radii[2] = topRight
        radii[3] = topRight
        val bottomRight = resolveCornerRadius(referenceSize, CORNER.BORDER_BOTTOM_RIGHT)
        radii[4] = bottomRight
        radii[5] = bottomRight
        val bottomLeft = resolveCornerRadius(referenceSize, CORNER.BORDER_BOTTOM_LEFT)
        radii[6] = bottomLeft
        radii[7] = bottomLeft
        return radii
    }

    /**
     * Starts from the overlap-scaled radii for the given box. This call overwrites innerRadii
     * until the next draw recomputes it from the bounds. Top corners are then reduced by the top
     * width and bottom corners by the bottom width, clamped at 0, so radius 10 with a top width of
     * 4 gives 6.
     */
    fun computeInnerRadii(borderBox: RectF): FloatArray {
        updateInnerRadii(borderBox)
        if (innerRadii == null) {
            innerRadii = FlexStyleShorthand(TYPE.BORDER)
        }
        var topLeft = innerRadii[CORNER.BORDER_TOP_LEFT]
        var topRight = innerRadii[CORNER.BORDER_TOP_RIGHT]
        var bottomRight = innerRadii[CORNER.BORDER_BOTTOM_RIGHT]
        var bottomLeft = innerRadii[CORNER.BORDER_BOTTOM_LEFT]
        if (borderWidths != null) {
            topLeft = Math.max(topLeft - borderWidths[FlexEdge.TOP], 0f)
            topRight = Math.max(topRight - borderWidths[FlexEdge.TOP], 0f)
            bottomRight = Math.max(bottomRight - borderWidths[FlexEdge.BOTTOM], 0f)
            bottomLeft = Math.max(bottomLeft - borderWidths[FlexEdge.BOTTOM], 0f)
        }
        return floatArrayOf(topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft)
    }

    /**
     * With radii, the result is the cached outerPath. Without them, it is a rect built from
     * borderBox, which is changed in place.
     */
    fun buildContentClip(borderBox: RectF, contentClip: Path) {
        addInsetRect(borderBox, contentClip)
    }

    /**
     * A null edge throws at the !! below. An unchanged width returns without invalidating.
     */
    fun setBorderWidth(edge: FlexEdge?, width: Float) {
        if (borderWidths == null) {
            borderWidths = FlexStyleShorthand(TYPE.BORDER)
        }
        if (borderWidths[edge!!] == width) return
        borderWidths[edge] = width
        dirty = true
        invalidateSelf()
    }

    fun setBorderRadius(position: CORNER, radiusStr: String) {
        // Returns early when the string is already stored. For ALL it also requires that all four
        // corners already hold it.
        if (cornerRadiusStrings[position] == radiusStr &&
            (
                position != CORNER.ALL ||
                    radiusStr == cornerRadiusStrings[CORNER.BORDER_TOP_LEFT] &&
                    radiusStr == cornerRadiusStrings[CORNER.BORDER_TOP_RIGHT] &&
                    radiusStr == cornerRadiusStrings[CORNER.BORDER_BOTTOM_RIGHT] &&
                    radiusStr == cornerRadiusStrings[CORNER.BORDER_BOTTOM_LEFT]
                )
        ) {
            return
        }
        // ALL writes all four corner strings as well as its own key.
        if (position == CORNER.ALL) {
            cornerRadiusStrings[CORNER.BORDER_TOP_LEFT] = radiusStr
            cornerRadiusStrings[CORNER.BORDER_TOP_RIGHT] = radiusStr
            cornerRadiusStrings[CORNER.BORDER_BOTTOM_RIGHT] = radiusStr
            cornerRadiusStrings[CORNER.BORDER_BOTTOM_LEFT] = radiusStr
        }
        cornerRadiusStrings[position] = radiusStr
        dirty = true
        invalidateSelf()
    }

    /**
     * The store is created with ALL set to black, and the drawable is invalidated only when the
     * resolved color actually changes.
     */
    fun setBorderColor(edge: FlexEdge, color: Int) {
        if (borderColors == null) {
            borderColors = SparseIntArray(5)
            borderColors!!.put(FlexEdge.ALL.ordinal, Color.BLACK)
        }
        if (getBorderColor(edge) != color) {
            FlexEdgeStore.setEdgeValue(borderColors!!, edge.ordinal, color)
            invalidateSelf()
        }
    }

    fun isUniformCorners(): Boolean = uniformCorners

    /**
     * Clearing the inset resets the drawable bounds that drawBorder had shrunk in place. Any
     * change marks the paths dirty.
     */
    fun setInset(newInset: BoxShadowInfo?) {
        if (newInset == null) bounds.set(lastBounds)
        borderInset = newInset
        dirty = true
        invalidateSelf()
    }

    fun getViewOutlineProvider(): ViewOutlineProvider = outlineProvider

    /**
     * Radii are resolved against the bounds on every frame, so percentage radii track resizes
     * before drawBorder rebuilds the paths.
     */
    override fun draw(canvas: Canvas) {
        paint.pathEffect = null
        paint.shader = null
        updateInnerRadii(RectF(bounds))
        drawBorder(canvas)
    }

    /**
     * drawBorder's in-place inset does not pass through here, so lastBounds keeps the un-inset
     * size.
     */
    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        dirty = true
        lastBounds.set(bounds)
    }

    /**
     * Invalidates only on a real change.
     */
    override fun setAlpha(alpha: Int) {
        if (alpha != this.alpha) {
            this.alpha = alpha
            invalidateSelf()
        }
    }

    override fun getAlpha(): Int = alpha

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    /**
     * Any background image counts as opaque. Otherwise opacity comes from the background color
     * after alpha.
     */
    override fun getOpacity(): Int {
        return if (shader != null || backgroundImage != null) {
            PixelFormat.OPAQUE
        } else {
            ViewUtils.getOpacityFromColor(ViewUtils.multiplyColorAlpha(color, alpha))
        }
    }

    @Suppress("NewApi")
    override fun getOutline(outline: Outline) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (cornerRadii != null) {
                updateInnerRadii(RectF(bounds))
                updatePaths()
                outline.setConvexPath(outlinePath)
            } else {
                outline.setRect(bounds)
            }
        }
    }

    /**
     * Style ordinals are stored in SparseIntArray and mapped back through STYLES, so the stored
     * numbers depend on BorderStyle's entry order.
     */
    companion object {
        private val DEFAULT_STYLE = BorderStyle.SOLID
        private val STYLES = BorderStyle.values()

        // Moves outPoint to where the line from (ax, ay) to (fallbackX, fallbackY)
        // meets the ellipse bounded by (ox, oy)-(cx, cy); leaves it unchanged if there is no solution.
        private fun computeArcPoint(
            ox: Float,
            oy: Float,
            cx: Float,
            cy: Float,
            ax: Float,
            ay: Float,
            fallbackX: Float,
            fallbackY: Float,
            outPoint: PointF,
        ) {
            // Works in coordinates centred on the ellipse, with half-widths radiusX and radiusY.
            // Example: the box (2,2)-(18,18), bounds corner (0,0) and start point (2,2) give slope
            // 1 and intercept 0. The solution is -sqrt(32), about -5.657, so the point moves to
            // about (4.343, 4.343).
            val midOuterX = (ox + cx) / 2f
            val midOuterY = (oy + cy) / 2f
            val dx = ax - midOuterX
            val dy = ay - midOuterY
            val cornerDx = fallbackX - midOuterX
            val cornerDy = fallbackY - midOuterY

            val radiusX = Math.abs(cx - ox) / 2f
            val radiusY = Math.abs(cy - oy) / 2f
            // The line is y = slope·x + intercept through both points. Equal x values give an
            // infinite slope.
            val slope = (cornerDy - dy) / (cornerDx - dx)
            val intercept = dy - slope * dx
            val radiusYSq = radiusY * radiusY
            val radiusXSq = radiusX * radiusX
            val denom = radiusYSq + radiusXSq * slope * slope
            val numerator = 2f * radiusX * radiusX * intercept * slope
            val twiceDenom = 2f * denom

            // Substituting the line into x²/a² + y²/b² = 1 gives a quadratic in x. The minus sign
            // takes the root with the smaller x.
            val solution = -numerator / twiceDenom - Math.sqrt(
                -(radiusXSq * (intercept * intercept - radiusYSq)) / denom +
                    Math.pow((numerator / twiceDenom).toDouble(), 2.0),
            )

            val resolvedX = solution + midOuterX
            val resolvedY = slope * solution + intercept + midOuterY
            // No real intersection, or zero radii (0/0), gives NaN, and the fallback point is
            // kept.
            if (resolvedX.isNaN() || resolvedY.isNaN()) return
            outPoint.x = resolvedX.toFloat()
            outPoint.y = resolvedY.toFloat()
        }
    }
}
