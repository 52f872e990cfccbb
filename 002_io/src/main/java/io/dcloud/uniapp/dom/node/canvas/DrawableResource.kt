/*
 * Replays a recorded list of canvas commands onto an Android Canvas, in the style of an HTML
 * canvas. The constructor copies the path list and the command list, and each draw call resets
 * three paints and a dash helper, then walks the command maps in order, either changing paint
 * state or drawing. strokePaint serves strokeRect and strokeText, fillPaint serves fillRect,
 * fillText and fill, and pathPaint serves stroke. Stroke and fill take their paths through
 * drawCursor, which moves on once per such command and goes back to zero when draw ends, so
 * repeated draws give the same output.
 */
package io.dcloud.uniapp.dom.node.canvas

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import io.dcloud.uniapp.util.UniUtil

class DrawableResource(p: ArrayList<LinePath>, s: ArrayList<Map<String, Any?>>) {
    private val styleList = ArrayList<Map<String, Any?>>()
    private val strokePaint = Paint()
    private val fillPaint = Paint()
    private val pathPaint = Paint()
    private val paths = ArrayList<LinePath>()
    private var cursor = 0
    /**
     * Index in paths of the last path that belongs to the next stroke or fill; only draw changes
     * it.
     */
    private var drawCursor = 0
    private var dashPath = DashPath()

    init {
        paths.addAll(p)
        styleList.addAll(s)
        resetPaints()
    }

    private fun resetPaints() {
        strokePaint.reset()
        fillPaint.reset()
        pathPaint.reset()
        strokePaint.style = Paint.Style.STROKE
        fillPaint.style = Paint.Style.FILL
        strokePaint.isAntiAlias = true
        fillPaint.isAntiAlias = true
        pathPaint.isAntiAlias = true
        // Default text size is UniUtil.value2px(10), and the stroke width is a tenth of it, so 30f
        // gives 3f; fillPaint gets no width because it only fills.
        val textSize = UniUtil.value2px(10)
        val strokeWidth = textSize / 10
        strokePaint.textSize = textSize
        fillPaint.textSize = textSize
        pathPaint.textSize = textSize
        strokePaint.strokeWidth = strokeWidth
        pathPaint.strokeWidth = strokeWidth
    }

    // Draws the paths from the current draw cursor back to the most recent begin-path, in original order
    private fun drawPaths(canvas: Canvas, paint: Paint, type: Path.FillType) {
        val tempList = ArrayList<LinePath>()
        if (drawCursor > 0) {
            // Walks backwards and keeps the begin path itself, e.g. drawCursor 3 with paths[2] as
            // a begin path collects 3 then 2; the index must exist in paths or the lookup throws
            // IndexOutOfBoundsException.
            for (i in drawCursor downTo 0) {
                val path = paths[i]
                tempList.add(path)
                //判断开始
                if (path.isBeginPath()) {
                    break
                }
            }
        } else {
            // At cursor 0 only the first path is drawn, whether or not it is marked as a
            // beginning.
            tempList.add(paths[0])
        }
        // The list was built newest first, so it is reversed to draw in recorded order, here 2
        // then 3.
        tempList.reverse()
        for (path in tempList) {
            if (!path.isEmpty()) {
                path.setFillType(type)
                canvas.drawPath(path, paint)
            }
        }
    }

