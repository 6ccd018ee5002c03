/*
 * Holds the app's shared fixed values in one final class with no methods: file and directory
 * names, JSON and preference key strings, server error codes, numeric ID spaces for screens and
 * dialogs, value ranges for pitch and tempo, and timing and scale values for animations. Nothing
 * here runs logic; other classes read these fields directly. Each `static final` field set to a
 * literal is a compile-time constant, so its value is copied into every class that reads it, and
 * changing one requires recompiling those classes too. A few fields are plain `static`, not
 * `final`, so any assignment to them changes the value for every reader.
 */
package com.calrozo.sellebex24constants;

/**
 * Global static constants
 */

public final class Constants {

    /**
     * "DP24" is four characters, well inside the limit that the note beside it sets.
     */
    public final static String LDP_TAG = "DP24"; // Should be less than 23 symbols
    public final static String RECORDS_DIRECTORY_OLD = "Sellebex records";
    /**
     * A single int with no width and height pair, so whatever uses it gets one value for both
     * sides of a square.
     */
    public final static int LDP_DEFAULT_COVER_IMAGE_SIZE = 180;

    /**
     * Two distinct key strings, so created and modified times are read and written under separate
     * keys of the same object.
     */
    public static final String LDP_CUSTOM_PRESET_CREATION_DATE = "createdDate";
    public static final String LDP_CUSTOM_PRESET_MODIFICATION_DATE = "modifiedDate";

    public static final String LDP_VIDEO_SHARING_LINK = "http://www.beatapp.example/?utm_source=video_sharing&utm_medium=android&utm_term=video&utm_campaign=video_sharing";

    //<editor-fold desc="URLs and Paths">
    public static final String LDP_DIR_DOWNLOAD_PATH = "/Download/";
    /**
     * Nests under the download directory above. Like the other paths here, it begins and ends with
     * '/', so it is meant to go after a base path that has no trailing separator.
     */
    public static final String LDP_DIR_LESSONS_PATH = "/Download/lessons/";
    public static final String LDP_DIR_TEMP_PATH = "/temp/";
    public static final String LDP_DIR_CACHE = "/cache/";
    public static final String LDP_DIR_COVER_IMAGES = "/coverImages/";
    /**
     * Names the same directory as the line above, minus the trailing slash. Use this form where
     * the directory itself is the target, and the slashed form where a file name is appended
     * straight after it.
     */
    public static final String LDP_DIR_COVER_IMAGES_NO_SLASH = "/coverImages";
    public static final String LDP_DIR_TEMP_COVER_IMAGES = "/tempCoverImages/";
    public static final String LDP_DIR_CUSTOM_PRESETS_PATH = "/user_presets/";
    /**
     * These three have a trailing slash but no leading one, unlike the paths above. Joining them
     * to a base that already ends in '/' gives a single separator between the parts.
     */
    public static final String LDP_CURRENT_PROJECTS_DIR_PATH = "current_project/";
    public static final String LDP_COMMUNITY_ASSETS_PATH = "community/";
    public static final String LDP_FRESH_APPS_ASSETS_PATH = "FreshApps/";
    /**
     * Differs from the other local config name further down only in its middle segment. Both end
     * in `_v1.txt`, so a change of version suffix needs the new name in both places.
     */
    public static final String LDP_COMMUNITY_LOCAL_CONFIG_NAME = "android.sellebex24.community_config_v1.txt";

    /**
     * The text ends with a space, so a name appended directly to it comes out separated from "on".
     */
    public static final String LDP_CUSTOM_PRESETS_CONFIG_DESCRIPTION_PREFIX = "User preset based on ";
    public static final String LDP_CUSTOM_PRESETS_CONFIG_COVER_IMAGE_FILENAME = "presetCover.png";
    public static final String LDP_PRESET_CONFIG_AUDIO_PREVIEW_FIELD_FOR_SHARE = "audiopreview.wav";
    public static final String LDP_CUSTOM_PRESET_CONFIG_INFO_FILENAME = "presetConfig.json";
    public static final String LDP_LAST_OPENED_PROJECT_DIR_NAME = "last_opened_project_dir";

    /**
     * 512000 is 500 × 1024 and the zip limit below is 100 × 1024 × 1024, so an archive may be
     * 204.8 times larger than a single config file. Both are `long`, so comparing them against
     * file lengths needs no cast.
     */
    public static final long LDP_MAX_PRESET_CONFIG_FILE_SIZE = 512000L;
    public static final long LDP_MAX_PRESET_ZIP_FILE_SIZE = 104857600L;
    //</editor-fold>

