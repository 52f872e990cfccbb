package io.dcloud.uniapp.api.splash;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "io.dcloud.uniapp.api.splash";
    public static final String BUILD_TYPE = "release";
    public static final String innerVersion = "13516";
    public static final boolean isOnlinePackage = true;

    public BuildConfig() {
    }
}
