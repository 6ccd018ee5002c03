/*
 * Holds the app-wide constants: preset and tempo limits, screen and dialog IDs, preference keys,
 * JSON and server field names, file paths, animation timings and feedback thresholds. Because they
 * are static final primitives and strings, Java inlines them into callers at compile time, so a
 * changed value reaches only code that is recompiled. There is no behavior here. The key strings
 * must still match data already stored on devices or exchanged with servers.
 */
package com.calrozo.sellebex24base.util;

public final class Constants {

    /* Preset constants */
    public static final int LDP_PATTERN_POINTS = 16;
    public static final int LDP_PATTERN_COUNT = 4;
    public static final int LDP_PADS_SCENE_COUNT = 2;

    /* Debugging tag */
    public static final String LDP_TAG = "DP24";

    /**
     * Taking both bounds as allowed, stepping by 1 from 20 to 250 gives 250 - 20 + 1 = 231
     * settable tempo values.
     */
    public static final int LDP_TEMPO_MIN = 20;
    public static final int LDP_TEMPO_MAX = 250;
    public static final int LDP_TEMPO_STEP = 1;

    /**
     * From -5 to 10 there are 16 whole pitch values, zero included, so the range reaches twice as
     * far up as down.
     */
    public static final int LDP_PITCH_MIN = -5;
    public static final int LDP_PITCH_MAX = 10;

    // Fragment IDs
    public static final int LDP_NO_FRAGMENT = 0;
    /**
     * Screen IDs run from 1 to 10 with no gaps, and 0 is kept for no screen. Each value must stay
     * unique, because a duplicate would make two screens share one ID.
     */
    public static final int LDP_FRAGMENT_MAIN_MENU = 1;
    public static final int LDP_FRAGMENT_RECORDS = 2;
    public static final int LDP_FRAGMENT_ACCOUNT = 3;
    public static final int LDP_FRAGMENT_BUY_COINS= 4;
    public static final int LDP_FRAGMENT_SETTINGS= 5;
    public static final int LDP_FRAGMENT_OPEN_PRESET= 6;
    public static final int LDP_FRAGMENT_PREVIEW_PRESET= 7;
    public static final int LDP_FRAGMENT_VIDEO_FEED = 8;
    public static final int LDP_FRAGMENT_COMMUNITY = 9;
    public static final int LDP_FRAGMENT_FRESH_APPS = 10;

    // Dialog IDs
    public static final int LDP_DIALOG_ENTER_PROMO_CODE = 1;

    // Preferences keys
    public static final String LDP_LAST_OPENED_PRESET_ID = "last_preset_id";
    /**
     * These strings name stored preference values. Editing the quoted text orphans whatever older
     * installs already saved under the old text, while renaming the Java constant is harmless.
     */
    public static final String LDP_IS_DRAG_PADS_TOAST_SHOWN = "drag_pads_toast_shown";
    public static final String LDP_IS_FIRST_LAUNCH = "is_first_app_launch";

    /**
     * The stored key text is user_email, not a name key, so code must reference the constant
     * rather than retyping either string.
     */
    public static final String LDP_USER_NAME = "user_email";
    public static final String LDP_USER_ID = "user_id";
    public static final String LDP_USER_COINS = "user_coins";
    public static final String LDP_USER_PRESETS = "user_presets";
    public static final String LDP_USER_NOADS = "user_noads";
    public static final String LDP_USER_CHECKED_PRESETS = "user_checked_presets";
    public static final String LDP_USER_AVATAR = "user_avatar";

    /**
     * These five keys together hold one pending in-app purchase: its purchase ID, coins,
     * ad-removal flag, user ID and confirmation flag. Changing one key's text splits that record
     * across old and new keys.
     */
    public static final String LDP_PENDING_INAPP_PURCHASE_ID = "purchase_id_pending_inapp";
    public static final String LDP_PENDING_INAPP_COINS = "coins_pending_inapp";
    public static final String LDP_PENDING_INAPP_IS_ADS_REMOVED = "is_ads_removed_pending_inapp";
    public static final String LDP_PENDING_INAPP_USER_ID = "user_id_pending_inapp";
    public static final String LDP_PENDING_INAPP_CONFIRMED = "confirmed_pending_inapp";