    //<editor-fold desc="Server parameters">
    public static final String LDP_SERVER_PARAM_STATUS = "status";
    /**
     * The server keys are case-sensitive JSON field names in camelCase. A key that differs by one
     * letter from the server's spelling is simply not found.
     */
    public static final String LDP_SERVER_PARAM_HASH = "hash";
    /**
     * "imageUrl", "link" and "name" appear again as separate constants in the local config and
     * network image groups below. They are equal strings, so either constant reads the same field,
     * but editing one does not change the others.
     */
    public static final String LDP_SERVER_PARAM_IMAGE_URL = "imageUrl";
    public static final String LDP_SERVER_PARAM_NAME = "name";
    public static final String LDP_SERVER_PARAM_DESCRIPTION = "description";
    public static final String LDP_SERVER_PARAM_LINK = "link";
    public static final String LDP_SERVER_PARAM_ERROR = "error";
    public static final String LDP_SERVER_PARAM_CODE = "code";
    public static final String LDP_SERVER_PARAM_DETAILS = "details";
    public static final String LDP_SERVER_PARAM_USER_ID = "userId";
    public static final String LDP_SERVER_PARAM_MESSAGE = "message";
    /**
     * These add and spend keys are names only. Whether the values sent under them are counts, IDs
     * or flags depends on the code that builds each request.
     */
    public static final String LDP_SERVER_PARAM_ADD_COINS = "addCoins";
    public static final String LDP_SERVER_PARAM_ADD_PRESET_ID = "addPresetId";
    public static final String LDP_SERVER_PARAM_SPEND_COINS = "spendCoins";
    public static final String LDP_SERVER_PARAM_BONUS_FIRST_LOGIN = "needBonusForLogin";
    public static final String LDP_SERVER_PARAM_INTERNAL_USER_ID = "internalUserId";
    public static final String LDP_SERVER_PARAM_ANDROID_SYNCED = "isAndroidSynced";
    public static final String LDP_SERVER_PARAM_IOS_SYNCED = "isIosSynced";
    public static final String LDP_SERVER_PARAM_PRESET_IDS = "presetsIds";
    public static final String LDP_SERVER_PARAM_IS_ADS_REMOVED = "isAdsRemoved";
    public static final String LDP_SERVER_PARAM_COINS = "coins";
    public static final String LDP_SERVER_PARAM_CURRENT_COINS = "currentCoins";
    public static final String LDP_SERVER_PARAM_OLD_USER_ID = "oldUserId";
    public static final String LDP_SERVER_PARAM_PROMO_CODE = "promoCode";
    /**
     * The "batch" keys below mirror "coins", "presetsIds" and "isAdsRemoved" above with a prefix,
     * so a reward delivered by batch is read under separate keys from a direct purchase.
     */
    public static final String LDP_SERVER_PARAM_BATCH_COINS = "batchCoins";
    public static final String LDP_SERVER_PARAM_APP_VERSION = "appVersion";
    public static final String LDP_SERVER_PARAM_SCRIPT_VERSION = "scriptVersion";
    public static final String LDP_SERVER_PARAM_PLATFORM = "platform";
    public static final String LDP_SERVER_PARAM_APP_TRANSACTION_ID = "appTransactionId";
    public static final String LDP_SERVER_PARAM_BATCH_PRESET_IDS = "batchPresetsIds";
    public static final String LDP_SERVER_PARAM_BATCH_NO_ADS = "batchIsAdsRemoved";
    public static final String LDP_SERVER_PARAM_USER_PROFILE_IMAGE_FILE = "userProfileImage";
    public static final String LDP_SERVER_PARAM_EMAIL = "email";
    public static final String LDP_SERVER_PARAM_COUNT_OF_FOLLOWED_USER_FOLLOWERS = "countOfFollowedUserFollowers";
    public static final String LDP_SERVER_PARAM_COUNT_OF_FOLLOWED_USER_FOLLOWINGS = "countOfFollowedUserFollowings";
    public static final String LDP_SERVER_PARAM_SINCE_USER_ID = "sinceUserId";
    public static final String LDP_SERVER_PARAM_LIMIT = "limit";
    public static final String LDP_SERVER_PARAM_COUNT_OF_USER_FOLLOWERS = "countOfUserFollowers";
    public static final String LDP_SERVER_PARAM_COUNT_OF_USER_FOLLOWINGS = "countOfUserFollowings";
    public static final String LDP_SERVER_PARAM_IS_FOLLOWED = "isFollowed";
    public static final String LDP_SERVER_PARAM_IS_FOLLOWER = "isFollower";
    public static final String LDP_SERVER_PARAM_IS_FOLLOWING = "isFollowing";
    public static final String LDP_SERVER_PARAM_COUNT_OF_FOLLOWERS = "countOfFollowers";
    public static final String LDP_SERVER_PARAM_COUNT_OF_FOLLOWINGS = "countOfFollowings";
    public static final String LDP_SERVER_PARAM_COUNT_OF_PUBLIC_POSTS = "countOfPublicPosts";
    public static final String LDP_SERVER_PARAM_ALL_POSTS_COUNT = "countOfAllPosts";
    public static final String LDP_SERVER_PARAM_USERS_TYPE = "usersType";
    public static final String LDP_SERVER_PARAM_SUBSCRIPTION = "subscription";

    /**
     * Sits in the server group but uses snake_case like the local preference keys, not the
     * camelCase of the server fields around it.
     */
    public static final String LDP_USER_CHECKED_PRESETS = "user_checked_presets";
    //</editor-fold>

    //<editor-fold desc="Rewarded video">
    public static final String LDP_REWARDED_SCREEN_TYPE = "rewardedVideoScreenType";
    /**
     * Two keys: one names the stored group of rewarded values, the next names the coin amount
     * field inside it.
     */
    public static final String LDP_REWARDED_COINS = "rewardedVideoValues";
    public static final String LDP_REWARDED_COINS_FIELD = "rewardedCoinsAmount";
    public static final String LDP_REWARDED_SAVE_CUSTOM_PRESET = "rewardedVideoForSaveCustomPreset";
    //</editor-fold>

    //<editor-fold desc="Fresh apps">
    public static final String LDP_FRESH_APPS_CONFIG = "fresh_apps_config";
    public static final String LDP_FRESH_APPS_ANDROID_APP_ID = "androidAppId";
    public static final String LDP_FRESH_APPS_FLAG_HAS_UPDATED_VERSION = "fresh_apps_flag_has_updated_version";
    /**
     * The matching name for the fresh apps list. Keep its version suffix in step with the
     * community config name above when either format changes.
     */
    public static final String LDP_FRESH_APPS_LOCAL_CONFIG_NAME = "android.sellebex24.other_apps_config_v1.txt";
    //</editor-fold>

    //<editor-fold desc="Batches data">
    public static final String LDP_BATCH_FEATURE_PRESETS = "PRESET";
    /**
     * The three feature names are uppercase strings and are compared as exact text, so a lowercase
     * value from a payload will not match.
     */
    public static final String LDP_BATCH_FEATURE_COINS = "COINS";
    public static final String LDP_BATCH_FEATURE_REMOVE_ADS = "REMOVE_BOTTOM_ADS_BANNER";

    /**
     * Used as a name for a preferences store, not as a key. The batch keys that follow are
     * separate strings, and the name does not prefix them.
     */
    public static final String LDP_BATCH_SHARED_PREFERENCES = "batch_shared_preferences";
    public static final String LDP_BATCH_KEY_MESSAGE = "batch_message";
    public static final String LDP_BATCH_REWARD_MESSAGE = "reward_message";
    public static final String LDP_BATCH_KEY_HAS_UNLOCK = "batch_has_unlock";
    public static final String LDP_BATCH_KEY_COINS = "batch_add_coins";
    public static final String LDP_BATCH_KEY_PRESETS = "batch_add_presets";
    public static final String LDP_BATCH_KEY_REMOVE_ADS = "batch_no_ads";
    //</editor-fold>

    //<editor-fold desc="Branch.io">

    /* Branch Links parameters */
    public static final String LDP_BRANCH_PARAM_PRESET_ID = "preset_id";

