// Shared secrets and keys of the stub server; the app's Settings (and tests) must use these same values.
package com.calrozo.stubserver;

public final class StubTokens {

    /** Settings.LDP_SECRET_SERVER_TOKEN: signs the user API (and the profile calls). */
    public static final String SECRET_SERVER_TOKEN = "stub-secret-server-token";
    /** Settings.LDP_FEED_SERVER_TOKEN: signs the feed and feed-stats calls. */
    public static final String FEED_SERVER_TOKEN = "stub-feed-server-token";
    /** CustomPresetsServerWorker.SECRET_SERVER_TOKEN, hard-coded in the app: signs the custom-preset calls. */
    public static final String CUSTOM_PRESETS_TOKEN = "YOUR_SERVER_TOKEN";
    /** Settings.LDP_YOUTUBE_API_KEY: the "key" of the YouTube Data API calls. */
    public static final String YOUTUBE_API_KEY = "stub-youtube-api-key";
    /** Settings.LDP_YOUTUBE_PLAYLIST_ID: the video feed's playlist (data/youtube.json). */
    public static final String YOUTUBE_PLAYLIST_ID = "PLstubPlaylist";
    /** Settings.LDP_SOUNDCLOUD_APP_ID_POSTFIX = "?client_id=" + this. */
    public static final String SOUNDCLOUD_CLIENT_ID = "stub-soundcloud-client-id";
    /** The app's string resource branch_sdk_live_key, sent as branch_key to the link lookup. */
    public static final String BRANCH_KEY = "key_live_stub";
    /** Deep links handed out by savePreset start with this (the app's import accepts this host). */
    public static final String DEEP_LINK_PREFIX = "https://presetlinks.example/p/";

    private StubTokens() {
    }
}