    public static final String LDP_SOFT_LOGOUT_FLAG = "soft_logout_flag";

    /**
     * Granted and pending bonus coins sit under separate keys, so one can be updated without
     * touching the other.
     */
    public static final String LDP_BRANCH_BONUS_COINS = "branch_bonus_coins";
    public static final String LDP_BRANCH_BONUS_PENDING_COINS = "branch_bonus_coins_pending";
    public static final String LDP_BRANCH_PARAM_PRESET_ID = "preset_id";

    /**
     * The stored key text says transferred while the constant names say moved, so a search for
     * either word alone finds only half the link.
     */
    public static final String LDP_IS_CACHE_MOVED = "is_cache_transferred";
    public static final String LDP_IS_DEFAULT_PRESET_MOVED = "is_default_preset_transferred";

    public static final String LDP_PARAM_PREVIEW_URL = "param_preview_url";
    public static final String LDP_PARAM_PREVIEW_POSITION = "param_preview_position";

    /**
     * These counters and markers have matching minimum values near the end of this class, for
     * example feedback_n_launches beside LDP_FEEDBACK_MIN_N_LAUNCHES.
     */
    public static final String LDP_FEEDBACK_N_LAUNCHES = "feedback_n_launches";
    public static final String LDP_FEEDBACK_N_CLIPS_RECORDED = "feedback_n_clips_recorded";
    public static final String LDP_FEEDBACK_FIRST_LAUNCH_TIME = "feedback_first_launch_time";
    public static final String LDP_FEEDBACK_LAST_USER_ANSWER = "feedback_last_user_answer";
    public static final String LDP_FEEDBACK_IS_FIRST_TIME_COMPLETED = "feedback_is_first_time_completed";
    public static final String LDP_FEEDBACK_N_PRESETS_DOWNLOADED = "feedback_n_presets_downloaded";
    public static final String LDP_FEEDBACK_BUG_NOT_PRESSED = "feedback_bug_not_pressed";

    /**
     * A second set of the same counters, suffixed new_version, sits beside a stored version
     * string, so per-version counts are kept apart from the overall ones above.
     */
    public static final String LDP_FEEDBACK_LAST_VERSION_STRING = "feedback_last_version_string";
    public static final String LDP_FEEDBACK_IS_NEW_VERSION = "feedback_is_new_version";
    public static final String LDP_FEEDBACK_N_LAUNCHES_NEW_VERSION = "feedback_n_launches_new_version";
    public static final String LDP_FEEDBACK_N_CLIPS_RECORDED_NEW_VERSION = "feedback_n_clips_recorded_new_version";
    public static final String LDP_FEEDBACK_FIRST_LAUNCH_TIME_NEW_VERSION = "feedback_first_launch_time_new_version";
    public static final String LDP_FEEDBACK_N_PRESETS_DOWNLOADED_NEW_VERSION = "feedback_n_presets_downloaded_new_version";

    /**
     * The video feed cache, its playlist and the time of its last update are kept under three
     * separate keys.
     */
    public static final String LDP_VIDEO_FEED_CACHE = "video_feed_cache";
    public static final String LDP_VIDEO_FEED_PLAYLIST = "video_feed_playlist";
    public static final String LDP_VIDEO_FEED_LAST_UPDATE = "video_feed_last_update";

    /**
     * These match field names in YouTube Data API JSON. There, items holds the result list,
     * snippet carries title, description and resourceId, resourceId carries videoId, and
     * statistics carries viewCount. The text must match the API's spelling and case exactly.
     */
    public static final String LDP_YOUTUBE_PARAM_ID = "id";
    public static final String LDP_YOUTUBE_PARAM_TITLE = "title";
    public static final String LDP_YOUTUBE_PARAM_DESCRIPTION = "description";
    public static final String LDP_YOUTUBE_PARAM_ITEMS = "items";
    public static final String LDP_YOUTUBE_PARAM_SNIPPET = "snippet";
    public static final String LDP_YOUTUBE_PARAM_STATISTICS = "statistics";
    public static final String LDP_YOUTUBE_PARAM_VIEW_COUNT = "viewCount";
    public static final String LDP_YOUTUBE_PARAM_VIDEO_ID = "videoId";
    public static final String LDP_YOUTUBE_PARAM_RESOURCE_ID = "resourceId";