    /* Bonus coins */
    public static final String LDP_BRANCH_BONUS_COINS = "branch_bonus_coins";
    /**
     * The pending key is the bonus key plus "_pending", so one amount can be held apart from the
     * credited one until it is confirmed.
     */
    public static final String LDP_BRANCH_BONUS_PENDING_COINS = "branch_bonus_coins_pending";

    /* Custom presets parsing */
    public static final String LDP_BRANCH_CUSTOM_PRESET_DATA = "data";
    /**
     * The preset fields parsed from a link payload. "data" is the generic outer field; the rest
     * are snake_case, unlike the camelCase preset config keys below.
     */
    public static final String LDP_BRANCH_CUSTOM_PRESET_ID = "custom_preset_id";
    public static final String LDP_BRANCH_CUSTOM_PRESET_NAME = "custom_preset_name";
    public static final String LDP_BRANCH_CUSTOM_PRESET_AUTHOR = "author_name";
    public static final String LDP_BRANCH_CUSTOM_PRESET_FEED_POST_ID = "feed_post_id";
    //</editor-fold>

    public static final int LDP_RECORD_LABEL_DRUM_PADS_24 = -559038737;
    /**
     * Two distinct negative ints. Code that compares a stored label with these must use int
     * equality on exactly these values.
     */
    public static final int LDP_RECORD_LABEL_LOOP_PADS = -1091576147;

    //<editor-fold desc="Local Configs">
    public static final String LDP_PRESETS_CONFIG_RECORD = "presets_config_record";
    /**
     * The record and last-update keys form a pair: a stored config is only as fresh as its saved
     * timestamp, so writing one without the other leaves them out of step.
     */
    public static final String LDP_PRESETS_CONFIG_LAST_UPDATE = "presets_config_last_update";

    /**
     * A one-off marker key. Once set, the step it guards is meant to be skipped on later runs.
     */
    public static final String LDP_PRESETS_CONFIG_OLD_PRESETS_MARKED = "presets_config_old_presets_marked_not_new";
    public static final String LDP_FAVOURITE_PRESETS = "favourite_presets";

    /**
     * "id", "name", "description", "version" and "orderBy" here are the same strings as in the
     * lesson and local config groups. Lookups work with any of the constants, but each group has
     * to be updated on its own.
     */
    public static final String LDP_PRESETS_CONFIG_ID = "id";
    public static final String LDP_PRESETS_CONFIG_GROUP = "group";
    public static final String LDP_PRESETS_CONFIG_NAME = "name";
    public static final String LDP_PRESETS_CONFIG_RICH_PREVIEW = "richPreview";
    public static final String LDP_PRESETS_CONFIG_DESCRIPTION = "description";
    public static final String LDP_PRESETS_CONFIG_ORDER_BY = "orderBy";
    public static final String LDP_PRESETS_CONFIG_PRICE = "price";
    public static final String LDP_PRESETS_CONFIG_PAID_PRESET_ID = "paidPresetId";
    public static final String LDP_PRESETS_CONFIG_CREATED_BY = "createdBy";
    public static final String LDP_PRESETS_CONFIG_TEMPO = "tempo";
    public static final String LDP_PRESETS_CONFIG_VERSION = "version";
    public static final String LDP_PRESETS_CONFIG_PITCH = "pitchValue";
    /**
     * The only key in this group that starts with a capital letter. JSON lookups are
     * case-sensitive, so "syncInterval" would not match it.
     */
    public static final String LDP_PRESETS_CONFIG_SYNC_INTERVAL = "SyncInterval";
    public static final String LDP_PRESETS_CONFIG_PLAY_FULLY = "playFully";
    public static final String LDP_PRESETS_CONFIG_COVER_IMAGE = "coverImage";
    public static final String LDP_PRESETS_CONFIG_COLOR = "color";
    public static final String LDP_PRESETS_CONFIG_AUDIO_PREVIEW = "audioPreview";
    public static final String LDP_PRESETS_CONFIG_VIDEO_PREVIEW = "videoPreview";
    public static final String LDP_PRESETS_CONFIG_PATH = "path";
    public static final String LDP_PRESETS_CONFIG_FILENAME = "filename";
    public static final String LDP_PRESETS_CONFIG_TAGS = "tags";
    /**
     * The constant is named TOP, but the key it reads and writes is "popular".
     */
    public static final String LDP_PRESETS_CONFIG_TOP = "popular";
    public static final String LDP_PRESETS_CONFIG_LOOP = "loop";
    public static final String LDP_PRESETS_CONFIG_LENGTH = "length";
    public static final String LDP_PRESETS_CONFIG_IS_SPONSORED = "isSponsored";
    /**
     * Separate flags mark a whole preset and a single sample as custom. The base preset ID key
     * links a custom preset to the preset it came from.
     */
    public static final String LDP_PRESETS_CONFIG_IS_PRESET_CUSTOM = "isCustomPreset";
    public static final String LDP_PRESETS_CONFIG_BASE_PRESET_ID = "basePresetId";
    public static final String LDP_PRESETS_CONFIG_IS_SAMPLE_CUSTOM = "isCustomSample";
    public static final String LDP_PRESETS_CONFIG_EXTRAS = "extras";

    /**
     * Keys for per-pad data inside a preset config, as opposed to the preset-level fields above.
     */
    public static final String LDP_PRESETS_PADS_SWITCHES_ARRAY = "padSwitchesArray";
    public static final String LDP_PRESETS_PADS_INFO = "padsInfo";

    /**
     * Read from inside the "extras" object, not from the preset's top level.
     */
    public static final String LDP_PRESETS_CONFIG_EXTRAS_IS_TAIPEI_UNIVERSIADE = "isTaipeiUniversiade";

    /**
     * A preference key, unlike the config field names around it, going by its "prefs_" prefix.
     */
    public static final String LDP_SHOWN_SPONSORED_PRESETS = "prefs_shown_sponsored_presets";
    public static final String LDP_REQUESTED_SPONSORED_PRESET = "requested_sponsored_preset";

