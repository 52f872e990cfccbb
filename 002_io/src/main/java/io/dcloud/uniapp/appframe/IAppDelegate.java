/*
 * Declares only signatures, with no behaviour. It groups reads of identity and config; getter and
 * setter pairs for the scheme, the app theme and the navigation bar colour; access to the pages,
 * resources, context, activities and fonts; lookups of pages and nodes by id; an event listener
 * hook; and entry points for lifecycle and key events.
 */
package io.dcloud.uniapp.appframe;

import android.content.Context;

import io.dcloud.uniapp.appframe.activity.UniActivityManager;
import io.dcloud.uniapp.runtime.IUniNativeElement;
import io.dcloud.uts.UniCallbackWrapper;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The host of one running app as the activities, the lifecycle and the SDK see it
 * (AppEngineHost). Its getters also read as properties (delegate.appid, delegate.pageManager).
 */
public interface IAppDelegate {
    String getAppid();

    AppConfig getAppConfig();

    String getAppScheme();

    void setAppScheme(String scheme);

    String getAppName();

    String getOsTheme();

    String getAppTheme();

    void setAppTheme(String value);

    IUniNativePageManager getPageManager();

    UniAppResource getAppResource();

    Context getAppContext();

    UniActivityManager getActivityManager();

    /**
     * Keys and values are untyped, so callers must cast what they read.
     */
    Map<?, ?> getFonts();

    int getNavigationBarColor();

    void setNavigationBarColor(int color);

    IUniNativePage findPageAllById(String pageId);

    IUniNativeElement findNodeAllById(String pageId, String nodeId);

    UniCallbackWrapper addEventListener(String event, Function1<Object, Unit> callback);

    /**
     * Takes any Throwable, so callers pass caught exceptions straight through.
     */
    void dispatchAppErrorEvent(Throwable cause);

    void onShow();

    void onHide();

    boolean onBackPressed();

    boolean onKeyDown(int keyCode);

    boolean onKeyUp(int keyCode);

    boolean onKeyLongPress(int keyCode);

    boolean isActivate();

    void clear();

    void quit();
}