    /**
     * Both local config file names end in v1, so a changed format can ship under a new name beside
     * the old one.
     */
    public static final String LDP_COMMUNITY_LOCAL_CONFIG_NAME = "android.sellebex24.community_config_v1.txt";
    public static final String LDP_FRESH_APPS_LOCAL_CONFIG_NAME = "android.sellebex24.other_apps_config_v1.txt";
    /**
     * These field names are used for both the community and fresh apps configs. orderBy, name, id
     * and link have the same text as the network image fields below, but they are separate
     * constants and can drift apart.
     */
    public static final String LDP_LOCAL_CONFIG_PARAM_ORDER_BY = "orderBy";
    public static final String LDP_LOCAL_CONFIG_PARAM_NAME = "name";
    public static final String LDP_LOCAL_CONFIG_PARAM_DESCRIPTION = "descr";
    public static final String LDP_LOCAL_CONFIG_PARAM_ID = "id";
    public static final String LDP_LOCAL_CONFIG_PARAM_PRICE = "price";
    public static final String LDP_LOCAL_CONFIG_PARAM_LINK = "link";
    public static final String LDP_LOCAL_CONFIG_PARAM_IMAGE_URL = "imageUrl";
    public static final String LDP_LOCAL_CONFIG_PARAM_IMAGE_LOCAL = "imageNameLocal";

    /**
     * The asset folder prefixes end in a slash so a file name can be appended directly: community/
     * plus logo.png gives community/logo.png.
     */
    public static final String LDP_COMMUNITY_ASSETS_PATH = "community/";
    public static final String LDP_FRESH_APPS_ASSETS_PATH = "FreshApps/";

    public static final String LDP_NETWORK_IMAGE_PARAM_ORDER_BY = "orderBy";
    public static final String LDP_NETWORK_IMAGE_PARAM_NAME = "name";
    public static final String LDP_NETWORK_IMAGE_PARAM_ID = "id";
    public static final String LDP_NETWORK_IMAGE_PARAM_IMAGE_LARGE = "imageLarge";
    public static final String LDP_NETWORK_IMAGE_PARAM_IMAGE_SMALL = "imageSmall";
    public static final String LDP_NETWORK_IMAGE_PARAM_LINK = "link";

    // Misc numeric constants
    public static final int LDP_GUI_UPDATE_INTERVAL = 50; // 20 frames per second
    /**
     * At 1000, the large interval is twenty times the 50 of LDP_GUI_UPDATE_INTERVAL.
     */
    public static final int LDP_UI_UPDATE_LARGE_INTERVAL = 1000; // 1 frame per second
    public static final int LDP_MIN_STROKE_WIDTH = 2;

    public static final long LDP_EDGE_DETECT_DELAY = 1200;

    public static final int LDP_PATTERN_EDITOR_FULLSCREEN_ANIMATION = 200;

    public static final int LDP_COLLAPSIBLE_ANIMATION_DURATION = 300;

    /**
     * The wobble pairs a scale of 0.98, two percent below full size, with a tilt of 1.5 degrees,
     * and each has its own duration.
     */
    public static final float LDP_WOBBLE_ANIMATION_SCALE = 0.98f;
    public static final int LDP_WOBBLE_ANIMATION_SCALE_DURATION = 140;
    public static final float LDP_WOBBLE_ANIMATION_ANGLE_DEGREES = 1.5f;
    public static final int LDP_WOBBLE_ANIMATION_DURATION = 100;

    /**
     * A scale of 0.8 is twenty percent below full size.
     */
    public static final float LDP_CHANGE_PITCH_BUTTON_ANIMATION_SCALE = 0.8f;
    public static final int LDP_CHANGE_PITCH_BUTTON_ANIMATION_DURATION = 10;

    public static final float LDP_EDGE_DETECT_THRESHOLD = 0.85f;

    /**
     * The long drag-and-drop duration is 100 more than the short one: 350 against 250.
     */
    public static final long LDP_ANIMATION_DRAG_AND_DROP_DURATION_LONG = 350;
    public static final long LDP_ANIMATION_DRAG_AND_DROP_DURATION_SHORT = 250;

