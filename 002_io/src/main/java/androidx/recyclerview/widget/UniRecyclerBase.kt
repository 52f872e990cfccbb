package androidx.recyclerview.widget

import android.content.Context
import android.graphics.Canvas
import io.dcloud.uniapp.ui.view.OverflowHost

/**
 * The list view's RecyclerView. It lives in the AndroidX package to reach RecyclerView's
 * package-private parts: the layout pass (dispatchLayout), the layout state, and the recycler's
 * caches, which its pool (CustomRecyclerPool) and cache extension (CustomRecyclerExtension) search
 * for the holder already built for the same node.
 */
open class UniRecyclerBase(context: Context, private var recyclerId: String) : RecyclerView(context),
    CustomRecyclerViewBase, RecyclerViewBase {

    private var recyclerPool: CustomRecyclerPool? = null

    /**
     * Binds the view to its list element (page and element id) and installs the node-aware view
     * cache and pool; the listener hears when the pool overflows.
     */
    fun initRecyclerViewBase(pageId: String, recyclerId: String, listener: IViewAboundListener?) {
        this.recyclerId = recyclerId
        val extension = CustomRecyclerExtension(recyclerId, pageId)
        setViewCacheExtension(extension)
        val pool = CustomRecyclerPool(this, extension)
        pool.setViewAboundListener(listener)
        recyclerPool = pool
        setRecycledViewPool(pool)
    }

    override fun getRecyclerId(): String {
        return recyclerId
    }

    /** Whether the adapter's structure changed since the last layout pass. */
    fun didStructureChange(): Boolean {
        return mState.didStructureChange()
    }

    /** Whether setting overflow to value would change nothing (for a list that is an OverflowHost). */
    fun hasSameOverflow(value: String): Boolean {
        return (this as? OverflowHost)?.let { OverflowHost.OverflowHelper.isOverflowUnchanged(it, value) } ?: false
    }

    /** Clips the canvas for the overflow style before the children draw. */
    fun drawOverflow(canvas: Canvas) {
        (this as? OverflowHost)?.let { OverflowHost.OverflowHelper.applyOverflowClip(it, canvas) }
    }

    /** Adapter position of the first child on screen (0 without children). */
    fun getFirstChildPosition(): Int {
        return if (childCount > 0) getChildAdapterPosition(getChildAt(0)) else 0
    }

    /** Adapter position of the last child on screen (0 without children). */
    fun getLashChildPosition(): Int {
        return if (childCount > 0) getChildAdapterPosition(getChildAt(childCount - 1)) else 0
    }

    /** Holds layout requests back while a render adds, moves or removes items; they run at the end. */
    fun onBatchStart() {
        suppressLayout(true)
    }

    fun onBatchComplete() {
        suppressLayout(false)
    }

    /** The layout state, for logs. */
    fun getStateInfo(): String = mState.toString()

    /** Runs the layout pass now (RecyclerView's own is package-private). */
    public override fun dispatchLayout() {
        super.dispatchLayout()
    }

    /** The holder for an adapter position: laid out, or else among the recycler's cached views. */
    override fun getViewHolderForPosition(position: Int): ViewHolder? {
        findViewHolderForAdapterPosition(position)?.let { return it }
        for (holder in mRecycler.mCachedViews) {
            if (holder.absoluteAdapterPosition == position || holder.mPosition == position) {
                return holder
            }
        }
        return null
    }
}
