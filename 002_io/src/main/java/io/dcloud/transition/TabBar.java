/*
 * Contract for a tab bar placed on one Side. It exposes its content view, its size and its
 * navigation padding, and it takes four separate ICallBack listeners. It also selects a tab by
 * index and manages badges and red dots from option maps.
 */
package io.dcloud.transition;

import android.view.ViewGroup;

import io.dcloud.uniapp.interfaces.ICallBack;

import java.util.Map;

public interface TabBar {
    Side getDirection();

    void destroy();

    ViewGroup getContentView();

    int getNavigationPadding();

    int getTabWidth();

    int getTabHeight();

    void setDoubleCallbackListener(ICallBack callBack);

    void setMaskCallbackListener(ICallBack callBack);

    void setMidCallbackListener(ICallBack callBack);

    void setSingleCallbackListener(ICallBack callBack);

    void setTabIndex(int index);

    void hideTabBarBadge(Map<String, Object> options);

    void setTabBarBadge(Map<String, Object> options);

    void showTabBarBadge(Map<String, Object> options);

    void showTabRedDot(Map<String, Object> options);
}
