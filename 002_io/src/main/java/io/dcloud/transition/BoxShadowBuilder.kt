/*
 * Turns a CSS box-shadow value into a BoxShadowInfo and the drawables that paint it. parse yields
 * the layers. createBoxShadow splits them into outer and inset ones and grows the host by twice
 * the outer shadows' reach on each axis. createBitmapDrawable paints all outer layers into one
 * bitmap with the box cut out, and createInsetDrawable stacks one InsetShadowDrawable per inset
 * layer, each clipped to the box. Both locate the box at offsetX/2 and offsetY/2 inside the host,
 * so they depend on the sizes createBoxShadow set.
 */
package io.dcloud.transition

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.Drawable
import io.dcloud.animation.BoxShadow
import io.dcloud.animation.BoxShadowInfo
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

/**
 * CSS box-shadow for a component: parses the value, sizes the host so that outer shadows fit
 * around the box (BoxShadowInfo.width/height, with offsetX/offsetY the extra size split evenly
 * on both sides), and draws outer shadows into a bitmap and inset shadows as drawables.
 */
object BoxShadowBuilder {

    /** Parses a comma separated shadow list; null when no layer parses. */
    fun parse(value: String): List<BoxShadow>? {
        val layers = ArrayList<BoxShadow>()
        for (layer in ResourceUtils.splitArgs(value)) {
            val tokens = splitTokens(layer)
            if (tokens.isEmpty()) continue
            // Removes "inset" wherever it appears among the layer's tokens and records whether it
            // was present.
            val inset = tokens.remove("inset")
            val lengths = ArrayList<Float>()
            var color = Color.BLACK
            for (t in tokens) {
                // Only tokens starting with a digit, '-' or '.' are tried as lengths. A NaN result
                // marks a token that is not a length.
                val length = if (t.first().isDigit() || t.first() == '-' || t.first() == '.') UniUtil.value2px(t, Float.NaN) else Float.NaN
                // Non-length tokens are read as colours. A later colour overrides an earlier one,
                // and an unparsable one keeps the previous colour.
                if (!length.isNaN()) lengths.add(length) else color = ResourceUtils.getColor(t, color)
            }
            // A layer needs 2 to 4 lengths: offset-x, offset-y, then optional blur and spread. Any
            // other count skips the layer.
            if (lengths.size < 2 || lengths.size > 4) continue
            // A negative blur becomes 0, while spread may stay negative. Example: "2px 4px 6px
            // red" gives offsets 2px and 4px, blur 6px and spread 0, each converted to px.
            layers.add(BoxShadow(lengths[0], lengths[1], max(0f, lengths.getOrElse(2) { 0f }), lengths.getOrElse(3) { 0f }, color, inset))
        }
        // Returns null when no layer parsed, so the caller gets null for the whole value.
        return layers.ifEmpty { null }
    }

    /** Splits on spaces outside parentheses, so rgba(0, 0, 0, 0.5) stays one token. */
    private fun splitTokens(s: String): MutableList<String> {
        val out = ArrayList<String>()
        val sb = StringBuilder()
        var depth = 0
        for (c in s) {
            if (c == '(') depth++
            if (c == ')') depth--
            if (c.isWhitespace() && depth == 0) {
                // Runs of whitespace produce no empty tokens.
                if (sb.isNotEmpty()) out.add(sb.toString())
                sb.setLength(0)
            } else sb.append(c)
        }
        if (sb.isNotEmpty()) out.add(sb.toString())
        return out
    }

    /**
     * [radii] are the box's 8 corner radii; [quality] (0..1] scales the shadow bitmap down to save
     * memory. [viewport] is the rpx design width the lengths were written for.
     */
    fun createBoxShadow(
        layoutWidth: Int,
        layoutHeight: Int,
        value: String,
        radii: FloatArray,
        viewport: Float,
        quality: Float
    ): BoxShadowInfo? {
        val layers = parse(value) ?: return null
        val normal = layers.filter { !it.inset }
        val inset = layers.filter { it.inset }
        // Quality is clamped to 0.05..1.
        val info = BoxShadowInfo(normal, inset, radii, quality.coerceIn(0.05f, 1f))
        var extraX = 0f
        var extraY = 0f
        // Only outer layers enlarge the host. Reach per axis is the largest blur + spread +
        // |offset| among them.
        for (s in normal) {
            extraX = max(extraX, s.blur + s.spread + abs(s.offsetX))
            extraY = max(extraY, s.blur + s.spread + abs(s.offsetY))
        }
        // Example: one layer with offsets 0 and 4, blur 6, spread 0 gives reach 6 and 10, so
        // offsets 12 and 20. A 100x50 box then gets a 112x70 host.
        info.offsetX = 2 * ceil(extraX).toInt()
        info.offsetY = 2 * ceil(extraY).toInt()
        info.width = layoutWidth + info.offsetX
        info.height = layoutHeight + info.offsetY
        // the border drawable finds the box in the larger host by half of these: blur across, spread down
        info.blur = info.offsetX
        info.spread = info.offsetY
        info.shadowType = value
        return info
    }

