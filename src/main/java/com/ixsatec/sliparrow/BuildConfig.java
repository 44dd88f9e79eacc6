package com.ixsatec.sliparrow;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ixsatec.sliparrow";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "1.5.1";
    public static final String PLAY_LICENSE_KEY = "";
    public static final String SUBSCRIPTION_ID = "driftline_plus";
    public static final String BASE_PLAN = "monthly";
    public static final String REWARD_UNIT = "ca-app-pub-0000000000000000/0000000001";
    public static final String INTERSTITIAL_UNIT = "ca-app-pub-0000000000000000/0000000002";
}