    public static final String LDP_PRESETS_RICH_PREVIEW_PROFILE_IMAGE = "profileImage";
    /**
     * The two extra buttons are numbered name and link pairs. A button needs both keys of its pair
     * to have a label and a target.
     */
    public static final String LDP_PRESETS_RICH_PREVIEW_BUTTON_1_NAME = "extraButton1Name";
    public static final String LDP_PRESETS_RICH_PREVIEW_BUTTON_1_LINK = "extraButton1Link";
    public static final String LDP_PRESETS_RICH_PREVIEW_BUTTON_2_NAME = "extraButton2Name";
    public static final String LDP_PRESETS_RICH_PREVIEW_BUTTON_2_LINK = "extraButton2Link";

    public static final String LDP_LESSONS_CONFIG_RECORD = "lessons_config_record";
    /**
     * Lesson keys share strings with the preset keys above, so code that reads both kinds of
     * record can point at either constant.
     */
    public static final String LDP_LESSON_CONFIG_ID = "id";
    public static final String LDP_LESSON_CONFIG_DESCRIPTION = "description";
    public static final String LDP_LESSON_CONFIG_STARS_FOR_NEXT_LEVEL = "starsForNextLevel";
    public static final String LDP_LESSON_CONFIG_SCENE = "scene";
    public static final String LDP_LESSON_CONFIG_WEIGHT = "weight";
    public static final String LDP_LESSON_CONFIG_PRESET_ID = "presetId";
    public static final String LDP_LESSON_CONFIG_VERSION = "version";
    public static final String LDP_LESSON_CONFIG_BPM = "bpm";
    public static final String LDP_LESSON_CONFIG_DIFFICULTY = "difficulty";
    public static final String LDP_LESSON_CONFIG_LEVEL = "level";
    public static final String LDP_LESSON_CONFIG_MIDI = "midi";
    /**
     * The constant says MP3, but the JSON field it reads is named "preview".
     */
    public static final String LDP_LESSON_CONFIG_MP3 = "preview";
    public static final String LDP_LESSON_CONFIG_NAME = "name";
    public static final String LDP_LESSON_CONFIG_ORDER_BY = "orderBy";
    //</editor-fold>

    //<editor-fold desc="Local Config Parameters">
    public static final String LDP_LOCAL_CONFIG_PARAM_ID = "id";
    public static final String LDP_LOCAL_CONFIG_PARAM_ORDER_BY = "orderBy";
    public static final String LDP_LOCAL_CONFIG_PARAM_NAME = "name";
    /**
     * Local configs use the short key "descr", while presets, lessons and the server use
     * "description". Swapping the constants reads a missing field.
     */
    public static final String LDP_LOCAL_CONFIG_PARAM_DESCRIPTION = "descr";
    /**
     * A local image name and a remote URL are separate keys, so an entry can give either one or
     * both.
     */
    public static final String LDP_LOCAL_CONFIG_PARAM_IMAGE_LOCAL = "imageNameLocal";
    public static final String LDP_LOCAL_CONFIG_PARAM_IMAGE_URL = "imageUrl";
    public static final String LDP_LOCAL_CONFIG_PARAM_LINK = "link";
    public static final String LDP_LOCAL_CONFIG_PARAM_PRICE = "price";
    //</editor-fold>

    //<editor-fold desc="Network Images Parameters">
    public static final String LDP_NETWORK_IMAGE_PARAM_ID = "id";
    public static final String LDP_NETWORK_IMAGE_PARAM_ORDER_BY = "orderBy";
    public static final String LDP_NETWORK_IMAGE_PARAM_POST_ID = "postId";
    public static final String LDP_NETWORK_IMAGE_PARAM_NAME = "name";
    public static final String LDP_NETWORK_IMAGE_PARAM_LINK = "link";
    public static final String LDP_NETWORK_IMAGE_PARAM_IMAGE_SMALL = "imageSmall";
    public static final String LDP_NETWORK_IMAGE_PARAM_IMAGE_LARGE = "imageLarge";
    /**
     * The ints in this file carry no unit in their type. Read as milliseconds, a 9000 interval
     * means a flip every nine seconds.
     */
    public static final int LDP_NETWORK_IMAGE_FLIPPER_FLIP_INTERVAL = 9000;
    //</editor-fold>

    //<editor-fold desc="Youtube Parameters">
    public static final String LDP_YOUTUBE_PARAM_ITEMS = "items";
    /**
     * Field names for walking a video-listing JSON response. The video ID sits under "resourceId"
     * inside "snippet", while counts sit under "statistics".
     */
    public static final String LDP_YOUTUBE_PARAM_VIDEO_ID = "videoId";
    public static final String LDP_YOUTUBE_PARAM_RESOURCE_ID = "resourceId";
    public static final String LDP_YOUTUBE_PARAM_TITLE = "title";
    public static final String LDP_YOUTUBE_PARAM_DESCRIPTION = "description";
    public static final String LDP_YOUTUBE_PARAM_SNIPPET = "snippet";
    public static final String LDP_YOUTUBE_PARAM_ID = "id";
    public static final String LDP_YOUTUBE_PARAM_VIEW_COUNT = "viewCount";
    public static final String LDP_YOUTUBE_PARAM_STATISTICS = "statistics";
    //</editor-fold>

    //<editor-fold desc="Settings parameters">
    public static final String LDP_IS_DRAG_PADS_TOAST_SHOWN = "drag_pads_toast_shown";
    /**
     * A tag string, not a preference key, unlike its two neighbours in this group.
     */
    public static final String LDP_SELECTION_STROKE_TAG = "selection_stroke_tag";
    public static final String LDP_SOFT_LOGOUT_FLAG = "soft_logout_flag";
    //</editor-fold>

    //<editor-fold desc="Temporary Files and Preferences">
    public static final String LDP_PARAM_PREVIEW_URL = "param_preview_url";
    /**
     * The URL and the position are stored under separate keys, so they are written and cleared
     * together to stay consistent.
     */
    public static final String LDP_PARAM_PREVIEW_POSITION = "param_preview_position";

    /**
     * The name ends in ".conv" rather than ".mp3", so code that picks a handler by file extension
     * will not treat it as MP3.
     */
    public static final String LDP_TEMP_MP3_FILE_NAME = "tempMp3.conv";

