package io.dcloud.uniapp.ui.view.waterflow;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The item view of a waterflow holder: a frame holding the flow-item's host view, which moves in
 * when the holder is bound to another item. A Java class, so that callers may use the accessors
 * as well as the property (flowItemView).
 */
public class UniFlowHolderView extends FrameLayout {

    private UniFlowItemView flowItemView;

    public UniFlowHolderView(Context context, UniFlowItemView flowItemView) {
        super(context);
        this.flowItemView = flowItemView;
        attach(flowItemView);
    }

    public UniFlowItemView getFlowItemView() {
        return flowItemView;
    }

    public void setFlowItemView(UniFlowItemView view) {
        if (view == flowItemView && view.getParent() == this) {
            return;
        }
        if (flowItemView.getParent() == this) {
            removeView(flowItemView);
        }
        flowItemView = view;
        attach(view);
    }

    private void attach(UniFlowItemView view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        addView(view, new LayoutParams(lp != null ? lp.width : LayoutParams.MATCH_PARENT,
                lp != null ? lp.height : LayoutParams.WRAP_CONTENT));
    }
}
