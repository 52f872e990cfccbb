package io.dcloud.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.transition.HoverDelayHandler;
import io.dcloud.uniapp.appframe.PageProxy;
import io.dcloud.uniapp.runtime.UniEvent;
import io.dcloud.uniapp.ui.IComponentHolder;
import io.dcloud.uts.Map;

/**
 * The contract of a UI component: it owns one host view, takes styles, attributes and events from
 * its element's data and lays out its host view. A Java interface, so that callers may read the
 * getters as properties (component.hostView); the Kotlin-side properties are in IComponentProps.
 */
public interface IComponent extends IComponentProps {

    boolean isDestroyed();

    IComponent getParent();

    PageProxy getPageProxy();

    void bindHolder(IComponentHolder holder);

    void createComponentHostView();

    void bindData(boolean replace);

    View getHostView();

    View getAndroidView();

    boolean hasHostView();

    Context getContext();

    Map<String, Object> getAttrs();

    Map<String, Object> getStyle();

    void updateComponentLayout(int x, int y, int layoutWidth, int layoutHeight);

    void addChildComponent(IComponent child, IComponent anchor);

    void removeChildComponent(IComponent child);

    int getChildCount();

    IComponent getChildAt(int index);

    void updateComponentStyles(Map<String, Object> styles, boolean replace);

    /** Styles merged into the current ones (replace = false). */
    default void updateComponentStyles(Map<String, Object> styles) {
        updateComponentStyles(styles, false);
    }

    void updateComponentAttrs(Map<String, Object> attrs);

    void sendEvent(String type, UniEvent value);

    void sendEvent(String type, Object value);

    boolean containsGesture(String type);

    boolean containsEvent(String event);

    void addEvent(String type);

    void removeEvent(String type);

    void destroy();

    void setHoverReceiveTouch(boolean isReceiveTouch);

    void setHoverClassStatus(boolean status);

    HoverDelayHandler getHoverClass();

    void updateStyleByPseudo(Map<String, Object> styles);

    void onRenderStart();

    void onRenderFinish();

    void deleteHostView();

    void replaceHostView(View hostView);

    boolean takeScreenshot(String savePath);

    int getAbsoluteX();

    int getAbsoluteY();

    int getLayoutX();

    int getLayoutY();

    int getLayoutHeight();

    int getLayoutWidth();

    int getContentHeight();

    int getContentWidth();

    void updateExtra(Object extra);

    void interceptFocus();

    void ignoreFocus();

    boolean isRootComponent();

    Scrollable getParentScroller();

    Scrollable getFirstScroller();

    /**
     * The default arguments of bindData and updateComponentStyles, for callers that pass a mask:
     * bit 1 set means bindData's replace was left out and is false.
     */
    abstract class a {
        public static void a(IComponent component, boolean replace, int mask, Object superMarker) {
            if (superMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: bindData");
            }
            if ((mask & 1) != 0) {
                replace = false;
            }
            component.bindData(replace);
        }

        /** The same for updateComponentStyles: bit 2 set means replace was left out and is false. */
        public static void a(IComponent component, Map<String, Object> styles, boolean replace, int mask, Object superMarker) {
            if (superMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: updateComponentStyles");
            }
            if ((mask & 2) != 0) {
                replace = false;
            }
            component.updateComponentStyles(styles, replace);
        }
    }
}