    public static final float LDP_POINT_STROKE_WIDTH = 0.05f;
    /**
     * These values are fractions of the view size. For a 200 pixel view, the point corner radius
     * is 0.085 × 200 = 17 pixels and the padding is 0.015 × 200 = 3 pixels.
     */
    public static final float LDP_PATTERN_TAB_VIEW_ROUND_RADIUS = 0.01f; // Round corner value relative to view size
    public static final float LDP_PATTERN_VIEW_POINT_ROUND_RADIUS = 0.085f; // Round corner value relative to view size
    public static final float LDP_PATTERN_VIEW_POINT_PADDING = 0.015f; // Spacing value relative to view size

    /**
     * Directory names start and end with a slash because FileSystemUtils appends them straight to
     * the external files path: base plus /Download/ gives base/Download/. The NO_SLASH variant
     * names the cover image folder without the trailing slash.
     */
    public static final String LDP_DIR_CACHE = "/cache/";
    public static final String LDP_DIR_DOWNLOAD_PATH = "/Download/";
    public static final String LDP_DIR_COVER_IMAGES = "/coverImages/";
    public static final String LDP_DIR_COVER_IMAGES_NO_SLASH = "/coverImages";
    public static final String LDP_DIR_TEMP_PATH = "/temp/";
    public static final String LDP_DIR_TEMP_COVER_IMAGES = "/tempCoverImages/";

    /**
     * These are two negative sentinels for download state and must stay distinct from each other.
     */
    public static final int LDP_DOWNLOAD_IS_IN_QUEUE = -1;
    public static final int LDP_DOWNLOAD_COMPLETED = -2;

    /**
     * FileSystemUtils treats a preset folder as downloaded only when the preset_downloaded file
     * exists inside it. deletePresetSpecialFiles removes that file and then this version file.
     */
    public static final String LDP_VERSION_FILE_NAME = "version";
    public static final String LDP_INSURANCE_FILE_NAME = "preset_downloaded";

    /**
     * The last-update time and the stored record are kept under separate keys.
     */
    public static final String LDP_PRESETS_CONFIG_LAST_UPDATE = "presets_config_last_update";
    public static final String LDP_PRESETS_CONFIG_RECORD = "presets_config_record";
    public static final int LDP_FEEDBACK_RECORDS_LINE_NUMBER = 4;
    public static final String LDP_SHOW_PUSH_NOTIFICATIONS = "setting_show_push_notifications";


    // Server branches constants
    public static final String LDP_SERVER_PARAM_HASH = "hash";
    /**
     * These are field names exchanged with the server, so the text must match the server's
     * spelling. Note that they use camelCase, unlike the snake_case preference keys above.
     */
    public static final String LDP_SERVER_PARAM_USER_ID = "userId";
    public static final String LDP_SERVER_PARAM_STATUS = "status";
    public static final String LDP_SERVER_PARAM_ERROR = "error";
    public static final String LDP_SERVER_PARAM_COINS = "coins";
    public static final String LDP_SERVER_PARAM_PRESET_IDS = "presetsIds";
    public static final String LDP_SERVER_PARAM_IS_ADS_REMOVED = "isAdsRemoved";
    public static final String LDP_SERVER_PARAM_BONUS_FIRST_LOGIN = "needBonusForLogin";
    public static final String LDP_SERVER_PARAM_CURRENT_COINS = "currentCoins";
    public static final String LDP_SERVER_PARAM_TOTAL_COINS = "totalCoins";
    public static final String LDP_SERVER_PARAM_CODE = "code";

    /**
     * The add and spend fields each name one grant or charge, such as addPresetId for a single
     * preset. The batch fields below are the plural counterparts.
     */
    public static final String LDP_SERVER_PARAM_ADD_COINS = "addCoins";
    public static final String LDP_SERVER_PARAM_ADD_PRESET_ID = "addPresetId";
    public static final String LDP_SERVER_PARAM_SPEND_COINS = "spendCoins";
    public static final String LDP_SERVER_PARAM_PROMO_CODE = "promoCode";
    public static final String LDP_SERVER_PARAM_APP_TRANSACTION_ID = "appTransactionId";

