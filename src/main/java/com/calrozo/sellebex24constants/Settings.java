/*
 * Holds the app-wide configuration as public static fields: debug and no-ads flags, ad unit IDs, a
 * license key, coin purchase product IDs, a login bonus amount, service keys, server URLs and
 * tokens. Only the three coin product IDs are final, so every other field can be reassigned at run
 * time. Fields without an initializer read as null, false or 0 until something assigns them.
 */
package com.calrozo.sellebex24constants;

public final class Settings {

    /**
     * Both flags read false until assigned.
     */
    public static boolean DEBUG;
    public static boolean NO_ADS;
    public static String LDP_ADMOB_AD_UNIT_ID;
    public static String LDP_FEED_ADMOB_AD_UNIT_ID;
    public static String LDP_ADMOB_REWARDED_VIDEO_AD_UNIT_ID_SAVE_PRESET;
    public static String LDP_ADMOB_REWARDED_VIDEO_AD_UNIT_ID_EARN_COINS;
    public static String LDP_DOWNLOAD_CUSTOM_PRESET_ADMOB_INTERSTITIAL_AD_UNIT_ID;
    public static String LDP_SAVE_CUSTOM_PRESET_ADMOB_INTERSTITIAL_AD_UNIT_ID;
    public static String LDP_SHARE_CUSTOM_PRESET_ADMOB_INTERSTITIAL_AD_UNIT_ID;
    public static String LDP_SHARE_CUSTOM_PRESET_ADMOB_NATIVE_AD_UNIT_ID;

    public static String LDP_GOOGLE_LICENSE_KEY;

    /**
     * Product IDs for the 150, 500 and 800 coin purchases, one per pack size.
     */
    public static final String LDP_COINS_150_ID = "sellebex24.buy150coins";
    public static final String LDP_COINS_500_ID = "sellebex24.buy500coins";
    public static final String LDP_COINS_800_ID = "sellebex24.buy800coins";

    /**
     * Reads 0 until assigned.
     */
    public static int LDP_BONUS_COINS_FOR_LOGIN;

    /**
     * Starts with "?", so it only forms a valid query when appended to a URL that has no query
     * string yet.
     */
    public static String LDP_SOUNDCLOUD_APP_ID_POSTFIX = "?client_id=YOUR_SOUNDCLOUD_CLIENT_ID";

    public static String LDP_DEFAULT_WEB_CLIENT_ID_GOOGLE_SIGN_IN;

    // ----------Servers----------
    public static String LDP_PRESETS_CONFIG_FILE_URL;
    /**
     * Unlike the other server URLs, these two have values from the start, but they are not final
     * and can be replaced.
     */
    public static String LDP_LESSONS_CONFIG_FILE_URL = "http://app-server.example/api/tempConfig/android.lessons.lessons_config_v1.txt";
    public static String LDP_ARTISTS_PROFILE_URL = "https://files.example/debug.artists_config_v1_fixed.txt?raw=1&dl=1";
    public static String LDP_IMAGE_FLIPPER_CONFIG_FILE_URL;
    public static String LDP_PRESET_DATA_URL;

    public static String LDP_YOUTUBE_API_KEY;
    public static String LDP_YOUTUBE_PLAYLIST_ID;
    /** Base of the YouTube Data API requests (ends with "/"), set at start with the other URLs. */
    public static String LDP_YOUTUBE_API_URL;
    /** Base of the YouTube preview images and of the Branch link lookup, set at start with the other URLs. */
    public static String LDP_YOUTUBE_IMAGES_URL;
    public static String LDP_BRANCH_API_URL;

    public static String LDP_BRANCH_SHARE_PRESET_DESKTOP_URL;

    /**
     * Both tokens are null until assigned.
     */
    public static String LDP_FEED_SERVER_TOKEN;
    public static String LDP_SECRET_SERVER_TOKEN;

    public static String LDP_FEED_GET_POSTS_SERVER_URL;
    public static String LDP_FEED_POSTS_STATS_SERVER_URL;
    public static String LDP_USER_API_SERVER_WORKER_URL;
    public static String LDP_PRESET_UPLOAD_FILES;
}
