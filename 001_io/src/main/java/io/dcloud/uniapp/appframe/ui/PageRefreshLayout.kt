package io.dcloud.uniapp.appframe.ui

import android.content.Context
import android.graphics.Paint
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout

/**
 * A page's pull-down refresh: the page's render container inside a refresh layout, with the page's
 * backgroundColor painted behind the header while it is pulled.
 */
open class PageRefreshLayout(context: Context) : SmartRefreshLayout(context) {

    /** Whether pull-down refresh is on (setEnableRefresh). */
    val isEnableRefresh: Boolean
        get() = mEnableRefresh

    /** Sets the header at the given size, then the colour behind it (0 paints nothing). */
    open fun setRefreshHeader(header: RefreshHeader, width: Int, height: Int, color: Int): RefreshLayout {
        setRefreshHeader(header, width, height)
        setHeaderBackgroundColor(color)
        return this
    }

    /** The colour painted behind the header. */
    open fun setHeaderBackgroundColor(color: Int) {
        if (mPaint == null) {
            mPaint = Paint()
        }
        mHeaderBackgroundColor = color
        invalidate()
    }
}
