/*
 * Records an element's canvas calls so they can be drawn later. Path calls (moveTo, lineTo, arc,
 * rect, bezierCurveTo) extend the LinePath at cursor. Style setters and draw commands add
 * one-entry maps to styleList in the order they are called. fill and stroke advance cursor, so
 * later geometry starts a new LinePath. update hands both lists to the host UniView as a
 * DrawableResource and invalidates the view, and reset empties everything.
 */
package io.dcloud.uniapp.dom.node.canvas

import android.graphics.Path
import android.graphics.RectF
import io.dcloud.uniapp.runtime.DrawableContext
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uniapp.ui.view.UniView
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.Math
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.times

class DrawableCanvas(private val iNode: UniElementImpl) : DrawableContext {

    /**
     * Ordered command log: each entry is a single-key map that names a style change or draw
     * command and holds its pixel-converted arguments, so the calls keep their original order.
     */
    private val styleList: ArrayList<Map<String, Any>> = ArrayList()
    private val paths: ArrayList<LinePath> = ArrayList()
    /**
     * Index into paths of the LinePath that geometry calls currently extend; only checkPath
     * advances it and only reset sets it back to 0.
     */
    private var cursor: Int = 0

    /**
     * Returns the path at cursor and appends a new empty LinePath when none exists yet; cursor
     * only ever moves up by one, so a single append always fills the gap.
     */
    private fun getPath(): LinePath {
        var index = cursor;
        if (paths.size <= index) {
            val path = LinePath()
            paths.add(path)
            return path
        } else {
            return paths.get(index)
        }
    }

    /**
     * Used by fill and stroke: it moves to the next index and creates that path at once, so later
     * geometry goes into a separate shape.
     */
    private fun checkPath() {
        cursor++
        getPath()
    }

    /**
     * Leaves cursor unchanged and only calls beginPath on the current LinePath.
     */
    override fun beginPath() {
        getPath().beginPath()
    }

    override fun arc(
        x: Number,
        y: Number,
        radius: Number,
        startAngle: Number,
        endAngle: Number,
        anticlockwise: Boolean
    ) {
        val cx = UniUtil.value2px(x)
        val cy = UniUtil.value2px(y)
        val cr = UniUtil.value2px(radius)
        var startAngle2 = (startAngle / Math.PI) * 180
        var endAngle2 = (endAngle / Math.PI) * 180


        // Raises the end angle by whole turns until it is not below the start, so the clockwise
        // sweep is never negative: start 270 and end 90 give end 450 and a sweep of 180.
        while (startAngle2 > endAngle2) {
            endAngle2 += 360
        }
        var sweepAngle = endAngle2 - startAngle2
        // Anticlockwise arcs get a negative sweep: start 0 and end 180 give 180 % 360 - 360 =
        // -180, the same half turn drawn the other way.
        if (anticlockwise) {
            if (Math.abs(sweepAngle).toFloat() == 360f && startAngle2.toFloat() != 0f) {
                sweepAngle = 0f;
            } else if (sweepAngle.toFloat() % 360f == 0f) {
                sweepAngle = 360f
            } else {
                sweepAngle = sweepAngle.toFloat() % 360f - 360f
            }
            if (sweepAngle.toFloat() > 0f) {
                sweepAngle = -sweepAngle.toFloat()
            }
            // Equal start and end angles give sweep 0, which the branches above turn into 360 and
            // then -360, a full circle; this check restores the empty arc.
            if (startAngle2 == (endAngle.toDouble() / Math.PI) * 180) {
                sweepAngle = 0
            }
        }
        // Bounding square of the circle in pixels, centred on (cx, cy), with side 2 * cr.
        val rectF =
            RectF(cx - cr, cy - cr, cx + cr, cy + cr)
        getPath().addArc(
            // 圆弧所在的矩形
            rectF,

            // 圆弧起始角度（UNI-APP 是以弧度描述，这里需要转换成角度）
            startAngle2.toFloat(),

            // 圆弧显示多少区域（UNI-APP 是以弧度描述，这里需要转换成角度）
            sweepAngle.toFloat()
        )
    }

    override fun moveTo(
        x: Number,
        y: Number
    ) {
        val s = getPath()
        s.moveTo(UniUtil.value2px(x), UniUtil.value2px(y))

    }

    override fun lineTo(
        x: Number,
        y: Number
    ) {
        // On an empty path, lineTo first moves to its own point, so the call only sets the
        // starting point and adds no segment from an earlier position.
        if (getPath().isEmpty) {
            val s = getPath()
            s.moveTo(UniUtil.value2px(x), UniUtil.value2px(y))
        }
        val s = getPath()
        s.lineTo(UniUtil.value2px(x), UniUtil.value2px(y))
    }

    override fun closePath() {
        getPath().close()
    }

    /**
     * Every style setter only appends the new value to styleList and paints nothing; colours are
     * resolved once here, at record time.
     */
    override var fillStyle: String = "#000"
        set(value) {
            styleList.add(mapOf("fillStyle" to ResourceUtils.getColor(UniUtil.getString(value, "black"))))
        }

    override var font: String = ""
        set(value) {
            // Keeps only the text before the first space as the size, so "16px sans-serif" gives
            // "16px" and the family is dropped.
            val fontSize = value.let {
                if (it.contains(" ")) {
                    it.split(" ")[0]
                } else {
                    value
                }
            }
            styleList.add(mapOf("font" to UniUtil.value2px(fontSize, UniUtil.value2px(10))))
        }

    override var lineCap: String = "butt"
        set(value) {
            styleList.add(mapOf("lineCap" to value))
        }

