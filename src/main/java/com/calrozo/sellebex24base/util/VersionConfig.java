package com.calrozo.sellebex24base.util;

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
}
