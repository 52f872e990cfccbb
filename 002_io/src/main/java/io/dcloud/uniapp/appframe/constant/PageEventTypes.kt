/*
 * Defines the string event names for page lifecycle and navigation bar events, used as the type
 * key when an event is dispatched to a page; NavigationBarSearchTextWatcher, for example, sends
 * EVENT_ON_NAVIGATIONBAR_SEARCHINPUT_CHANGED with the current input text.
 */
package io.dcloud.uniapp.appframe.constant

/**
 * Constant names do not always match their values: EVENT_ON_CLOSE carries "onUnload", so any code
 * that matches on the string sees the value, not the Kotlin name.
 */
public object PageEventTypes {
    /** 页面加载完毕 */
    public const val EVENT_ON_READY: String = "onReady"
    /** 页面销毁 */
    public const val EVENT_ON_CLOSE: String = "onUnload"
    /** 页面隐藏 */
    public const val EVENT_ON_HIDE: String = "onHide"
    /** 页面显示 */
    public const val EVENT_ON_SHOW: String = "onShow"
    /** 页面大小发生变化 */
    public const val EVENT_ON_RESIZE: String = "onResize"
    /** 页面重启 */
    public const val EVENT_ON_RESTART: String = "onRestart"
    /** 页面滚动事件 */
    public const val EVENT_ON_PAGE_SCROLL: String = "onPageScroll"
    /** 触底事件 */
    public const val EVENT_ON_REACH_BOTTOM: String = "onReachBottom"
    /** 下拉刷新 */
    public const val EVENT_ON_PULL_DOWN_REFRESH: String = "onPullDownRefresh"
    /** containerCreated 事件 */
    public const val EVENT_ON_CONTAINER_CREATED: String = "onContainerCreated"
    /** 原生头部按钮被点击 */
    public const val EVENT_ON_NAVIGATIONBAR_BUTTON_TAP: String = "onNavigationBarButtonTap"
    // 自定义头部搜索栏事件
    /** 内容改变 */
    public const val EVENT_ON_NAVIGATIONBAR_SEARCHINPUT_CHANGED: String = "onNavigationBarSearchInputChanged"
    /** 点击输入法右下角按钮 */
    public const val EVENT_ON_NAVIGATIONBAR_SEARCHINPUT_CONFIRMED: String = "onNavigationBarSearchInputConfirmed"
    /** 点击搜索输入框 */
    public const val EVENT_ON_NAVIGATIONBAR_SEARCHINPUT_CLICKED: String = "onNavigationBarSearchInputClicked"
    /** 收到 WebViewService 发送的消息 */
    public const val EVENT_ON_WEBVIEW_SERVICE_MESSAGE: String = "onWebViewServiceMessage"
}
