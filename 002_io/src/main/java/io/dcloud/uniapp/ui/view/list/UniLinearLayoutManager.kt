/*
 * Passes the context and the scroll-enabled flag, true by default, straight to
 * CustomLinearLayoutManager.
 */
package io.dcloud.uniapp.ui.view.list

import android.content.Context
import androidx.recyclerview.widget.CustomLinearLayoutManager

class UniLinearLayoutManager(context: Context, scrollEnabled: Boolean = true) : CustomLinearLayoutManager(context, scrollEnabled) {}
