package io.dcloud.uniapp.dom.node.canvas

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import io.dcloud.uniapp.util.UniUtil

class DrawableResource(p: ArrayList<LinePath>, s: ArrayList<Map<String, Any>>) {

    /**
     * Copy of the command list that draw replays in order. Each map's entries are handled in the
     * map's iteration order, so one map can hold several commands.
     */
    private val styleList = arrayListOf<Map<String, Any>>().apply {
        addAll(s)
    }

    /**
     * Used by strokeText and strokeRect.
     */
    private val strokePaint = Paint()
    /**
     * Used by fill, fillText and fillRect.
     */
    private val fillPaint = Paint()
    /**
     * Used by stroke. Both strokeStyle and fillStyle set its color, so it takes whichever of the
     * two came last.
     */
    private val pathPaint = Paint()

    /**
     * Copy of the paths. Index i holds the segment drawn by the i-th fill or stroke command of one
     * draw pass.
     */
    private val paths = arrayListOf<LinePath>().apply {
        addAll(p)
    }

    init {
        resetPaints()
    }

    /**
     * Returns all three paints to their base state so that settings from an earlier draw pass do
     * not carry over.
     */
    private fun resetPaints() {
        strokePaint.reset()
        fillPaint.reset()
        pathPaint.reset()
        strokePaint.apply {
            style = Paint.Style.STROKE
        }
        fillPaint.style = Paint.Style.FILL

        strokePaint.isAntiAlias = true
        fillPaint.isAntiAlias = true
        pathPaint.isAntiAlias = true

        // The base text size comes from value2px(10), and the stroke width is a tenth of it. For
        // example, 30 px text gives a 3 px stroke width.
        val textSize = UniUtil.value2px(10).toFloat()
        val strokeWidth = textSize / 10
        strokePaint.textSize = textSize
        fillPaint.textSize = textSize
        pathPaint.textSize = textSize
        strokePaint.strokeWidth = strokeWidth
        pathPaint.strokeWidth = strokeWidth
    }

    private var cursor: Int = 0
    /**
     * Counts the fill and stroke commands already run in the current pass. It picks which path
     * segment the next one draws and is reset to 0 after each pass.
     */
    private var drawCursor: Int = 0

    /**
     * Collects line dash intervals and offset until the next stroke or strokeRect reads them.
     */
    private var dashPath = DashPath()

    /**
     * Walks backward from paths[drawCursor] down to the nearest path whose isBeginPath is true,
     * and includes that path. For example, with drawCursor 3 and paths[2] a begin path, it
     * collects 3 and 2. If no begin path is found, it goes down to index 0. The paths list must
     * hold an entry at drawCursor.
     */
    private fun drawPaths(canvas: Canvas, paint: Paint, type: Path.FillType) {
        val drawPaths = arrayListOf<LinePath>()
        if (drawCursor > 0) {
            var startPos = drawCursor // 绘制地区的终点
            while (startPos > -1) { // 寻找开始点
                val path = paths[startPos]
                if (path.isBeginPath()) { // 找到了开始Path
                    drawPaths.add(path)
                    break
                }
                drawPaths.add(path)
                startPos--
            }
        } else {
            drawPaths.add(paths[0])
        }
        // 路径是倒序收集的,需要反转到正确的顺序
        drawPaths.reverse()

        for (drawPath in drawPaths) {
            if (!drawPath.isEmpty) {
                // This sets the fill type on the shared LinePath itself, so a later stroke over
                // the same path reuses whatever was last set.
                drawPath.fillType = type
                canvas.drawPath(drawPath, paint)
            }
        }
    }