    fun draw(canvas: Canvas) {
        // A fresh set of paints and a new dash pattern on each call stops settings from an earlier
        // draw from carrying over.
        resetPaints()
        dashPath = DashPath()
        for (item in styleList) {
            // Within one map, commands run in that map's iteration order, and unknown keys are
            // skipped with no effect.
            item.entries.forEach { e ->
                val key = e.key
                val value = e.value
                when (key) {
                    "lineWidth" -> {
                        // Only positive widths apply, so 0 or a negative value keeps the previous
                        // width; the value must be a boxed Float or the cast throws.
                        if (value as Float > 0f) {
                            pathPaint.strokeWidth = value
                            strokePaint.strokeWidth = value
                        }
                    }

                    "fillStyle"->{
                        fillPaint.color = value as Int
                        // pathPaint, which stroke uses, takes whichever of fillStyle or
                        // strokeStyle came last.
                        pathPaint.color = value
                    }

                    "setLineDash" -> {
                        // The pattern only takes effect when a later stroke or strokeRect reads it
                        // through getDashPath.
                        dashPath.setIntervals(value as FloatArray)
                    }

                    "textAlign" -> {
                        // Case is ignored, and any unknown value falls back to LEFT; pathPaint
                        // keeps its alignment.
                        val align: Paint.Align = when (value.toString().lowercase()) {
                            "left" -> {
                                Paint.Align.LEFT
                            }
                            "right" -> {
                                Paint.Align.RIGHT
                            }
                            "center" -> {
                                Paint.Align.CENTER
                            }
                            else -> {
                                Paint.Align.LEFT
                            }
                        }
                        strokePaint.textAlign = align
                        fillPaint.textAlign = align
                    }
                    "stroke" -> {
                        pathPaint.style = Paint.Style.STROKE
                        pathPaint.pathEffect = dashPath.getDashPath()
                        drawPaths(canvas, pathPaint, Path.FillType.WINDING)
                        // Moves on so that the next stroke or fill starts from the following path.
                        drawCursor++
                    }

                    "fillRect" -> {
                        canvas.drawRect(value as RectF, fillPaint)
                    }

                    "fillText" -> {
                        // Expects a list of text, x and y, with both coordinates as Float.
                        val pl = value as List<*>
                        canvas.drawText(
                            pl[0].toString(),
                            pl[1] as Float, pl[2] as Float,
                            fillPaint
                        )
                    }

                    "strokeRect" -> {
                        strokePaint.pathEffect = dashPath.getDashPath()
                        canvas.drawRect(value as RectF, strokePaint)
                    }

                    "strokeText" -> {
                        val pl = value as List<*>
                        canvas.drawText(
                            pl[0].toString(),
                            pl[1] as Float, pl[2] as Float,
                            strokePaint
                        )
                    }

                    "lineDashOffset" -> {
                        // Accepts any Number and converts it to Float, unlike the other numeric
                        // keys.
                        dashPath.setOffset((value as Number).toFloat())
                    }

                    "fill" -> {
                        fillPaint.style = Paint.Style.FILL
                        // Only "evenodd" selects EVEN_ODD; any other value, null included, fills
                        // with WINDING.
                        drawPaths(
                            canvas, fillPaint, when (value.toString().lowercase()) {
                                "evenodd" -> {
                                    Path.FillType.EVEN_ODD
                                }

                                else -> {
                                    Path.FillType.WINDING
                                }
                            }
                        )
                        drawCursor++
                    }

                    "font" -> {
                        // The value is used directly as the pixel text size on all three paints.
                        pathPaint.textSize = value as Float
                        strokePaint.textSize = value
                        fillPaint.textSize = value
                    }

                    "lineCap" -> {
                        // Only stroke uses these caps, so strokeRect keeps its default; unknown
                        // values become BUTT.
                        pathPaint.strokeCap = when (value.toString().lowercase()) {
                            "round" -> {
                                Paint.Cap.ROUND
                            }

                            "square" -> {
                                Paint.Cap.SQUARE
                            }

                            else -> {
                                Paint.Cap.BUTT
                            }
                        }
                    }

                    "lineJoin" -> {
                        // Unknown values become MITER, and like lineCap this affects only
                        // pathPaint.
                        pathPaint.strokeJoin = when (value.toString().lowercase()) {
                            "round" -> {
                                Paint.Join.ROUND
                            }

                            "bevel" -> {
                                Paint.Join.BEVEL
                            }

                            else -> {
                                Paint.Join.MITER
                            }
                        }
                    }

                    "strokeStyle" -> {
                        strokePaint.color = value as Int
                        pathPaint.color = value
                    }
                }
            }
        }
        // Resetting lets the next draw consume paths from the start again.
        drawCursor = 0
    }
}
