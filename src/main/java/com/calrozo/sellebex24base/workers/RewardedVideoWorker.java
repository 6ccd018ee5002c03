/*
 * Loads and shows two rewarded video ads through the Google Mobile Ads API, with Vungle and Unity
 * mediation extras: one ad earns coins and one unlocks saving a custom preset. Both ad objects
 * report to this single listener. For that reason showAd writes the chosen screen type to the
 * rewardedVideoValues preferences before showing, and the reward and close callbacks read it back
 * to know which ad finished. A coin reward adds to a stored running total and asks the main
 * activity to sync it; a preset reward sets a stored flag. The host activity forwards resume,
 * pause and destroy to the ads.
 */
package com.calrozo.sellebex24base.workers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.ads.mediation.unity.UnityAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.calrozo.sellebex24base.eventListeners.OnAnyEventListener;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.util.AdmobUtils;
import com.calrozo.sellebex24configs.AppStructure;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.vungle.mediation.VungleAdapter;
import com.vungle.mediation.VungleExtrasBuilder;

import java.util.Random;

public class RewardedVideoWorker implements RewardedVideoAdListener {

    /**
     * Each coin reward adds MIN_REWARD plus random.nextInt(MAX_ADDED_REWARD), which gives 5 to 9
     * coins.
     */
    private static final int MIN_REWARD = 5;
    private static final int MAX_ADDED_REWARD = 5;

    /**
     * Screen types select the ad and are stored in preferences; 0, the stored default, matches
     * neither of them.
     */
    public static final int SCREEN_TYPE_COINS = 1;
    public static final int SCREEN_TYPE_SAVE_CUSTOM_PRESET = 2;

    private AppStructure mApp = null;

    private RewardedVideoAd mAdEarnCoins = null;
    private RewardedVideoAd mAdSavePreset = null;

    /**
     * Serializes request building and loadAd with the tracking in the loaded callback.
     */
    private final Object mLock = new Object();

    private Context mApplicationContext = null;
    private Random random = new Random();

    private OnAnyEventListener mOnCloseListener = null;
    private OnAnyEventListener mOnRewardedListener = null;

    /**
     * When the earn-coins unit id is absent the constructor returns at once and leaves both ads
     * and the contexts null, so later loads do nothing and showAd returns false.
     */
    public RewardedVideoWorker(AppStructure app) {

        if(Settings.LDP_ADMOB_REWARDED_VIDEO_AD_UNIT_ID_EARN_COINS == null)
        {
            return;
        }

        mApp = app;

        // Each ad gets this worker as its listener, which is why the callbacks rely on the stored
        // screen type.
        mAdSavePreset = MobileAds.getRewardedVideoAdInstance(mApp.getContext());
        mAdSavePreset.setRewardedVideoAdListener(this);

        mAdEarnCoins = MobileAds.getRewardedVideoAdInstance(mApp.getContext());
        mAdEarnCoins.setRewardedVideoAdListener(this);
        mApplicationContext = mApp.getActivity().getApplicationContext();
        //loading
        loadRewardedVideoAd(SCREEN_TYPE_COINS);
        loadRewardedVideoAd(SCREEN_TYPE_SAVE_CUSTOM_PRESET);
    }


