package com.sollenex;

public final class BuildConfig {
    // Fields from default config.
    public static final String APPLICATION_ID = "com.sollenex";
    public static final String APP_SIGNATURE_SHA256 = "a067b52eeb592a1bb56e15f020af1252489cec566038a43022e16859549cd02d";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 30100;
    public static final String VERSION_NAME = "3.1";
}
