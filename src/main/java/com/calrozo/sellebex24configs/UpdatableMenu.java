/*
 * Contract for a menu screen that the app keeps as its current one and drives from outside.
 * Lifecycle calls are forwarded to it, and onEventTriggered delivers a numbered event with any
 * extra values and lets the menu hand back a result object. The constants are the event ids passed
 * in.
 */
package com.calrozo.sellebex24configs;

public interface UpdatableMenu {
    /**
     * The params carry event-specific data whose shape depends on the event id.
     */
    public Object onEventTriggered(int eventId, Object... params);
    public void onDestroy();
    public void onPause();
    public void onResume();
    public boolean onBackPressed(int keyCode);

    /**
     * Account and sign-in events use 0 to 21, with no constant at 12.
     */
    public static final int EVENT_FIREBASE_ON_NEW_USER_REGISTERED = 0;
    public static final int EVENT_FIREBASE_ON_NEW_USER_FAILED_TO_REGISTER = 1;
    public static final int EVENT_FIREBASE_ON_USER_SIGNED_IN_EMAIL_NOT_VERIFIED = 2;
    public static final int EVENT_FIREBASE_ON_USER_SIGNED_IN_EMAIL_VERIFIED = 3;
    public static final int EVENT_FIREBASE_ON_USER_FAILED_TO_SIGN_IN_WITH_EMAIL = 4;
    public static final int EVENT_FIREBASE_ON_USER_SIGNED_IN_WITH_FACEBOOK = 5;
    public static final int EVENT_FIREBASE_ON_USER_SIGNED_IN_WITH_GOOGLE = 6;
    public static final int EVENT_FIREBASE_ON_USER_FAILED_TO_SIGN_IN_WITH_CREDENTAILS = 7;
    public static final int EVENT_FIREBASE_ON_USER_RELOADED = 8;
    public static final int EVENT_FIREBASE_RESTORE_PASSWORD_EMAIL_SENT = 9;
    public static final int EVENT_FIREBASE_RESTORE_PASSWORD_EMAIL_SEND_FAILED = 10;
    public static final int EVENT_FIREBASE_UPDATE_PROGRESS_BAR_STATE = 11;
    public static final int EVENT_FIREBASE_WAITING_FOR_SERVER_WORKER = 13;
    public static final int EVENT_FIREBASE_UPDATE_PROFILE_FAILED = 14;
    public static final int EVENT_FIREBASE_PROFILE_UPDATED = 15;
    public static final int EVENT_FIREBASE_CHANGE_PASSWORD_FAILED = 16;
    public static final int EVENT_FIREBASE_PASSWORD_CHANGED = 17;
    public static final int EVENT_FIREBASE_FETCH_PROVIDERS_FOR_EMAIL_FAILED = 18;
    public static final int EVENT_FIREBASE_FETCH_PROVIDERS_FOR_EMAIL_CONFLICT = 19;
    public static final int EVENT_LIFECYCLE_GOING_TO_BE_REPLACED_WITH_OTHER_MENU = 20;
    public static final int EVENT_FEED_POSTS_UPDATED = 21;

    /**
     * These ids restart at 1 and overlap the account events. For example, EVENT_ON_SERVER_RESPONSE
     * and EVENT_FIREBASE_ON_NEW_USER_FAILED_TO_REGISTER are both 1, so a handler must know which
     * source is calling before it reads an id.
     */
    public static final int EVENT_ON_SERVER_RESPONSE = 1;
    public static final int EVENT_ON_SERVER_ERROR = 2;
    public static final int EVENT_ON_SERVER_TASK_STARTED = 3;
    public static final int EVENT_ON_USER_LOGIN_SUCCESS = 4;

    public static final int EVENT_ON_PRESETS_LIST_WORKER_TASK_COMPLETED = 5;
    public static final int EVENT_ON_PRESETS_LIST_WORKER_TASK_SUCCESS = 6;

    /**
     * Preset, lesson and loading completions take 7 to 9, which are also account event values.
     */
    public static final int EVENT_ON_PRESET_DOWNLOAD_COMPLETED = 7;
    public static final int EVENT_ON_LESSON_DOWNLOAD_COMPLETED = 8;
    public static final int EVENT_ON_PRESET_LOADING_COMPLETED = 9;
}
