package io.dcloud.uniapp.runtime;

import io.dcloud.uts.Map;

/**
 * The tabs element holding the tab bar and its pages. Java so that callers read both
 * tabBar.isTabBarVisible and tabBar.getTabBarHeight().
 */
public interface UniTabsElement extends UniElement {
    /**
     * Id of the page of the selected tab, or null before one is selected.
     */
    String getCurrentItemId();

    boolean isTabBarVisible();

    /**
     * Tab bar height in dip (0 while hidden).
     */
    Number getTabBarHeight();

    void initTabBar(Map<String, Object> style);

    /**
     * Adds the page with this id as the next tab item.
     */
    void appendItem(String pageId);

    void switchSelect(String pageId, Number index);

    void setTabBarItem(Number index, Map<String, Object> item);

    void setTabBarItem(Map<String, Object> item);

    void setTabBarStyle(Map<String, Object> style);

    void setTabBarBadge(Map<String, Object> options);

    void removeTabBarBadge(Map<String, Object> options);

    void showTabBarRedDot(Map<String, Object> options);

    void hideTabBarRedDot(Map<String, Object> options);

    void showTabBar(Map<String, Object> options);

    void hideTabBar(Map<String, Object> options);
}