    private void loadRewardedVideoAd(int screenType){

        if(Settings.NO_ADS){
            return;
        }

        // Also covers the time after onDestroy, which nulls both ads.
        if(mAdEarnCoins == null
            || mAdSavePreset == null) {
            return;
        }

        // A missing unit id for the requested type skips only that load; the other type is
        // unaffected.
        if( (Settings.LDP_ADMOB_REWARDED_VIDEO_AD_UNIT_ID_EARN_COINS == null
                && screenType == SCREEN_TYPE_COINS)
            || (
                Settings.LDP_ADMOB_REWARDED_VIDEO_AD_UNIT_ID_SAVE_PRESET == null
                && screenType == SCREEN_TYPE_SAVE_CUSTOM_PRESET)
        ) {
            return;
        }


        synchronized (mLock) {
            Bundle testModeBundle = new Bundle();
            testModeBundle.putBoolean("_noRefresh", true);

            // The Vungle extras turn sound on and set no user id; Unity gets an empty extras
            // bundle.
            Bundle vungleExtras = new VungleExtrasBuilder()
                    .setUserId(null)
                    .setSoundEnabled(true)
                    .build();

            Bundle unityExtras = new Bundle();

            AdRequest.Builder adRequestBuilder =
                    new AdRequest.Builder()
                            .addNetworkExtrasBundle(VungleAdapter.class, vungleExtras)
                            .addNetworkExtrasBundle(UnityAdapter.class, unityExtras);

            AdmobUtils.configureTestDevices(adRequestBuilder);

            final AdRequest request = adRequestBuilder.build();

            final Context context = mApplicationContext;
            if(request.isTestDevice(context)){
                if(context instanceof Activity){
                    MiscUtils.log("Showing test rewarded video ad", true);
                }
            }

            // An unknown type, such as the default 0 that reloadRewardedVideoAd reads before any
            // ad was shown, builds a request but loads nothing.
            if(screenType == SCREEN_TYPE_COINS) {
                RewardedVideoAd ad = mAdEarnCoins;
                String adUnitId = Settings.LDP_ADMOB_REWARDED_VIDEO_AD_UNIT_ID_EARN_COINS;
                ad.loadAd(adUnitId, request);
            }else if(screenType == SCREEN_TYPE_SAVE_CUSTOM_PRESET){
                RewardedVideoAd ad = mAdSavePreset;
                String adUnitId = Settings.LDP_ADMOB_REWARDED_VIDEO_AD_UNIT_ID_SAVE_PRESET;
                ad.loadAd(adUnitId, request);
            }

        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {

        synchronized (mLock) {
            GoogleAnalyticsUtil.trackRewardedVideoLoaded(mApplicationContext);
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
        GoogleAnalyticsUtil.trackRewardedVideoOpened(mApplicationContext);
    }

    @Override
    public void onRewardedVideoStarted() {
        GoogleAnalyticsUtil.trackRewardedVideoStartedPlaying(mApplicationContext);
    }

    /**
     * After the close listener runs, the ad type last shown is requested again so that it is ready
     * next time.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        GoogleAnalyticsUtil.trackRewardedVideoClosed(mApplicationContext);

        if(mOnCloseListener != null){
            mOnCloseListener.onEvent();
        }

        reloadRewardedVideoAd();
    }

    private void reloadRewardedVideoAd(){

        if(Settings.NO_ADS){
            return;
        }

        final Context context = mApplicationContext;
        if(context == null){
            return;
        }
        // The stored type is the one last passed to a successful showAd, not necessarily the ad
        // that is missing.
        SharedPreferences rewardedVideoValues = context.getSharedPreferences("rewardedVideoValues", Context.MODE_PRIVATE);
        int screenType = rewardedVideoValues.getInt("rewardedVideoScreenType", 0);
        loadRewardedVideoAd(screenType);
    }

    @Override
    public void onRewarded(RewardItem reward) {

        final Context context = mApplicationContext;
        SharedPreferences rewardedVideoValues = context.getSharedPreferences("rewardedVideoValues", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = rewardedVideoValues.edit();
        int screenType = rewardedVideoValues.getInt("rewardedVideoScreenType", 0);

        // The host activity is cast to MainActivity, so this worker requires that activity class.
        MainActivity postService = (MainActivity) mApp.getActivity();

        switch (screenType){
            case SCREEN_TYPE_COINS: {
                int coinsAmount = rewardedVideoValues.getInt("rewardedCoinsAmount", 0);
                // Example: a stored total of 12 and nextInt returning 3 gives 12 + 3 + 5 = 20,
                // which is stored and passed to the listener as the running total.
                coinsAmount = coinsAmount + random.nextInt(MAX_ADDED_REWARD)+MIN_REWARD;
                editor.putInt("rewardedCoinsAmount", coinsAmount);
                editor.apply();
                if (postService != null) {
                    if(mOnRewardedListener != null) {
                        mOnRewardedListener.onEvent(coinsAmount);
                    }
                    // The server sync runs even when no listener is registered, but only when an
                    // activity exists.
                    postService.addEarnedCoinsOnServerOrRetry();
                }

                GoogleAnalyticsUtil.trackRewardedVideoRewarded(mApplicationContext, ""+coinsAmount);
            }
            break;

            case SCREEN_TYPE_SAVE_CUSTOM_PRESET:
            {
                // The flag stays true in preferences; this worker never clears it.
                editor.putBoolean("rewardedVideoForSaveCustomPreset", true);
                editor.apply();

                if (postService != null) {
                    if(mOnRewardedListener != null) {
                        mOnRewardedListener.onEvent();
                    }
                }
            }
            break;

        }
    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

        GoogleAnalyticsUtil.trackRewardedVideoApplicationLeft(mApplicationContext);
        MiscUtils.log("[REWARDED VIDEO WORKER] onRewardedVideoAdLeftApplication callback",false);
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

        GoogleAnalyticsUtil.trackRewardedVideoFailedToLoad(mApplicationContext, "error "+i);
        MiscUtils.log("[REWARDED VIDEO WORKER] onRewardedVideoAdFailedToLoad callback",false);
    }

    public void onResume(Activity activityContext) {

        if(mAdSavePreset != null) {
            mAdSavePreset.resume(activityContext);
        }

        if(mAdEarnCoins != null) {
            mAdEarnCoins.resume(activityContext);
        }
    }

    public void onPause(Activity activityContext) {

        if(mAdSavePreset != null) {
            mAdSavePreset.pause(activityContext);
        }

        if(mAdEarnCoins != null) {
            mAdEarnCoins.pause(activityContext);
        }
    }

    /**
     * Nulling the ads after destroy makes later loads and shows return early.
     */
    public void onDestroy(Activity activityContext) {
        if(mAdSavePreset != null) {
            mAdSavePreset.destroy(activityContext);
            mAdSavePreset = null;
        }

        if(mAdEarnCoins != null) {
            mAdEarnCoins.destroy(activityContext);
            mAdEarnCoins = null;
        }
    }

    /**
     * Returns true only if the ad for screenType was loaded and shown; an unknown screenType
     * leaves ad null and returns false.
     */
    public boolean showAd(int screenType){

        if(Settings.NO_ADS){
            return false;
        }

        RewardedVideoAd ad = null;
        boolean isLoaded = false;

        switch (screenType){
            case SCREEN_TYPE_COINS:{
                isLoaded = mAdEarnCoins != null && mAdEarnCoins.isLoaded();
                ad = mAdEarnCoins;
            }
            break;

            case SCREEN_TYPE_SAVE_CUSTOM_PRESET:{
                isLoaded = mAdSavePreset != null && mAdSavePreset.isLoaded();
                ad = mAdSavePreset;
            }
            break;
        }

        if (isLoaded && ad != null) {
            final Context context = mApplicationContext;

            SharedPreferences rewardedVideoValues = context.getSharedPreferences("rewardedVideoValues", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = rewardedVideoValues.edit();
            // Written before show() so that onRewarded and onRewardedVideoAdClosed, which fire
            // later, read this type.
            editor.putInt("rewardedVideoScreenType", screenType);
            editor.apply();
            ad.show();

            // Requests the same type again right after show(), as well as again on close.
            reloadRewardedVideoAd();
            return true;
        }else{
            // This reload uses the type stored by the last successful show, which may differ from
            // screenType.
            reloadRewardedVideoAd();
            return false;
        }
    }

    /**
     * Each listener slot holds one listener; a new registration replaces the previous one.
     */
    public void registerOnCloseListener(OnAnyEventListener listener){
        mOnCloseListener = listener;
    }

    public void registerOnRewardedListener(OnAnyEventListener listener){
        mOnRewardedListener = listener;
    }

    public void unregisterListeners(){
        mOnCloseListener = null;
        mOnRewardedListener = null;
    }
}