    private fun roundRect(path: Path, rect: RectF, radii: FloatArray, grow: Float) {
        path.reset()
        // Each corner radius grows by grow, but never drops below 0. Missing radii count as 0.
        path.addRoundRect(rect, FloatArray(8) { max(0f, radii.getOrElse(it) { 0f } + grow) }, Path.Direction.CW)
    }

    /** The outer shadows, outside the box only; null without outer shadows. */
    fun createBitmapDrawable(info: BoxShadowInfo, resources: Resources?): PlainBitmapDrawable? {
        val shadows = info.normalShadows.filterNotNull()
        if (shadows.isEmpty() || info.scaledWidth <= 0 || info.scaledHeight <= 0) return null
        val bitmap = Bitmap.createBitmap(info.scaledWidth, info.scaledHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Paths are built in host coordinates, and the canvas scale maps them onto the scaled
        // bitmap.
        canvas.scale(info.scale, info.scale)
        // Continuing the example, the 112x70 host puts the box at (6, 10, 106, 60).
        val box = RectF(info.offsetX / 2f, info.offsetY / 2f, info.width - info.offsetX / 2f, info.height - info.offsetY / 2f)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val path = Path()
        // Layers are drawn in reverse, so the first layer of the value ends up on top.
        for (s in shadows.asReversed()) {
            paint.color = s.color
            // The mask-filter radius is half the CSS blur. A zero blur draws a sharp edge.
            paint.maskFilter = if (s.blur > 0) BlurMaskFilter(s.blur / 2, BlurMaskFilter.Blur.NORMAL) else null
            val rect = RectF(box)
            // The shadow grows by spread, shifts by its offsets, and its corners also grow by
            // spread.
            rect.inset(-s.spread, -s.spread)
            rect.offset(s.offsetX, s.offsetY)
            roundRect(path, rect, info.radii, s.spread)
            canvas.drawPath(path, paint)
        }
        paint.maskFilter = null
        // CLEAR with no blur cuts the box out with a hard edge, so outer shadows show only around
        // the box.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        roundRect(path, box, info.radii, 0f)
        canvas.drawPath(path, paint)
        return PlainBitmapDrawable(resources, bitmap)
    }

    /** The inset shadows, drawn inside the box; null without inset shadows. */
    fun createInsetDrawable(info: BoxShadowInfo): StackedLayerDrawable? {
        val shadows = info.insetShadows.filterNotNull()
        if (shadows.isEmpty()) return null
        // Reversed so that the first inset layer is drawn last and lands on top.
        return StackedLayerDrawable(shadows.asReversed().map { InsetShadowDrawable(it, info) }.toTypedArray())
    }

    private class InsetShadowDrawable(private val shadow: BoxShadow, private val info: BoxShadowInfo) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = shadow.color
            if (shadow.blur > 0) maskFilter = BlurMaskFilter(shadow.blur / 2, BlurMaskFilter.Blur.NORMAL)
        }
        private val path = Path()

        override fun draw(canvas: Canvas) {
            val b = bounds
            // bounds is the enlarged host; the box sits inset by half the extra size on each axis.
            val box = RectF(b.left + info.offsetX / 2f, b.top + info.offsetY / 2f, b.right - info.offsetX / 2f, b.bottom - info.offsetY / 2f)
            if (box.isEmpty) return
            canvas.save()
            roundRect(path, box, info.radii, 0f)
            // The clip keeps the inset shadow inside the box's rounded shape.
            canvas.clipPath(path)
            // The hole is the unshadowed area: the box shifted by the offsets and shrunk by
            // spread.
            val hole = RectF(box)
            hole.offset(shadow.offsetX, shadow.offsetY)
            hole.inset(shadow.spread, shadow.spread)
            val outer = RectF(box)
            // The frame's outer edge lies past the box by blur plus both offsets plus 1, so its
            // blurred fade falls outside the clip.
            outer.inset(-shadow.blur - abs(shadow.offsetX) - abs(shadow.offsetY) - 1, -shadow.blur - abs(shadow.offsetX) - abs(shadow.offsetY) - 1)
            path.reset()
            // EVEN_ODD leaves the hole unfilled, so only the frame between outer and hole is
            // painted.
            path.fillType = Path.FillType.EVEN_ODD
            path.addRect(outer, Path.Direction.CW)
            // The hole's corners shrink by spread, down to a minimum of 0. An empty hole leaves
            // the whole box shadowed.
            if (!hole.isEmpty) path.addRoundRect(hole, FloatArray(8) { max(0f, info.radii.getOrElse(it) { 0f } - shadow.spread) }, Path.Direction.CW)
            canvas.drawPath(path, paint)
            // The path is reused and reset() keeps the fill type, so it goes back to WINDING
            // before the next clip path is built.
            path.fillType = Path.FillType.WINDING
            canvas.restore()
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