    /* Pad Editor Temp files */
    public static final String LDP_PAD_EDITOR_TEMP_PRESET_CONFIG_FOR_SAVE = "temp_preset_config_json";
    public static final String LDP_PAD_EDITOR_PRESET_CONFIG_SAVE_SATE = "temp_preset_config_json_save_state";
    public static final String LDP_PAD_EDITOR_PRESET_CONFIG_INFO_SAVE_SATE = "temp_preset_config_info_json_save_state";
    public static final String LDP_PAD_EDITOR_TEMP_PRESET_NAME_FOR_SAVE = "temp_preset_name";
    public static final String LDP_PAD_EDITOR_TEMP_PRESET_DIRECTORY_FOR_SAVE = "tempUnsavedPreset";
    /**
     * Two boolean-style keys: one records that an unsaved preset exists, the other asks for a save
     * to be forced.
     */
    public static final String LDP_PAD_EDITOR_HAS_TEMP_PRESET = "pad_editor_has_temp_preset";
    public static final String LDP_PAD_EDITOR_FORCE_SAVE_PRESET = "pad_editor_force_save_preset";

    /**
     * The old-format keys are read once for migration. The "transferred" key marks that the move
     * is done, so it is not repeated on the next launch.
     */
    public static final String LDP_OLD_USER_ID = "user_id";
    public static final String LDP_OLD_PREFERENCES_TRANSFERRED = "are_old_preferences_transferred";
    public static final String LDP_OLD_PREFS_USER_PRESETS = "user_presets";
    public static final String LDP_OLD_PREFS_USER_COINS = "user_coins";
    public static final String LDP_OLD_PREFS_USER_NOADS = "user_noads";

    /**
     * Separate from the local transfer flag above: one marks moving old data into new preferences,
     * this one marks sending it to the server.
     */
    public static final String LDP_OLD_OLD_ACCOUNT_DATA_TRANSFERRED_TO_SERVER = "is_old_account_data_transferred_to_server";

    public static final String LDP_IS_DEFAULT_PRESET_MOVED = "is_default_preset_transferred";

    /**
     * Five keys that together describe one pending purchase. The confirmed key marks it settled,
     * so all five are read and cleared as a set.
     */
    public static final String LDP_PENDING_INAPP_IS_ADS_REMOVED = "is_ads_removed_pending_inapp";
    public static final String LDP_PENDING_INAPP_USER_ID = "user_id_pending_inapp";
    public static final String LDP_PENDING_INAPP_PURCHASE_ID = "purchase_id_pending_inapp";
    public static final String LDP_PENDING_INAPP_COINS = "coins_pending_inapp";
    public static final String LDP_PENDING_INAPP_CONFIRMED = "confirmed_pending_inapp";

    /**
     * A fixed file name, so each new avatar upload overwrites the previous file of the same name.
     */
    public static final String LDP_AVATAR_TO_UPLOAD_FILE_NAME = "DP24_user_account_avatar_file_to_upload.jpg";

    public static final String LDP_VIDEO_FEED_CACHE = "video_feed_cache";
    public static final String LDP_VIDEO_FEED_LAST_UPDATE = "video_feed_last_update";
    public static final String LDP_VIDEO_FEED_PLAYLIST = "video_feed_playlist";
    /**
     * Two keys whose string equals their own constant name, unlike the lowercase snake_case keys
     * around them.
     */
    public static final String LDP_PREFS_WAS_FEED_INTRO_SHOWN = "LDP_PREFS_WAS_FEED_INTRO_SHOWN";
    /**
     * Names of separate preferences stores, not keys inside one store. Reading a key from the
     * wrong store returns that store's default.
     */
    public static final String LDP_SHARED_PREFERENCES_CREATE_FEED_POST = "drum_pads_24_shared_preferences_create_feed_post";
    public static final String LDP_SHARED_PREFERENCES_FIREBASE_LOGIN_WORKER_NAME = "drum_pads_24_firebase_login_worker_preferences";
    public static final String LDP_SHARED_PREFERENCES_USER_DATA_NAME = "drum_pads_24_shared_preferences";
    public static final String LDP_SHARED_PREFERENCES_LIGHTSHOW_ENABLED = "LDP_SHARED_PREFERENCES_LIGHTSHOW_ENABLED";
    public static final String LDP_LAST_OPENED_PRESET_ID = "last_preset_id";
    //</editor-fold>

    public static final String LDP_AFTER_PRESET_SAVED_SHOW_COUNTER = "after_preset_saved_show_counter";
    /**
     * Caps the counter stored under the key above at 3.
     */
    public static final int LDP_AFTER_PRESET_SAVED_SHOW_MAX_COUNT = 3;

    /**
     * Both markers are negative, so they can never equal a non-negative count or percentage held
     * in the same int.
     */
    public static final int LDP_DOWNLOAD_IS_IN_QUEUE = -1;
    public static final int LDP_DOWNLOAD_COMPLETED = -2;

    /**
     * Constants for custom presets feature
     */
    public static final String LDP_CUSTOM_PRESET_DATE_FORMAT = "yyyyMMdd_HHmmss";
    /**
     * The creator name given to presets made in the app. Text comparison with it is exact and
     * case-sensitive.
     */
    public static final String LDP_CUSTOM_CREATED_BY_SUPER_BEATMAKER = "Super Beatmaker";

    /**
     * Keys for a custom preset's ID, its deep link and its public flag.
     */
    public static final String LDP_CUSTOM_PRESET_ID = "customPresetId";
    public static final String LDP_CUSTOM_PRESET_DEEP_LINK = "deepLink";
    public static final String LDP_CUSTOM_PRESET_IS_PUBLIC = "isPublic";

    /**
     * 1.35 scales the base size up by 35%. A 200-pixel base, for example, gives a gradient of 270.
     */
    public static final float LDP_PREVIEW_HEADER_GRADIENT_SIZE_SCALE = 1.35F;

    /**
     * Read as milliseconds, 2000 means a progress bar appears only if the work is still running
     * after two seconds.
     */
    public static final long LDP_PROGRESS_BAR_APPEARANCE_DELAY_MS = 2000L;

    /**
     * An action code compared as an int. A new delayed action needs a value other than 1.
     */
    public static final int LDP_DELAYED_ACTION_CODE_BUTTON_CLICK = 1;

    // Animation constants
    public static int LDP_TOUCH_REPEAT_DELAY = 50;
    /**
     * Three separate 300 values, so one animation's timing can change without touching the others.
     */
    public static final int LDP_DEFAULT_ANIMATION_DURATION = 300;
    public static final int LDP_FADE_ANIMATION_DURATION = 300;
    public static final int LDP_COLLAPSIBLE_ANIMATION_DURATION = 300;

