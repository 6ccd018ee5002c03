/*
 * Builds, once per process, the shared objects the activities fetch through the getters, after
 * pointing all server addresses in Settings at a single base. The base comes from the system
 * property sellebex24.server if set, otherwise from a string resource. syncActivePurchase ties the
 * products repository, the login worker and the subscriptions repository together. It marks a sync
 * as started, sends the signed-in user's data request, and fails the sync at once when that
 * request could not be sent.
 */
package com.calrozo.sellebex24base.mainActivity;

import android.app.Application;
import android.content.Context;
import android.webkit.CookieSyncManager;

import com.calrozo.CustomSearchEngine.CustomSearchWorker;
import com.calrozo.CustomSearchEngine.SearchThreadWorker;
import com.calrozo.myutillibrary.valuesChache.ValuesCache;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.feed.FeedWorkersPool;
import com.calrozo.sellebex24base.tutorial.TutorialWorker;
import com.calrozo.sellebex24base.workers.FirebaseLoginWorker;
import com.calrozo.sellebex24base.workers.rhythmsLinkManager.RhythmsLinkManager;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.subscriptions.products.Product;
import com.calrozo.subscriptions.products.ProductsRepository;
import com.calrozo.subscriptions.subscriptions.SubscriptionsRepository;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

/**
 * The application: holds the workers that outlive one main activity (login, feeds, tutorial, search,
 * duration caches, products and subscriptions).
 */
public class MainApplication extends Application {

    private FirebaseLoginWorker mFirebaseLoginWorker;
    private FeedWorkersPool mFeedWorkersPool;
    private TutorialWorker mTutorialWorker;
    private CustomSearchWorker mCustomSearchWorker;
    private CustomSearchWorker mCustomSearchWorkerCustomPresets;
    private ValuesCache<String, String, Runnable> mAudioDurationsCache;
    private ValuesCache<String, String, Runnable> mYoutubeDurationsCache;
    private ProductsRepository mProductsRepository;
    private SubscriptionsRepository mSubscriptionsRepository;
    private RhythmsLinkManager mRhythmsLinkManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // WebViewFragment syncs cookies through the CookieSyncManager, which must exist first
        CookieSyncManager.createInstance(this);
        // Settings are filled before LocalUserData and any worker are created, so everything built
        // below finds the addresses and tokens already set.
        applyServerSettings(System.getProperty("sellebex24.server", getString(R.string.server_base_url)));

        LocalUserData.init(this);

