/*
 * Text view for rich text that passes touches to an optional gesture dispatcher and switches
 * between link handling and text selection. When selection is on, the touch listener runs before
 * onTouchEvent for each event. On a finger lift it first restores link movement with a transparent
 * highlight. onTouchEvent then switches to arrow-key movement with the input highlight color on
 * that same lift.
 */
package io.dcloud.uniapp.ui.view.rich_text

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.method.ArrowKeyMovementMethod
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import io.dcloud.uniapp.R
import io.dcloud.uniapp.ui.gesture.GestureDispatcher
import io.dcloud.uniapp.ui.gesture.GestureObservable
import io.dcloud.uniapp.util.UniUtil
import kotlin.math.roundToInt

class UniRichTextView(context: Context) : AppCompatTextView(context),
  GestureObservable {

  init {
    movementMethod = LinkMovementMethod.getInstance()
    setTextColor(Color.BLACK)
    // The default size 16 and line height 24 are converted to pixels by UniUtil.value2px, and
    // setting lineHeight directly is only available from API 28.
    paint.textSize = UniUtil.value2px(16f)
    if (Build.VERSION.SDK_INT >= 28) {
      lineHeight = UniUtil.value2px(24f).roundToInt()
    } else {
      // Before API 28 the missing height is added as extra spacing: with a 72px target and a 56px
      // font line spacing, 16px is added.
      setLineSpacing(UniUtil.value2px(24f) - paint.getFontMetricsInt(null), 1f)
    }
    highlightColor = ContextCompat.getColor(context, R.color.uniappx_input_high_color)
  }

  private var gestureDispatcher: GestureDispatcher? = null

  fun setSelectable(selectable: Boolean) {
    setTextIsSelectable(selectable)
    if (selectable) {
      setOnTouchListener { _, event ->
        // Restore link handling and hide the highlight once the touch ends
        if (event.action == MotionEvent.ACTION_UP) {
          movementMethod = LinkMovementMethod.getInstance()
          highlightColor = Color.TRANSPARENT
        }
        false
      }
    } else {
      setOnTouchListener(null)
      movementMethod = LinkMovementMethod.getInstance()
    }
  }

  override fun registerGesture(gesture: GestureDispatcher?) {
    this.gestureDispatcher = gesture
  }

  override fun getGestureDispatcher(): GestureDispatcher? {
    return this.gestureDispatcher
  }

  override fun verifyDrawable(who: Drawable): Boolean {
    // The superclass result is ignored, so every drawable counts as this view's own and its
    // invalidations cause redraws.
    super.verifyDrawable(who)
    return true
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    var consumed = false

    // When the dispatcher claims the pointer event, handling ends here and returns false, which
    // skips the hover and selection steps.
    if (gestureDispatcher?.dispatchPointerEvent(event) == true) {
      return false
    }

    // Without a dispatcher the superclass handler never runs, so this method returns false without
    // link or selection handling.
    gestureDispatcher?.let {
      consumed = it.onTouchEvent(this, event)
      super.onTouchEvent(event)
    }

    gestureDispatcher?.dispatchHoverClass(event)

    // This runs after the touch listener's ACTION_UP reset, so a selectable view ends each lift in
    // selection mode.
    if (isTextSelectable && event.action == MotionEvent.ACTION_UP) {
      movementMethod = ArrowKeyMovementMethod.getInstance()
      highlightColor = ContextCompat.getColor(context,  R.color.uniappx_input_high_color)
    }

    return consumed
  }

  companion object
}