    // Side menu
    public static final int LDP_MENU_TITLE_MAIN_HEADER_WEIGHT = 4;
    public static final int LDP_MENU_TITLE_REGULAR_HEADER_WEIGHT = 5;
    public static final int LDP_MENU_TITLE_WITH_SHARE_HEADER_WEIGHT = 3;

    /**
     * A preference key for a user setting, not a server field.
     */
    public static final String LDP_SHOW_PUSH_NOTIFICATIONS = "setting_show_push_notifications";

    //<editor-fold desc="Gui items animations constants">
    // Wobble constants for special pad
    public static final float LDP_WOBBLE_ANIMATION_SCALE = 0.98F;
    /**
     * 0.98 shrinks the pad by 2%, and the turn is 1.5 degrees. Scale and rotation have separate
     * durations, 140 and 100.
     */
    public static final int LDP_WOBBLE_ANIMATION_SCALE_DURATION = 140;
    public static final float LDP_WOBBLE_ANIMATION_ANGLE_DEGREES = 1.5F;
    public static final int LDP_WOBBLE_ANIMATION_DURATION = 100;

    // Change pitch button animation
    public static final float LDP_DISABLED_BUTTON_TRANSPARENCY = 0.6F;
    public static final float LDP_CHANGE_PITCH_BUTTON_ANIMATION_SCALE = 0.8F;
    public static final int LDP_CHANGE_PITCH_BUTTON_ANIMATION_DURATION = 10;

    // Side menu animation
    public static final long LDP_ANIMATION_SIDE_MENU = 350L;
    /**
     * Declared `long`, unlike the int durations above, so they fit APIs that take long delays
     * without a cast.
     */
    public static final long LDP_ANIMATION_RECORD_BLINK = 1000L;
    public static final long LDP_ANIMATION_DRAG_AND_DROP_DURATION_LONG = 350L;
    public static final long LDP_ANIMATION_DRAG_AND_DROP_DURATION_SHORT = 250L;
    //</editor-fold>

    //<editor-fold desc="Sparkle animation">
    // Sparkle intervals
    public static final int LDP_SPARKLE_ANIMATION_INTERVAL = 50;
    /**
     * Not final, so a runtime assignment changes it for every reader. With the 50 interval above,
     * a 1000 duration gives 20 sparkle steps.
     */
    public static int LDP_SPARKLE_ANIMATION_DURATION = 1000;
    //</editor-fold>

    // Hamburger menu animation
    public static int LDP_HAMBURGER_ANIM_DURATION = 600;

    /**
     * 16 points in each of 4 patterns gives 64 points in all.
     */
    public static final int LDP_PATTERN_POINTS = 16;
    public static final int LDP_PATTERN_COUNT = 4;
    /**
     * The minimum stroke is a whole number of units, while the point stroke width further down is
     * a 0.05 fraction.
     */
    public static final int LDP_MIN_STROKE_WIDTH = 2;

    /**
     * Fractions rather than pixel sizes, so the resulting padding and radii scale with the size
     * they are multiplied by.
     */
    public static final float LDP_PATTERN_VIEW_POINT_PADDING = .015f;
    public static final float LDP_PATTERN_VIEW_POINT_ROUND_RADIUS = .085f;
    public static final float LDP_PATTERN_TAB_VIEW_ROUND_RADIUS = .01f;

    /**
     * From -12 to +12 inclusive gives 25 pitch values, with 0 meaning no shift.
     */
    public static final int LDP_PITCH_MIN = -12;
    public static final int LDP_PITCH_MAX = +12;

    /**
     * From 20 to 250 in steps of 1 gives 231 tempo values. The default of 120 below falls inside
     * this range.
     */
    public static final int LDP_TEMPO_MIN = 20;
    public static final int LDP_TEMPO_MAX = 250;
    public static final int LDP_TEMPO_STEP = 1;


    /**
     * A fraction, like the pattern view values above.
     */
    public static final float LDP_POINT_STROKE_WIDTH = .05f;
    /**
     * Not final, so it can be reassigned at runtime.
     */
    public static int LDP_NUM_SAMPLES = 24;
    /**
     * Computed once, when the class is initialised: 24 / 4 = 6. Reassigning the sample count later
     * does not update this value.
     */
    public static int LDP_NUM_SAMPLES_SOUND_PANEL = LDP_NUM_SAMPLES / 4;
    /**
     * A separate count, and not derived from the 24 above.
     */
    public static int LDP_NUM_SAMPLES_V1 = 12;
    /**
     * Equal to the pattern points above (16), but declared apart, so changing one leaves the other
     * at 16.
     */
    public static int LDP_NUM_POINTS_SEQUENCER = 16;
    /**
     * Plain static Strings used as bundle or parameter keys. Since they are not final, they are
     * not inlined into the classes that read them.
     */
    public static String LDP_BUNDLE_NAME_PROGRESS = "progress";
    public static String LDP_POINT_PARAMETER_KEY = "point_number";
    /**
     * At 1200 ms, auto-drag moves at most about 0.83 samples per second.
     */
    public static final long LDP_EDGE_DETECT_DELAY = 1200L; // ms between samples auto-drags
    public static final float LDP_EDGE_DETECT_THRESHOLD = 0.85f; // Screen % when samples auto-drags start
    /**
     * Not final, unlike most numeric values here, so anything reading it after a reassignment gets
     * the new rate.
     */
    public static int LDP_SAMPLE_RATE = 44100;
    public static int LDP_DEFAULT_BPM = 120;


    /**
     * At 44100 per second, 5669 ms comes to about 250,000 frames.
     */
    public static final int LDP_MAX_SAMPLE_LENGTH_MS = 5669;
    /**
     * A display string kept by hand, not computed from the value above. 5669 ms cut to one decimal
     * place gives 5.6.
     */
    public static final String LDP_MAX_SAMPLE_LENGTH_S_STRING = "5.6";

    /**
     * Colour names as exact lowercase strings. Matching is case-sensitive, so "Red" is not found.
     */
    public static final String LDP_PAD_COLOR_RED_STRING = "red";
    public static final String LDP_PAD_COLOR_ORANGE_STRING = "orange";
    public static final String LDP_PAD_COLOR_GREEN_STRING = "green";
    public static final String LDP_PAD_COLOR_BLUE_STRING = "blue";
    public static final String LDP_PAD_COLOR_PURPLE_STRING = "purple";