        mFirebaseLoginWorker = new FirebaseLoginWorker();
        mFeedWorkersPool = new FeedWorkersPool();
        mTutorialWorker = new TutorialWorker(getApplicationContext());
        mCustomSearchWorker = new CustomSearchWorker(new SearchThreadWorker());
        // Each search worker gets its own SearchThreadWorker, so the two searches do not share
        // one.
        mCustomSearchWorkerCustomPresets = new CustomSearchWorker(new SearchThreadWorker());
        mAudioDurationsCache = new ValuesCache<>();
        // Audio and YouTube durations are kept in separate caches, so the same key in both never
        // collides.
        mYoutubeDurationsCache = new ValuesCache<>();
        mProductsRepository = new ProductsRepository(this);
        mSubscriptionsRepository = new SubscriptionsRepository(this);
        mRhythmsLinkManager = new RhythmsLinkManager(this);
    }

    /**
     * Points every server address of Settings at one base URL (the setting server_base_url, or the system
     * property sellebex24.server), and sets the tokens and keys that go with that server.
     */
    public void applyServerSettings(String base) {
        // Paths are appended to base exactly as written, so base must not end with a slash or
        // every address gets a double slash.
        Settings.LDP_USER_API_SERVER_WORKER_URL = base + "/userApi/";
        Settings.LDP_FEED_GET_POSTS_SERVER_URL = base + "/feed/";
        Settings.LDP_FEED_POSTS_STATS_SERVER_URL = base + "/feedStats/";
        Settings.LDP_PRESET_DATA_URL = base + "/customPresets";
        Settings.LDP_PRESET_UPLOAD_FILES = base + "/customPresets/upload";
        Settings.LDP_PRESETS_CONFIG_FILE_URL = base + "/config/presets_config.json";
        Settings.LDP_LESSONS_CONFIG_FILE_URL = base + "/config/lessons_config.json";
        Settings.LDP_ARTISTS_PROFILE_URL = base + "/config/artists_config.json";
        Settings.LDP_IMAGE_FLIPPER_CONFIG_FILE_URL = base + "/config/banners_config.json";
        Settings.LDP_BRANCH_SHARE_PRESET_DESKTOP_URL = base + "/share/";
        Settings.LDP_YOUTUBE_API_URL = base + "/youtube/v3/";
        Settings.LDP_YOUTUBE_IMAGES_URL = base + "/ytimg/";
        Settings.LDP_BRANCH_API_URL = base + "/branch/";
        RhythmsLinkManager.POPUP_CONFIG_PATH = base + "/config/launch_popup_config.json";
        // Tokens and keys come from string resources, not from base, so changing the server here
        // does not change them.
        Settings.LDP_SECRET_SERVER_TOKEN = getString(R.string.server_secret_token);
        Settings.LDP_FEED_SERVER_TOKEN = getString(R.string.server_feed_token);
        Settings.LDP_YOUTUBE_API_KEY = getString(R.string.server_youtube_api_key);
        Settings.LDP_YOUTUBE_PLAYLIST_ID = getString(R.string.server_youtube_playlist_id);
        // The client id is stored as a ready-made query-string suffix, meant to be appended to a
        // request address.
        Settings.LDP_SOUNDCLOUD_APP_ID_POSTFIX = "?client_id=" + getString(R.string.server_soundcloud_client_id);
    }

    public FirebaseLoginWorker getFirebaseLoginWorker() {
        return mFirebaseLoginWorker;
    }

    public FeedWorkersPool getFeedWorkersPool() {
        return mFeedWorkersPool;
    }

    public TutorialWorker getTutorialWorker() {
        return mTutorialWorker;
    }

    public CustomSearchWorker getCustomSearchWorker() {
        return mCustomSearchWorker;
    }

    /**
     * A second search worker that indexes the user's own presets.
     */
    public CustomSearchWorker getCustomSearchWorkerCustomPresets() {
        return mCustomSearchWorkerCustomPresets;
    }

    public ValuesCache<String, String, Runnable> getAudioDurationsCache() {
        return mAudioDurationsCache;
    }

    public ValuesCache<String, String, Runnable> getYoutubeDurationsCache() {
        return mYoutubeDurationsCache;
    }

    public ProductsRepository getProductsRepository() {
        return mProductsRepository;
    }

    public RhythmsLinkManager getRhythmsLinkManager() {
        return mRhythmsLinkManager;
    }

    public SubscriptionsRepository getSubscriptionsRepository() {
        return mSubscriptionsRepository;
    }

    /**
     * The subscription purchase owned on this device, null when there is none; sent with user data requests.
     */
    public Product getOwnedSubscriptionPurchase() {
        return mProductsRepository.getOwnedSubscriptionPurchase();
    }

    /**
     * Sends the subscription purchase owned on this device to the server with a user data request for the
     * signed-in user; the answer ends the sync in the subscriptions repository. Nothing to do without an
     * owned purchase or a signed-in user.
     */
    public void syncActivePurchase() {
        // The preferences file and key names must match those used where the soft-logout flag is
        // written; a missing flag reads as false.
        boolean isSoftLogout = getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE)
                .getBoolean("soft_logout_flag", false);
        // A sync is skipped without a purchase, without a signed-in user, after a soft logout, or
        // while another sync is still running, so two syncs never overlap.
        if (getOwnedSubscriptionPurchase() == null || !LocalUserData.isInitialized() || isSoftLogout
                || mSubscriptionsRepository.isTaskRunning()) {
            return;
        }
        // The repository is marked as syncing before the request is sent, so the answer cannot
        // arrive before the sync has started.
        mSubscriptionsRepository.onSyncStarted();
        mFirebaseLoginWorker.sendGetUserDataRequest(true, null);
        // A request cancelled because the server worker is busy gets no answer, so the sync
        // started above is ended here as failed.
        if (mFirebaseLoginWorker.isLastRequestCancelledServerWorkerBusy()) {
            mSubscriptionsRepository.onSyncFailed("server worker is busy");
        }
    }
}
