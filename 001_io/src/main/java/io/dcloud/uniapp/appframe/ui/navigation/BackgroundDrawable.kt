/*
 * Fills a fixed rect with a shader chosen by setBackground. A string that starts with
 * "linear-gradient" becomes a two-colour LinearGradient across the rect. Any other string is
 * treated as an image path, resolved through the app's resources and wrapped in a tiling
 * BitmapShader. draw only paints the rect with the current paint, so until setBackground installs
 * a shader, the rect shows the paint's own colour. Alpha goes to the paint, and colour filters are
 * ignored.
 */
package io.dcloud.uniapp.appframe.ui.navigation

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.util.DHFile
import io.dcloud.uniapp.util.ResourceUtils

class BackgroundDrawable(val rect: Rect) : Drawable() {
    private val paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG)
    }

    /**
     * Returns null if the app is not found or the bitmap cannot be decoded. Asset paths are read
     * as a stream that use closes, and other paths are decoded as files.
     */
    private fun configBackgroundImage(
        appId: String,
        pageId: String,
        path: String,
        type: String?
    ): Shader? {
        val appDelegate = UniAppManager.findApp(appId)
        appDelegate?.run {
            val backgroundImage = appResource?.convertFullPath(path)
            val bitmap = if (DHFile.isAssetPath(backgroundImage)) {
                DHFile.getResInputStream(
                    appResource!!.context,
                    backgroundImage!!
                )?.use {
                    BitmapFactory.decodeStream(it)
                }
            } else BitmapFactory.decodeFile(
                backgroundImage
            )
            bitmap?.run {
                // "repeat" tiles the bitmap at its natural size. Every other type scales it first.
                // For a 200x100 rect and a 50x50 bitmap, scaleX is 4 and scaleY is 2. "repeat-x"
                // gives a 50x100 tile that repeats sideways, "repeat-y" gives 200x50, and the
                // default gives one 200x100 tile that covers the rect.
                if (type == "repeat") {
                    return BitmapShader(this, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
                } else {
                    val matrix = Matrix()
                    val scaleX = rect.width().toFloat() / this.width
                    val scaleY = rect.height().toFloat() / this.height
                    when (type) {
                        "repeat-x" -> {
                            matrix.setScale(1F, scaleY)
                        }
                        "repeat-y" -> {
                            matrix.setScale(scaleX, 1F)
                        }
                        else -> {
                            matrix.setScale(scaleX, scaleY)
                        }
                    }
                    val newBitmap = Bitmap.createBitmap(
                        this,
                        0,
                        0,
                        this.width,
                        this.height,
                        matrix,
                        false
                    )
                    return BitmapShader(
                        newBitmap,
                        Shader.TileMode.REPEAT,
                        Shader.TileMode.REPEAT
                    )
                }
            }
        }
        return null
    }

    /**
     * Spaces are stripped and the split skips commas inside parentheses. "linear-gradient(to
     * right, #fff, rgb(0,0,0))" yields ["toright", "#fff", "rgb(0,0,0)"]. Only the direction and
     * the first two colours are used, so the string needs at least three entries and any further
     * stops are dropped.
     */
    private fun configBackgroundGradient(gradient: String): Shader {
        val value = gradient.replace(" ", "")
        val params = value.substring(value.indexOf("(") + 1, value.lastIndexOf(")"))
        val values = params.split(Regex(",(?![^(]*\\))"))
        val direction = values[0].lowercase()
        val width = rect.width().toFloat()
        val height = rect.height().toFloat()
        // Each keyword maps to start and end points (x0, y0, x1, y1) on the rect's edges. Any
        // other direction, such as an angle, puts both points at the origin.
        val points: List<Float> = when (direction) {
            "totop" -> {
                listOf(0f, height, 0f, 0f)
            }
            "totopleft" -> {
                listOf(width, height, 0f, 0f)
            }
            "toleft" -> {
                listOf(width, 0f, 0f, 0f)
            }
            "tobottomright" -> {
                listOf(0f, 0f, width, height)
            }
            "tobottomleft" -> {
                listOf(width, 0f, 0f, height)
            }
            "totopright" -> {
                listOf(0f, height, width, 0f)
            }
            "toright" -> {
                listOf(0f, 0f, width, 0f)
            }
            "tobottom" -> {
                listOf(0f, 0f, 0f, height)
            }
            else -> listOf(0f, 0f, 0f, 0f)
        }
        return LinearGradient(
            points[0], points[1], points[2], points[3],
            ResourceUtils.getColor(values[1]), ResourceUtils.getColor(values[2]),
            Shader.TileMode.CLAMP
        )
    }

    override fun draw(canvas: Canvas) {
        canvas.drawRect(rect, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {

    }

    override fun getOpacity(): Int {
        return PixelFormat.UNKNOWN
    }

    fun setBackground(
        appId: String,
        pageId: String,
        image: String,
        repeat: String?
    ) {
        // Leading whitespace is tolerated, but the prefix match is case-sensitive.
        val shader: Shader? = if (image.trimStart().startsWith("linear-gradient")) {
            configBackgroundGradient(image)
        } else {
            configBackgroundImage(appId, pageId, image, repeat)
        }
        paint.shader = shader
    }
}