    /**
     * The number of pad scenes. The 24 samples above split over 2 scenes gives 12 per scene.
     */
    public static final int LDP_PADS_SCENE_COUNT = 2;
    /**
     * Palette used for pads colors
     **/
    public static final int[] LDP_MATERIAL_PALETTE_MAIN_COLORS = new int[]{
            0xfff44336, /* Red 500 */
            0xffe91e63, /* Pink 500 */
            0xff9c27b0, /* Purple 500 */
            0xff673ab7, /* Deep Purple 500 */
            0xff3f51b5, /* Indigo 500 */
            0xff2196f3, /* Blue 500 */
            0xff03a9f4, /* Light Blue 500 */
            0xff00bcd4, /* Cyan 500 */
            0xff009688, /* teal 500 */
            0xff4caf50, /* Green 500 */
            0xff8bc34a, /* Light Green 500 */
            0xffcddc39, /* Lime 500 */
            0xffffeb3b, /* Yellow 500 */
            0xffffc107, /* Amber 500 */
            0xffff9800, /* Orange 500 */
            0xffff5722, /* Deep Orange 500 */
    };

    /**
     * The five colour codes are the distinct values 1 to 5, but not in the order of the string
     * names above. Code that pairs a name with a code has to do so by name, not by position.
     */
    public static final int LDP_PAD_COLOR_RED = 5;
    public static final int LDP_PAD_COLOR_ORANGE = 3;
    public static final int LDP_PAD_COLOR_GREEN = 2;
    public static final int LDP_PAD_COLOR_BLUE = 1;
    public static final int LDP_PAD_COLOR_PURPLE = 4;

    /**
     * A String holding "1", not an int, so comparisons must use string equality.
     */
    public static final String LDP_DEFAULT_PRESET_ID = "1";
    /**
     * The same text as the project directory name near the top, minus its trailing slash.
     */
    public static final String LDP_DEFAULT_CUSTOM_PRESET_NAME = "current_project";
    /**
     * A suffix with no leading space, so code that appends it to a preset name adds its own
     * separator.
     */
    public static final String LDP_PRESET_NAME_POSTFIX_STRING = "Edition";
    public static final int LDP_PATTERN_EDITOR_FULLSCREEN_ANIMATION = 200;

    /**
     * The lowest allowed price, in the same units as the preset config "price" field.
     */
    public static final int LDP_MIN_PRESET_PRICE = 150;


    /**
     * Three separate refresh periods. Read as milliseconds: 50 gives 20 updates a second, 200
     * gives 5, and 1000 gives 1.
     */
    public static final int LDP_GUI_UPDATE_INTERVAL = 50;
    public static final int LDP_UI_UPDATE_LARGE_INTERVAL = 1000;
    public static final int LDP_WAVEFORM_UPDATE_INTERVAL = 200;

    /**
     * Special empty fragment.
     */
    public static final int LDP_NO_FRAGMENT = 0;

    //<editor-fold desc="N-Export free constants">
    // menu fragments
    public static final int LDP_FRAGMENT_MAIN_MENU = 1;

    /**
     * Screen IDs run without gaps from 1 to 24, with 0 reserved for no screen. A new screen should
     * take the next free value so that no two share an ID.
     */
    public static final int LDP_FRAGMENT_RECORDS = 2;
    public static final int LDP_FRAGMENT_ACCOUNT = 3;
    public static final int LDP_FRAGMENT_STORE = 4;
    public static final int LDP_FRAGMENT_SETTINGS = 5;
    public static final int LDP_FRAGMENT_OPEN_PRESET = 6;
    public static final int LDP_FRAGMENT_PREVIEW_PRESET = 7;
    public static final int LDP_FRAGMENT_VIDEO_FEED = 8;
    public static final int LDP_FRAGMENT_COMMUNITY = 9;
    public static final int LDP_FRAGMENT_FRESH_APPS = 10;
    public static final int LDP_FRAGMENT_PAD_EDITOR = 11;
    public static final int LDP_FRAGMENT_MY_PRESETS = 12;

    // feed, posts and artist profiles
    public static final int LDP_FRAGMENT_ARTIST_PROFILE = 13;
    /**
     * Continues the same numbering as the menu screens. The feed and profile screens take 13 to
     * 24.
     */
    public static final int LDP_FRAGMENT_ARTIST_VIDEO_FEED = 14;
    public static final int LDP_FRAGMENT_ARTIST_SOUNDCLOUND = 15;
    public static final int LDP_FRAGMENT_WEB_VIEW = 16;
    public static final int LDP_FRAGMENT_SHARE_CUSTOM_PRESET = 17;
    public static final int LDP_FRAGMENT_DOWNLOAD_CUSTOM_PRESET = 18;
    public static final int LDP_FRAGMENT_FEED = 19;
    public static final int LDP_FRAGMENT_CREATE_FEED_POST = 20;
    public static final int LDP_FRAGMENT_FEED_SINGLE_POST = 21;
    public static final int LDP_FRAGMENT_FOREIGN_USER_PROFILE = 22;
    public static final int LDP_FRAGMENT_FOLLOWERS_AND_FOLLOWINGS = 23;
    public static final int LDP_FRAGMENT_STORE_SPECIAL_OFFER = 24;
    //</editor-fold>

    //<editor-fold desc="Features featured video, presets and last version apps">
    public static final int LDP_FEATURED_VIDEO_COUNT = 10;
    /**
     * All three featured lists use the same count of 10, but each can be changed on its own.
     */
    public static final int LDP_FEATURED_PRESETS_COUNT = 10;
    public static final int LDP_FEATURED_FRESH_APPS_COUNT = 10;
    //</editor-fold>

    //<editor-fold desc="Dialogs IDs and fragments IDs for parameters">
    public final static int LDP_DIALOG_ENTER_PROMO_CODE = 1;
    /**
     * Dialog IDs are a separate numbering space. The values 1 and 2 also belong to screens, so a
     * dialog ID must never be compared with a screen ID.
     */
    public final static int LDP_DIALOG_SAVE_PROJECT = 2;
    //</editor-fold>

