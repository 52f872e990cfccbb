/*
 * Base for components whose host view holds child views. It keeps an ordered list of child
 * components, mirrors insertions and removals into the host ViewGroup, and turns computed layout
 * into layout params. addChildComponent only records the child and links its parent;
 * createChildViewAt must follow to build the child's host view and attach it at the child's list
 * index. destroy tears down every child before the component itself, and touch-interception
 * requests climb through container parents.
 */
package io.dcloud.uniapp.ui.component

import android.view.View
import android.view.ViewGroup
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.gesture.GestureObservable
import io.dcloud.uniapp.ui.view.UniView

abstract class BasicContainerComponent<T : View>(proxy: PageProxy, componentData: IComponentData) :
    BasicComponent<T>(proxy, componentData), IContainerComponent {
    private val mChildren = mutableListOf<IComponent>()
    /**
     * The child is inserted before the anchor, and a null or unknown anchor appends it. For
     * example, with [A, B] and anchor B, adding C gives [A, C, B]; an anchor not in the list gives
     * index -1 and C goes last.
     */
    override fun addChildComponent(child: IComponent, anchor: IComponent?) {
        if (child is BasicComponent<*>) {
            child.mParent = this
        }
        val position = if (anchor == null) -1 else mChildren.indexOf(anchor)
        if (position == -1) {
            mChildren.add(child)
        } else {
            mChildren.add(position, child)
        }
    }

    /**
     * 创建子视图
     */
    override fun createChildViewAt(child: IComponent?) {
        // The child's list index (-1 if it was never added) becomes the view index. The view is
        // attached only when hostToParent is true and a host view exists.
        if (child != null) {
            val property = mChildren.indexOf(child)
            if (child is BasicComponent<*>) {
                child.mParent = this
            }
            val hasHostView = child.hasHostView()
            if (!hasHostView) {
                child.createComponentHostView()
            }
            val hostView = child.hostView
            if (child.componentData.hostToParent && hostView != null) {
                addSubView(hostView, property)
            }
        }
    }

    /**
     * Unknown children are ignored, and only BasicComponent children have their view detached.
     */
    override fun removeChildComponent(child: IComponent) {
        if (mChildren.contains(child)) {
            mChildren.remove(child)
            if (child is BasicComponent<*>) {
                val childBasicComponent: BasicComponent<View> = child as BasicComponent<View>
                childBasicComponent.mParent = null
                val childView = childBasicComponent.mHostView
                if (childView != null) {
                    removeSubView(childView)
                }
            }
        }
    }

    /**
     * Existing params are reused with the new size. Only UniLayoutParams carry the position, as
     * left and top margins, so other param types keep their old position. For example, with no
     * params, x 10, y 20, width 100 and height 40 give UniLayoutParams(100, 40, 10, 20) with
     * margins 10 and 20.
     */
    override fun getChildLayoutParams(
        child: IComponent,
        childView: View,
        x: Int,
        y: Int,
        layoutWidth: Int,
        layoutHeight: Int
    ): ViewGroup.LayoutParams? {
        var lp = childView.getLayoutParams()
        if (lp == null) {
            lp = UniView.UniLayoutParams(layoutWidth, layoutHeight, x, y)
        } else {
            lp.height=layoutHeight
            lp.width=layoutWidth
        }
        if (lp is UniView.UniLayoutParams) {
            val ulp: UniView.UniLayoutParams = lp as UniView.UniLayoutParams
            ulp.leftMargin = x
            ulp.topMargin = y
        }
        return lp
    }

    fun childCount(): Int {
        return mChildren.size
    }

    override fun getChildCount(): Int {
        return childCount()
    }


    override fun getChildAt(index: Int): IComponent? {
        // An index past the end returns null.
        if (index >= mChildren.size) {
            return null
        }
        return mChildren[index]
    }

    /**
     * Android's addView throws if the view still has a parent, so the view is detached first. An
     * index at or past the current view count becomes -1 and appends; for example, index 5 with 3
     * views appends.
     */
    override fun addSubView(child: View, index: Int) {
        if(child.getParent()!=null){
            val group : ViewGroup? = child.getParent() as? ViewGroup
            group?.removeView(child);
        }
        val parentView = mHostView
        if (parentView != null && parentView is ViewGroup) {
            var index = index
            if (index >= parentView.childCount) {
                index = -1
            }
            if (index == -1) {
                parentView.addView(child)
            } else {
                parentView.addView(child, index)
            }
        }
    }

    override fun removeSubView(child: View) {
        val parentView = mHostView
        if (parentView is ViewGroup) {
            parentView.removeView(child)
        }
    }

    /**
     * Children are destroyed in list order before the list is cleared, and only then does the
     * component itself run its base teardown.
     */
    override fun destroy() {
        val count = mChildren.size
        for (i in 0 until count) {
            mChildren[i].destroy()
        }
        mChildren.clear()
        super.destroy()
    }

    /**
     * This returns the backing list itself.
     */
    override fun getChildren(): List<IComponent> {
        return mChildren
    }

    /**
     * Once this view's dispatcher flag is true, any later call returns here without changing the
     * flag or reaching parents. Propagation happens only while a host view exists.
     */
    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        val childView = mHostView
        if(childView != null){
            if(childView is GestureObservable){
                if(childView.gestureDispatcher?.isRequestDisallowInterceptTouchEvent == true){
                    return
                }
                childView.gestureDispatcher?.isRequestDisallowInterceptTouchEvent = disallowIntercept;
            }
            val parent = getParent()
            if(parent is IContainerComponent){
                parent.requestDisallowInterceptTouchEvent(disallowIntercept)
            }
        }
    }

    /**
     * A ViewGroup host takes only the offset values as its padding; other hosts pass all eight
     * values to the base implementation.
     */
    override fun setHostPadding(
        leftPadding: Int,
        topPadding: Int,
        rightPadding: Int,
        bottomPadding: Int,
        leftOffset: Int,
        topOffset: Int,
        rightOffset: Int,
        bottomOffset: Int
    ) {
        if (this.hostView is ViewGroup) {
            hostView?.setPadding(
                leftOffset,
                topOffset,
                rightOffset,
                bottomOffset
            )
        } else {
            super.setHostPadding(
                leftPadding,
                topPadding,
                rightPadding,
                bottomPadding,
                leftOffset,
                topOffset,
                rightOffset,
                bottomOffset
            )
        }
    }


}
