/*
 * A rich-text view that starts with link handling, black 16-unit text and a 24-unit line height,
 * and sends its touches through an optional gesture dispatcher. When selection is turned on, two
 * handlers act on each touch release. Android calls the touch listener first, and it restores link
 * movement with a transparent highlight. onTouchEvent then switches to arrow-key movement with the
 * input highlight colour, so the selection can be adjusted.
 */
package io.dcloud.uniapp.ui.view.rich_text

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.method.ArrowKeyMovementMethod
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import io.dcloud.uniapp.R
import io.dcloud.uniapp.ui.gesture.GestureDispatcher
import io.dcloud.uniapp.ui.gesture.GestureObservable
import io.dcloud.uniapp.util.UniUtil
import kotlin.math.roundToInt

class UniRichTextView(context: Context) : AppCompatTextView(context),
    GestureObservable {

    /**
     * Stays null until registerGesture is called; while it is null, onTouchEvent returns false and
     * never reaches the superclass.
     */
    private var gestureDispatcher: GestureDispatcher? = null

    // Once the touch ends, hand links back to the link movement method and drop the selection highlight
    private fun handleTouch(tv: UniRichTextView, widget: View, m: MotionEvent): Boolean {
        if (m.action == MotionEvent.ACTION_UP) {
            tv.movementMethod = LinkMovementMethod.getInstance()
            tv.highlightColor = Color.TRANSPARENT
        }
        // Returning false lets the same event go on to onTouchEvent.
        return false
    }

    fun setSelectable(selectable: Boolean) {
        this.setTextIsSelectable(selectable)
        // Enabling selection installs the release listener; disabling it removes the listener and
        // goes back to plain link handling.
        if (selectable) {
            this.setOnTouchListener { view, event -> handleTouch(this, view, event) }
        } else {
            this.setOnTouchListener(null)
            this.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    init {
        movementMethod = LinkMovementMethod.getInstance()
        setTextColor(Color.BLACK)
        paint.textSize = UniUtil.value2px(16f)
        // On API 28 and later the line height is set directly. Older versions add the difference
        // as extra spacing: if the target is 72 px and the font's line spacing is 56 px, 16 px is
        // added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lineHeight = UniUtil.value2px(24f).roundToInt()
        } else {
            setLineSpacing(UniUtil.value2px(24f) - paint.getFontMetricsInt(null), 1f)
        }
        highlightColor = ContextCompat.getColor(context, R.color.uniappx_input_high_color)
    }

    override fun registerGesture(gesture: GestureDispatcher?) {
        this.gestureDispatcher = gesture
    }

    override fun getGestureDispatcher(): GestureDispatcher? {
        return gestureDispatcher
    }

    /**
     * Every drawable is reported as belonging to this view, so invalidations from any drawable in
     * the text are accepted whatever the superclass decides.
     */
    public override fun verifyDrawable(who: Drawable): Boolean {
        super.verifyDrawable(who)
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (gestureDispatcher != null) {
            // If the dispatcher consumes the pointer event, the view reports the event as
            // unhandled and skips the rest of the method.
            if (gestureDispatcher!!.dispatchPointerEvent(event)) {
                return false
            }
        }
        val re = gestureDispatcher?.let {
            // The dispatcher's answer is what gets returned, but the superclass still runs so
            // links and selection keep working.
            val handled = it.onTouchEvent(this, event)
            super.onTouchEvent(event)
            handled
        } ?: false
        gestureDispatcher?.dispatchHoverClass(event);
        // While text is selectable, switch to arrow-key handling so the selection can be adjusted
        if (isTextSelectable && event.action == MotionEvent.ACTION_UP) {
            movementMethod = ArrowKeyMovementMethod.getInstance()
            highlightColor = ContextCompat.getColor(context, R.color.uniappx_input_high_color)
        }
        return re
    }

}
