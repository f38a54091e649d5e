package com.garridex.readerlibrary;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.garridex.readerlibrary";
    public static final String APP_PACKAGE_NAME = "com.mirivio.android.tw";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "ebookasia";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