    override var lineDashOffset: Number = 0
        set(value) {
            styleList.add(mapOf("lineDashOffset" to UniUtil.value2px(value)))
        }

    override var lineJoin: String = "miter"
        set(value) {
            styleList.add(mapOf("lineJoin" to value))
        }

    override var lineWidth: Number = 1
        set(value) {
            styleList.add(mapOf("lineWidth" to UniUtil.value2px(value)))
        }


    override var strokeStyle: String = "#000"
        set(value) {
            styleList.add(mapOf("strokeStyle" to ResourceUtils.getColor(UniUtil.getString(value, "black"))))
        }


    override var textAlign: String = ""
        set(value) {
            styleList.add(mapOf("textAlign" to value))
        }

    /**
     * Adds a clockwise rectangle to the current path; unlike fillRect and strokeRect, it paints
     * nothing until fill or stroke is called.
     */
    override fun rect(
        x: Number,
        y: Number,
        width: Number,
        height: Number
    ) {
        val x = UniUtil.value2px(x)
        val y = UniUtil.value2px(y)
        val width = UniUtil.value2px(width)
        val height = UniUtil.value2px(height)
        getPath().addRect(
            RectF(x, y, x + width, y + height),
            Path.Direction.CW
        )
    }

    /**
     * Moves to a new path before logging the command, so geometry added after this call goes into
     * a new LinePath and not into the one this stroke followed.
     */
    override fun stroke() {
        checkPath()
        styleList.add(mapOf("stroke" to ""))
    }

    override fun strokeRect(
        x: Number,
        y: Number,
        width: Number,
        height: Number
    ) {
        val _x = UniUtil.value2px(x)
        val _y = UniUtil.value2px(y)
        val _width = UniUtil.value2px(width)
        val _height = UniUtil.value2px(height)
        // Logs the rectangle as a command of its own and leaves paths and cursor unchanged.
        styleList.add(mapOf("strokeRect" to RectF(_x, _y, _x + _width, _y + _height)))
    }

    override fun strokeText(
        text: String,
        x: Number,
        y: Number
    ) {
        val _x = UniUtil.value2px(x)
        val _y = UniUtil.value2px(y)
        // Stores the text as a three-item list [text, x, y] with pixel coordinates.
        styleList.add(mapOf("strokeText" to listOf(text, _x, _y)))
    }

    override fun fill(fillRule: String) {
        // Advances the path like stroke and records the fill rule as the command's value.
        checkPath()
        styleList.add(mapOf("fill" to fillRule))
    }

    override fun fillRect(
        x: Number,
        y: Number,
        width: Number,
        height: Number
    ) {
        val x = UniUtil.value2px(x)
        val y = UniUtil.value2px(y)
        val width = UniUtil.value2px(width)
        val height = UniUtil.value2px(height)
        // Like strokeRect, this only logs the rectangle and leaves the path list untouched.
        styleList.add(mapOf("fillRect" to RectF(x, y, x + width, y + height)))

    }

    override fun fillText(
        text: String,
        x: Number,
        y: Number
    ) {
        val _x = UniUtil.value2px(x)
        val _y = UniUtil.value2px(y)
        styleList.add(mapOf("fillText" to listOf(text, _x, _y)))
    }

    /**
     * Drops all recorded paths and commands; an update with no new calls then posts an empty
     * recording.
     */
    override fun reset() {
        cursor = 0
        paths.clear()
        styleList.clear()
    }

    /**
     * Set when update runs before a host view exists and the node is not destroyed; cleared once
     * an update finds a host view.
     */
    var needUpdateWhenViewCreate: Boolean = false

    override fun update() {
        if (iNode.component?.hasHostView() == true) {
            needUpdateWhenViewCreate = false
            val view = iNode.component?.hostView
            // Only a UniView host receives the snapshot; any other kind of host view gets nothing.
            if (view is UniView) {
                // The resource copies the recorded calls now; the swap and invalidate run inside
                // post on the view's thread.
                val snapshot = DrawableResource(paths, styleList)
                view.post {
                    resource = snapshot
                    view.setWillNotDraw(false)
                    view.invalidate()
                }
            }
        } else if (!iNode.isDestroy) {
            // no host view yet: redraw once the view is created
            needUpdateWhenViewCreate = true
        }
    }

    override fun setLineDash(segments: UTSArray<Number>) {
        val segmentsOut = FloatArray(segments.length.toInt())
        segments.forEach { value: Number, index: Number ->
            segmentsOut[index.toInt()] = UniUtil.value2px(value)
        }
        // Each segment is converted to pixels; an odd-length list is repeated to make it even, as
        // the HTML canvas rule requires, so [5, 10, 15] becomes [5, 10, 15, 5, 10, 15].
        styleList.add(mapOf("setLineDash" to if (segmentsOut.size % 2 != 0) segmentsOut + segmentsOut else segmentsOut))
    }

    /**
     * Latest snapshot for the host view; it is replaced only inside the post that update queues on
     * the view, and it stays null until an update reaches a UniView.
     */
    var resource: DrawableResource? = null


    override fun bezierCurveTo(
        cp1x: Number,
        cp1y: Number,
        cp2x: Number,
        cp2y: Number,
        x: Number,
        y: Number,
    ) {
        // All six coordinates are converted to pixels before the cubic segment is added to the
        // current path.
        val path = getPath();
        path.cubicTo(UniUtil.value2px(cp1x), UniUtil.value2px(cp1y), UniUtil.value2px(cp2x), UniUtil.value2px(cp2y), UniUtil.value2px(x), UniUtil.value2px(y))
    }

    /**
     * Same as reset: clears the recording but leaves resource and needUpdateWhenViewCreate as they
     * are.
     */
    fun destroy() {
        reset()
    }

}
