/*
 * Static wrapper over one private SharedPreferences file that holds the user's profile and
 * purchase fields. Writes go through an editor: startDataUpdate opens it, the two update methods
 * put values into it, and nothing is stored until the caller commits or applies it. Reads go
 * through three helpers that return "", 0 or false when init has not run or a key is absent, so an
 * uninitialized store looks the same as an empty one. Signed-in state is derived only from whether
 * a non-empty id is stored.
 */
package sellebex24.calrozo.com.localuserdata;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's profile and financial data, kept in one SharedPreferences file. init(Context) must
 * run first (the application does it); until then every getter returns its empty default.
 */
public class LocalUserData {

    /**
     * Reads look values up by this name and the key strings below, so renaming any of them leaves
     * earlier stored values unreachable.
     */
    private static final String PREFERENCES_FILE_NAME = "local_user_data";

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_AVATAR_URL = "avatar_url";
    private static final String KEY_LINK = "link";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_ALL_POSTS_COUNT = "all_posts_count";
    private static final String KEY_PUBLIC_POSTS_COUNT = "public_posts_count";
    private static final String KEY_COUNT_OF_FOLLOWINGS = "count_of_followings";
    private static final String KEY_COUNT_OF_FOLLOWERS = "count_of_followers";
    private static final String KEY_COINS = "coins";
    private static final String KEY_NO_ADS_PURCHASED = "no_ads_purchased";
    private static final String KEY_PURCHASED_PRESETS = "purchased_presets";
    private static final String KEY_OLD_ACCOUNT_TRANSFERRED = "old_account_transferred_to_server";

    /**
     * Null until init runs; the read helpers test it, while startDataUpdate relies on init having
     * run.
     */
    private static SharedPreferences sPreferences = null;

    public static void init(Context context) {
        // The application context is stored, so the static field keeps no passed Activity alive.
        sPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The returned editor collects the changes of the update* calls; the caller applies it.
     */
    public static SharedPreferences.Editor startDataUpdate() {
        // sPreferences is used here without a null check, so init must come first.
        return sPreferences.edit();
    }

    public static void updateUserProfileData(SharedPreferences.Editor editor, String id, String name,
                                             String description, String avatarUrl, String link,
                                             String email, int allPostsCount, int publicPostsCount,
                                             int countOfFollowings, int countOfFollowers) {
        // All profile fields are overwritten together. Putting a null string removes the key in
        // SharedPreferences, and the getter then reads it back as "".
        editor.putString(KEY_ID, id);
        editor.putString(KEY_NAME, name);
        editor.putString(KEY_DESCRIPTION, description);
        editor.putString(KEY_AVATAR_URL, avatarUrl);
        editor.putString(KEY_LINK, link);
        editor.putString(KEY_EMAIL, email);
        editor.putInt(KEY_ALL_POSTS_COUNT, allPostsCount);
        editor.putInt(KEY_PUBLIC_POSTS_COUNT, publicPostsCount);
        editor.putInt(KEY_COUNT_OF_FOLLOWINGS, countOfFollowings);
        editor.putInt(KEY_COUNT_OF_FOLLOWERS, countOfFollowers);
    }

    /**
     * purchasedPresets holds the paid preset ids separated by ";".
     */
    public static void updateUserFinancialData(SharedPreferences.Editor editor, int coins, boolean isNoAdsPurchased,
                                               String purchasedPresets, boolean isOldAccountTransferredToServer) {
        editor.putInt(KEY_COINS, coins);
        editor.putBoolean(KEY_NO_ADS_PURCHASED, isNoAdsPurchased);
        // A null list is stored as "", so getPurchasedPresets returns "" in both cases.
        editor.putString(KEY_PURCHASED_PRESETS, purchasedPresets != null ? purchasedPresets : "");
        editor.putBoolean(KEY_OLD_ACCOUNT_TRANSFERRED, isOldAccountTransferredToServer);
    }

    /**
     * True once a user id has been stored, i.e. a user has signed in on this device.
     */
    public static boolean isInitialized() {
        // An empty id counts as not signed in, whether init has not run or no profile has been
        // stored.
        return !getId().equals("");
    }

    private static String getString(String key) {
        // Before init this returns the same default as an absent key.
        return sPreferences == null ? "" : sPreferences.getString(key, "");
    }

    private static int getInt(String key) {
        return sPreferences == null ? 0 : sPreferences.getInt(key, 0);
    }

    private static boolean getBoolean(String key) {
        // Short-circuits to false when init has not run.
        return sPreferences != null && sPreferences.getBoolean(key, false);
    }

    public static String getId() {
        return getString(KEY_ID);
    }

    public static String getName() {
        return getString(KEY_NAME);
    }

    public static String getDescription() {
        return getString(KEY_DESCRIPTION);
    }

    public static String getAvatarUrl() {
        return getString(KEY_AVATAR_URL);
    }

    public static String getLink() {
        return getString(KEY_LINK);
    }

    public static String getEmail() {
        return getString(KEY_EMAIL);
    }

    public static int getAllPostsCount() {
        return getInt(KEY_ALL_POSTS_COUNT);
    }

    public static int getPublicPostsCount() {
        return getInt(KEY_PUBLIC_POSTS_COUNT);
    }

    public static int getCountOfFollowings() {
        return getInt(KEY_COUNT_OF_FOLLOWINGS);
    }

    public static int getCountOfFollowers() {
        return getInt(KEY_COUNT_OF_FOLLOWERS);
    }

    public static int getCoins() {
        return getInt(KEY_COINS);
    }

    public static boolean isNoAdsPurchased() {
        return getBoolean(KEY_NO_ADS_PURCHASED);
    }

    /**
     * Returns the ";"-separated ids as stored; splitting them is up to the caller.
     */
    public static String getPurchasedPresets() {
        return getString(KEY_PURCHASED_PRESETS);
    }

    public static boolean isOldAccountTransferredToServer() {
        return getBoolean(KEY_OLD_ACCOUNT_TRANSFERRED);
    }
}
