/*
 * Entry point of the Android application. At launch it records the start time, initializes
 * UniSDKEngine and hands the application context to CronetHelper. After that it forwards the
 * system's memory-trim and configuration-change callbacks to AppEventHub.
 */
package io.dcloud.uniapp;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import androidx.multidex.MultiDex;

import io.dcloud.animation.AppEventHub;
import io.dcloud.uniapp.common.network.CronetHelper;
import io.dcloud.uniapp.util.AppTimeTrace;

public class UniApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The time is set before UniSDKEngine.init runs, so startup timing includes engine setup.
        AppTimeTrace.Companion.setApkStartTime(AppTimeTrace.Companion.getTimeMillis());
        UniSDKEngine.INSTANCE.init(this);
        CronetHelper.INSTANCE.setContext(this);
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Before Lollipop, multidex must be installed here, before classes outside the primary dex
        // are loaded; later versions load several dex files natively.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MultiDex.install(this);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // The raw trim level is passed on unchanged, so listeners can compare it with
        // ComponentCallbacks2 constants.
        AppEventHub.INSTANCE.dispatch(AppEventHub.AppEvents.onTrimMemory, level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppEventHub.INSTANCE.dispatch(AppEventHub.AppEvents.onAppConfigChange, newConfig);
    }
}
