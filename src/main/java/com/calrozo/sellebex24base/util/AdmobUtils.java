/*
 * Holds one shared interstitial ad, created by init and cleared by onDestroy, so getInstance
 * returns null before init and after onDestroy. When VersionConfig.NO_GOOGLE_ADS is set, no ad
 * object is created; every instance method returns early, isAdLoaded returns false, and
 * showAlertAndAd returns without running its completion listener. Otherwise showAlertAndAd runs
 * one of two paths. It shows a sponsor dialog whose OK button shows the ad, running the completion
 * listener with the preset once the ad closes. Or it runs the listener at once when no ad is
 * loaded or Settings.NO_ADS is set.
 */
package com.calrozo.sellebex24base.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ParameterClickListener;

public class AdmobUtils {
    /**
     * True from the moment the interstitial is shown until its onAdClosed callback runs.
     */
    public boolean isAdShowing = false;
    private InterstitialAd mInterstitialAd;
    /**
     * Set by init, cleared by onDestroy; every static accessor and the dialog callbacks read it.
     */
    private static AdmobUtils mSingleton;

    /**
     * Each entry is added to a request builder by configureTestDevices.
     */
    private static final String[] testDeviceIds =
            {"2F0E672078014BC005F250249978751A",
                    "4EDE5CC187919E22BE1AC0B9D1A2D7D0",
                    "27F5BEAD640D0783018083C95C73445C",
                    "947FC5B5F2E6DDCC4B976B5C407F794C",
                    "6AA735EB4A75A46EB4EA3B02FE944C9F",
                    "C043BB64B8CDFB2151A96DF2186D0E98",
                    "8786A3E0991D5DA36A70C1C5FE3F7ED6",
                    "2F0E672078014BC005F250249978751A"};

    /**
     * Private so instances come only from init; starts loading the first ad straight away with the
     * ad unit id from string resources.
     */
    private AdmobUtils(Activity activity) {
        if (VersionConfig.NO_GOOGLE_ADS) {
            return;
        }
        mInterstitialAd = new InterstitialAd(activity);
        mInterstitialAd.setAdUnitId(activity.getString(R.string.pref_admob_interstitial_id));
        requestNewInterstitial();
    }

    /**
     * Loads into the single InterstitialAd; calling it while an ad is already loaded or loading
     * starts another load on the same object.
     */
    public void requestNewInterstitial() {
        if (VersionConfig.NO_GOOGLE_ADS) {
            return;
        }
        // the request is built and passed to loadAd
        mInterstitialAd.loadAd(new AdRequest.Builder()
                .addTestDevice("046EEE0B4D9C392624525741818DBF52")
                .build());
    }

    /**
     * Replaces any earlier listener; passing null clears it.
     */
    public void setAdListener(AdListener adListener) {
        if (VersionConfig.NO_GOOGLE_ADS) {
            return;
        }
        mInterstitialAd.setAdListener(adListener);
    }

    /**
     * Each call replaces the previous instance and its ad, so the old ad's listeners no longer
     * reach getInstance.
     */
    public static void init(Activity activity) {
        mSingleton = new AdmobUtils(activity);
    }

    public static void onDestroy() {
        mSingleton = null;
    }

    public static AdmobUtils getInstance() {
        return mSingleton;
    }

    /**
     * Also logs whether a load is still in progress when no ad is ready.
     */
    public boolean isAdLoaded() {
        if (VersionConfig.NO_GOOGLE_ADS) {
            return false;
        }
        if (mInterstitialAd.isLoaded()) {
            MiscUtils.log("Admob interstitial is shown", false);
            return true;
        } else {
            MiscUtils.log("Admob interstitial not loaded. Is loading? " + mInterstitialAd.isLoading(), false);
            return false;
        }

    }

    public void showAlertAndAd(final Activity activity, final PresetConfigInfo preset, final ParameterClickListener onCompleteAction) {
        if (VersionConfig.NO_GOOGLE_ADS) {
            return;
        }
        if (isAdLoaded() && !Settings.NO_ADS) {
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.sponsored_preset_title))
                    .setMessage(activity.getString(R.string.sponsored_preset_text))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Settings.NO_ADS is checked again at click time, so a change while
                            // the dialog is open skips the ad.
                            if (!Settings.NO_ADS) {
                                // Goes through the shared instance, not this object, so the ad
                                // shown is whichever one init created last.
                                AdmobUtils.getInstance().mInterstitialAd.show();
                                isAdShowing = true;
                                // The listener is attached after show(); the completion action
                                // runs only from its onAdClosed.
                                AdmobUtils.getInstance().setAdListener(new AdListener() {
                                    public void onAdClosed() {
                                        super.onAdClosed();
                                        isAdShowing = false;
                                        MiscUtils.log("inside onAdClosed of showAlertAndAd", false);
                                        onCompleteAction.setParam(preset);
                                        onCompleteAction.onClick(null);
                                        // Clearing the listener keeps this one-shot callback from
                                        // firing for the next ad, and a fresh request follows so a
                                        // later call can find an ad loaded.
                                        AdmobUtils.getInstance().setAdListener(null);
                                        AdmobUtils.getInstance().requestNewInterstitial();
                                    }
                                });
                            }
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        } else {
            // No-ad path: the completion action runs synchronously, before this method returns.
            isAdShowing = false;
            onCompleteAction.setParam(preset);
            onCompleteAction.onClick(null);
        }
    }

    /**
     * Adds every id in testDeviceIds to the caller's builder; the caller still builds and sends
     * the request.
     */
    public static void configureTestDevices(AdRequest.Builder requestBuilder) {
        for (String deviceId : testDeviceIds) {
            requestBuilder.addTestDevice(deviceId);
        }
    }

}