    public static final String LDP_SERVER_PARAM_BATCH_COINS = "batchCoins";
    public static final String LDP_SERVER_PARAM_BATCH_PRESET_IDS = "batchPresetsIds";
    public static final String LDP_SERVER_PARAM_BATCH_NO_ADS = "batchIsAdsRemoved";

    // Server error codes
    public static final String LDP_ERROR_CODE_NOT_ALLOWED_ACTION = "32";
    /**
     * Each code is a distinct power of two, from 2 up to 512, written as a decimal string. A new
     * code needs a value that is not already taken.
     */
    public static final String LDP_ERROR_CODE_NO_USER_ID = "2";
    public static final String LDP_ERROR_CODE_NO_USER_DATA = "8";
    public static final String LDP_ERROR_CODE_INVALID_HASH = "4";
    public static final String LDP_ERROR_CODE_NOT_ENOUGH_COINS = "16";
    public static final String LDP_ERROR_CODE_PRESET_ALREADY_PURCHASED = "64";
    public static final String LDP_ERROR_CODE_PROMO_CODE_DOESNT_EXIST = "128";
    public static final String LDP_ERROR_CODE_PROMO_CODE_WAS_USED_BY_USER = "256";
    public static final String LDP_ERROR_CODE_PROMO_CODE_IS_FULLY_USED = "512";

    // Branch batch server param keys
    public static final String LDP_BATCH_KEY_COINS = "batch_add_coins";
    /**
     * These batch keys use snake_case text, unlike the camelCase batch server fields above.
     */
    public static final String LDP_BATCH_KEY_PRESETS = "batch_add_presets";
    public static final String LDP_BATCH_KEY_REMOVE_ADS = "batch_no_ads";

    // Branch batch server image featured keys
    public static final String LDP_BATCH_REWARD_MESSAGE = "reward_message";

    // Branch batch server features
    public static final String LDP_BATCH_FEATURE_PRESETS = "PRESET";
    /**
     * Feature names are uppercase strings and must be spelled exactly as given, including the long
     * ad-banner name.
     */
    public static final String LDP_BATCH_FEATURE_COINS = "COINS";
    public static final String LDP_BATCH_FEATURE_REMOVE_ADS = "REMOVE_BOTTOM_ADS_BANNER";

    /**
     * These are the overall feedback minimums. The new-version set below is lower on every count:
     * presets 4 against 2, launches 10 against 5, clips 5 against 3, and days 5 against 3.
     */
    public static final int LDP_FEEDBACK_MIN_N_PRESETS_DOWNLOADED = 4;
    public static final int LDP_FEEDBACK_MIN_N_LAUNCHES = 10;
    public static final int LDP_FEEDBACK_MIN_N_CLIPS_RECORDED= 5;
    public static final int LDP_FEEDBACK_MIN_DAYS_FROM_FIRST_LAUNCH = 5;
    public static final int LDP_FEEDBACK_FADE_ANIMATION_LENGTH = 400;

    public static final int LDP_FEEDBACK_MIN_N_PRESETS_DOWNLOADED_NEW_VERSION = 2;
    public static final int LDP_FEEDBACK_MIN_N_LAUNCHES_NEW_VERSION = 5;
    public static final int LDP_FEEDBACK_MIN_N_CLIPS_RECORDED_NEW_VERSION = 3;
    public static final int LDP_FEEDBACK_MIN_DAYS_FROM_FIRST_LAUNCH_NEW_VERSION = 3;

    /**
     * The featured lists for presets, videos and fresh apps are each sized at ten.
     */
    public static final int LDP_FEATURED_PRESETS_COUNT = 10;
    public static final int LDP_FEATURED_VIDEO_COUNT = 10;
    public static final int LDP_FEATURED_FRESH_APPS_COUNT = 10;

    /**
     * With a flip interval of 9000 and a flip duration of 400, each transition takes under a
     * twentieth of the interval, since 400 / 9000 ≈ 0.044.
     */
    public static final int LDP_NETWORK_IMAGE_FLIPPER_FLIP_INTERVAL = 9000;
    public static final int LDP_NETWORK_IMAGE_FLIPPER_FLIP_DURATION = 400;
}