    fun draw(canvas: Canvas) {
        resetPaints()
        // A new DashPath per pass keeps dash settings from the previous pass from applying to the
        // first strokes.
        dashPath = DashPath()
        for (styles in styleList) {
            for ((style, value) in styles) {
                when (style) {
                    "strokeStyle" -> {
                        strokePaint.color = value as Int
                        pathPaint.color = value
                    }
                    "fillStyle" -> {
                        fillPaint.color = value as Int
                        pathPaint.color = value
                    }
                    "fill" -> {
                        fillPaint.apply {
                            this.style = Paint.Style.FILL
                        }
                        drawPaths(
                            canvas,
                            fillPaint,
                            when (value.toString().lowercase()) {
                                "evenodd" -> {
                                    Path.FillType.EVEN_ODD
                                }
                                else -> {
                                    Path.FillType.WINDING
                                }
                            }
                        )
                        // Advancing after each fill or stroke makes the next one draw the segment
                        // at the next index.
                        drawCursor++
                    }
                    "stroke" -> {
                        pathPaint.apply {
                            this.style = Paint.Style.STROKE
                            // The dash effect is read at this point, so setLineDash and
                            // lineDashOffset must come earlier in the list to affect this stroke.
                            pathEffect = dashPath.getDashPath()
                        }
                        drawPaths(canvas, pathPaint, Path.FillType.WINDING)
                        drawCursor++
                    }
                    "lineDashOffset" -> {
                        dashPath.setOffset((value as Number).toFloat())
                    }
                    "setLineDash" -> {
                        dashPath.setIntervals(value as FloatArray)
                    }
                    "textAlign" -> {
                        val align = when (value.toString().lowercase()) {
                            "left" -> Paint.Align.LEFT
                            "center" -> Paint.Align.CENTER
                            "right" -> Paint.Align.RIGHT
                            else -> Paint.Align.LEFT
                        }
                        strokePaint.textAlign = align
                        fillPaint.textAlign = align
                    }
                    "fillText" -> {
                        // The value is expected as [text, x, y], with x and y boxed as Float.
                        val param = (value as List<*>)
                        canvas.drawText(
                            param[0].toString(),
                            param[1] as Float,
                            param[2] as Float,
                            fillPaint
                        )
                    }
                    "strokeText" -> {
                        val param = (value as List<*>)
                        canvas.drawText(
                            param[0].toString(),
                            param[1] as Float,
                            param[2] as Float,
                            strokePaint
                        )
                    }
                    "strokeRect" -> {
                        strokePaint.apply {
                            // strokeRect picks up the current dash, while fillRect draws without
                            // any path effect.
                            pathEffect = dashPath.getDashPath()
                        }
                        canvas.drawRect(
                            value as RectF,
                            strokePaint
                        )
                    }
                    "fillRect" -> {
                        canvas.drawRect(
                            value as RectF,
                            fillPaint
                        )
                    }
                    "lineWidth" -> {
                        // A zero or negative width is ignored and the previous width stays.
                        // fillPaint's stroke width is never changed here.
                        if (value as Float > 0) {
                            pathPaint.strokeWidth = value
                            strokePaint.strokeWidth = value
                        }
                    }
                    "lineCap" -> {
                        // The cap is set only on pathPaint, so strokeRect and strokeText keep the
                        // default cap. Unknown values map to BUTT.
                        pathPaint.strokeCap = when (value.toString().lowercase()) {
                            "round" -> Paint.Cap.ROUND
                            "square" -> Paint.Cap.SQUARE
                            else -> Paint.Cap.BUTT
                        }
                    }
                    "lineJoin" -> {
                        // Like lineCap, this affects only stroke. Unknown values map to MITER.
                        pathPaint.strokeJoin = when (value.toString().lowercase()) {
                            "round" -> Paint.Join.ROUND
                            "bevel" -> Paint.Join.BEVEL
                            else -> Paint.Join.MITER
                        }
                    }
                    "font" -> {
                        // The value is used directly as the text size on all three paints,
                        // replacing the base size from resetPaints.
                        pathPaint.textSize = value as Float
                        strokePaint.textSize = value
                        fillPaint.textSize = value
                    }
                }
            }
        }

        // Resetting here lets the next draw start again from the first path segment.
        drawCursor = 0
    }
}
