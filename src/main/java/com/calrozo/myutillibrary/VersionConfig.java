package com.calrozo.myutillibrary;

public class VersionConfig {

    /**
     * Allowed values for BUILD_VERSION, which defaults to the main build.
     */
    public static final int LDP_VERSION_MAIN = 0;
    public static final int LDP_VERSION_ALCATEL_IDOL = 1;

    public static boolean NO_ARTIST_PROFILE = true;
    public static boolean NO_ONBOARDING = false;
    public static int BUILD_VERSION = LDP_VERSION_MAIN;
    public static boolean NO_PROJECT_EDITOR = false;
    // normal store build: ads and the pads editor are on, paid presets stay paid
    public static boolean NO_GOOGLE_ADS = false;
    public static boolean NO_PADS_EDITOR = false;
    public static final boolean FREE_PRESETS = false;
}
