/*
 * Application entry point that starts the SDK and forwards app-wide events. onCreate records the
 * start time first, then initializes UniSDKEngine and hands the context to CronetHelper.
 * onTrimMemory and onConfigurationChanged each pass their argument on to AppLifecycleDispatcher,
 * after calling the parent.
 */
package io.dcloud.uniapp;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import androidx.multidex.MultiDex;

import io.dcloud.transition.AppLifecycleDispatcher;
import io.dcloud.uniapp.common.network.CronetHelper;
import io.dcloud.uniapp.util.AppTimeTrace;

public class UniApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // The time is taken before engine setup, so later trace points measure from this moment.
        AppTimeTrace.Companion.setApkStartTime(AppTimeTrace.Companion.getTimeMillis());
        UniSDKEngine.INSTANCE.init(this);
        CronetHelper.INSTANCE.setContext(this);
    }

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Below API 21 the runtime has no native multidex support, so the secondary dex files must
        // be loaded here before other classes are needed.
        if (Build.VERSION.SDK_INT < 21) {
            MultiDex.install(this);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        AppLifecycleDispatcher.INSTANCE.dispatchStateChanged(AppLifecycleDispatcher.AppStateEvent.onTrimMemory, level);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        AppLifecycleDispatcher.INSTANCE.dispatchStateChanged(AppLifecycleDispatcher.AppStateEvent.onAppConfigChange, configuration);
    }
}
