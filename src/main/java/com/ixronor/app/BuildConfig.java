package com.ixronor.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ixronor.app";
    public static final String BUILD_TYPE = "debug";
    public static final long VERSION_CODE = 446L;
    public static final String VERSION_NAME = "5.4.0.46";
    public static final boolean DEBUG = true;
}