    //<editor-fold desc="Feedback dialog default parameters">
    public static final String LDP_FEEDBACK_IS_FIRST_TIME_COMPLETED = "feedback_is_first_time_completed";
    /**
     * Preference keys for the first feedback prompt. The launch, download and clip counters below
     * are checked against the minimums further down.
     */
    public static final String LDP_FEEDBACK_LAST_USER_ANSWER = "feedback_last_user_answer";
    public static final String LDP_FEEDBACK_BUG_NOT_PRESSED = "feedback_bug_not_pressed";

    public static final String LDP_FEEDBACK_FIRST_LAUNCH_TIME = "feedback_first_launch_time";
    /**
     * Counters stored under these keys are compared with the first-prompt minimums: 2 launches, 1
     * preset downloaded and 2 clips recorded.
     */
    public static final String LDP_FEEDBACK_N_LAUNCHES = "feedback_n_launches";
    public static final String LDP_FEEDBACK_N_PRESETS_DOWNLOADED = "feedback_n_presets_downloaded";
    public static final String LDP_FEEDBACK_N_CLIPS_RECORDED = "feedback_n_clips_recorded";

    /**
     * Index 1 and tag -1 are separate values, one a position and the other a marker.
     */
    public static final int LDP_FEEDBACK_RECORDS_LINE_INDEX = 1;
    public static final int LDP_FEEDBACK_RECORDS_TAG = -1;

    /**
     * An int duration, unlike the long animation values above.
     */
    public static final int LDP_FEEDBACK_FADE_ANIMATION_LENGTH = 400;

    /**
     * Each counter has to reach its minimum. For example, 2 launches and 1 download with only 1
     * clip recorded still falls short of the clip minimum of 2.
     */
    public static final int LDP_FEEDBACK_MIN_N_LAUNCHES = 2;
    public static final int LDP_FEEDBACK_MIN_N_PRESETS_DOWNLOADED = 1;
    public static final int LDP_FEEDBACK_MIN_N_CLIPS_RECORDED = 2;

    /**
     * The same counter keys again with a "_new_version" suffix, so counts start again for a new
     * version. The last-version key holds the string they are compared against.
     */
    public static final String LDP_FEEDBACK_IS_NEW_VERSION = "feedback_is_new_version";
    public static final String LDP_FEEDBACK_FIRST_LAUNCH_TIME_NEW_VERSION = "feedback_first_launch_time_new_version";
    public static final String LDP_FEEDBACK_N_LAUNCHES_NEW_VERSION = "feedback_n_launches_new_version";
    public static final String LDP_FEEDBACK_N_PRESETS_DOWNLOADED_NEW_VERSION = "feedback_n_presets_downloaded_new_version";
    public static final String LDP_FEEDBACK_N_CLIPS_RECORDED_NEW_VERSION = "feedback_n_clips_recorded_new_version";
    public static final String LDP_FEEDBACK_LAST_VERSION_STRING = "feedback_last_version_string";

    /**
     * Only the clip minimum differs from the first-prompt set: 1 instead of 2.
     */
    public static final int LDP_FEEDBACK_MIN_N_LAUNCHES_NEW_VERSION = 2;
    public static final int LDP_FEEDBACK_MIN_N_PRESETS_DOWNLOADED_NEW_VERSION = 1;
    public static final int LDP_FEEDBACK_MIN_N_CLIPS_RECORDED_NEW_VERSION = 1;

    /**
     * Both waits are 1 day, one counted from the first launch and one from the first launch of the
     * new version.
     */
    public static final int LDP_FEEDBACK_MIN_DAYS_FROM_FIRST_LAUNCH = 1;
    public static final int LDP_FEEDBACK_MIN_DAYS_FROM_FIRST_LAUNCH_NEW_VERSION = 1;
    //</editor-fold>

    //<editor-fold desc="Sidechain constants">
    public static final String LDP_PRESETS_SIDECHAIN_TRIGGER = "sidechainTrigger";
    /**
     * Keys for the sidechain settings in a preset config. The defaults below give the value to use
     * when a key is absent.
     */
    public static final String LDP_PRESETS_SIDECHAIN_ATTACK = "sidechainAttack";
    public static final String LDP_PRESETS_SIDECHAIN_RELEASE = "sidechainRelease";
    public static final String LDP_PRESETS_SIDECHAIN_LEVEL = "sidechainLevel";

    /**
     * Defaults of 10 for level, 200 for release and 100 for attack. Units follow whatever the
     * sidechain code expects for each value.
     */
    public static final int LDP_SIDECHAIN_LEVEL_DEFAULT_VALUE = 10;
    public static final int LDP_SIDECHAIN_RELEASE_DEFAULT_VALUE = 200;
    public static final int LDP_SIDECHAIN_ATTACK_DEFAULT_VALUE = 100;
    //</editor-fold>

    /**
     * Constants for errors codes from DP24 server
     */
    public static final String LDP_ERROR_CODE_NO_USER_ID = "2";
    /**
     * Each code is a different power of two (2, 4, 8 up to 512, then 65536), but they are held as
     * Strings. A received code is matched by exact string equality, so "16" matches and 16 does
     * not.
     */
    public static final String LDP_ERROR_CODE_INVALID_HASH = "4";
    public static final String LDP_ERROR_CODE_NO_USER_DATA = "8";
    public static final String LDP_ERROR_CODE_NOT_ENOUGH_COINS = "16";
    public static final String LDP_ERROR_CODE_NOT_ALLOWED_ACTION = "32"; // User tries to do not allowed action: buy free preset, search someone who isn't in DB, etc.
    public static final String LDP_ERROR_CODE_PRESET_ALREADY_PURCHASED = "64"; // User tries to buy already purchased preset
    /**
     * The three promo-code errors are separate codes, so a missing code, a code already used by
     * this user and a fully used code can each be told apart.
     */
    public static final String LDP_ERROR_CODE_PROMO_CODE_DOESNT_EXIST = "128";
    public static final String LDP_ERROR_CODE_PROMO_CODE_WAS_USED_BY_USER = "256";
    public static final String LDP_ERROR_CODE_PROMO_CODE_IS_FULLY_USED = "512";
    public static final String LDP_ERROR_CODE_USER_ACCOUNT_WRONG_PRESET_ID = "65536";

    /**
     * An int version number, separate from the "appVersion" server key defined near the top.
     */
    public static final int LDP_DP24_SERVER_APP_VERSION = 2;
}
