/*
 * Shows the pad editor's save dialog, where the user names a temporary preset and then saves it
 * for ads, taps save for coins, or discards it. Saving for ads prefers a rewarded video from the
 * activity's RewardedVideoWorker. That worker's reward listener saves the preset and its close
 * listener re-enables clicks. If no video is shown, the menu falls back to an interstitial and
 * saves at once. mAllowClick and mTimeClickDisabledMs together throttle repeated taps while an ad
 * is pending. onBackPressed and clearMenu end the menu's life by removing the temp preset, hiding
 * the fragment, unregistering the worker listeners and dropping the editor reference, after which
 * both return early.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import com.google.android.material.textfield.TextInputEditText;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.eventListeners.OnAnyEventListener;
import com.calrozo.sellebex24base.util.AdmobUtils;
import com.calrozo.sellebex24base.workers.RewardedVideoWorker;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.systemUtils.CachedTypeface;

public class PayForSaveMenu extends LinearLayout {

    //don't allow to click buttons multiple times during delay period of ms
    private static long CLICK_DISABLE_TIME_MS = 3000;

    private PadEditor mPadEditor;
    private TextInputEditText editText;
    private View mSaveForCoinsButton;
    private View mSaveForAdsButton;
    private View mDontSaveButton;
    private Toolbar mToolbar;
    private Runnable mDontSaveRunnable = null;
    private InterstitialAd mInterstitialAd;
    /**
     * Set once deletion is confirmed, so onBackPressed goes on to remove the preset instead of
     * showing the unsaved-preset dialog.
     */
    private boolean mDeletePressed = false;
    /**
     * When true, going back restores the saved preset config and discards the temp preset. When
     * false, going back without a confirmed delete only shows the unsaved-preset dialog.
     */
    private boolean mAllowExit;
    private boolean mAllowClick = true;//don't allow click until rewarded video will be closed
    private long mTimeClickDisabledMs = 0;

    public PayForSaveMenu(Context context, PadEditor padEditor, String oldTempPresetName, Runnable dontSaveRunnable, boolean allowExit) {
        super(context);
        inflate(context, R.layout.pay_to_save_dialog, this);

        editText = (TextInputEditText) findViewById(R.id.pad_editor_pay_to_save_pack_name);
        editText.setTypeface(CachedTypeface.GetCachedTypeface(getContext()));
        editText.setText(oldTempPresetName);

        mDontSaveButton = findViewById(R.id.pad_editor_pay_to_save_button_dont_save);
        mSaveForCoinsButton = findViewById(R.id.pad_editor_pay_to_save_save_for_coins);
        mSaveForAdsButton = findViewById(R.id.pad_editor_pay_to_save_save_for_ads);

        mToolbar = (Toolbar) findViewById(R.id.pad_editor_pay_to_save_toolbar);

        mPadEditor = padEditor;
        mDontSaveRunnable = dontSaveRunnable;
        mAllowExit = allowExit;

        mToolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mSaveForAdsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mAllowClick && (SystemClock.elapsedRealtime() - mTimeClickDisabledMs) < CLICK_DISABLE_TIME_MS) {
                    MiscUtils.log("[PayForSaveMenu] Click is not allowed yet, return", true);
                    return;
                }

                // Clicks stay disabled until the rewarded video's close listener, or the no-video
                // branch below, sets mAllowClick back to true.
                mAllowClick = false;
                mTimeClickDisabledMs = SystemClock.elapsedRealtime();
                // The typed name is stored before any save path runs, including the path where
                // saving waits for the video reward.
                saveEditedPresetName();

                // With a reward already granted, the preset is saved without showing an ad.
                // mAllowClick is not restored on this path, so further taps are ignored until the
                // 3000 ms window passes.
                if (mPadEditor.hasRewardToSavePreset()) {
                    MiscUtils.log("[PayForSaveMenu] Already has reward, saving with no ads", false);
                    mPadEditor.saveTempPresetPermanently(getTempPresetName());
                }
                else if (!mPadEditor.getMainActivity().getRewardedVideoWorker().showAd(RewardedVideoWorker.SCREEN_TYPE_SAVE_CUSTOM_PRESET)) {
                    // showAd returned false, so no rewarded video is playing. The interstitial is
                    // only a fallback, and the preset is saved whether or not one is loaded.
                    MiscUtils.log("Save preset for ads - no video ad loaded. Showing interstitial", false);
                    if (mInterstitialAd.isLoaded()) {
                        GoogleAnalyticsUtil.trackPadEditorSavingForAds(getContext(), getTempPresetName());
                        if (! Settings.NO_ADS) {
                            mInterstitialAd.show();
                        }
                        MiscUtils.log("[PayForSaveMenu] No video ad, showing regular interstitial", false);

                    } else {
                        GoogleAnalyticsUtil.trackPadEditorSavingWithoutAdsAndCoins(getContext(), getTempPresetName());
                        MiscUtils.log("[PayForSaveMenu] No video ad and no interstitial", false);
                    }
                    mPadEditor.saveTempPresetPermanently(getTempPresetName());//preset will be saved anyway
                    mAllowClick = true;//allow click immediately because there is no new video request which needs some time
                }
                else {
                    GoogleAnalyticsUtil.trackPadEditorSavingForAds(getContext(), getTempPresetName());
                    // Saving on this path is left to the reward listener registered below.
                    MiscUtils.log("[PayForSaveMenu] Video ad was shown, waiting for callback", false);
                }
            }
        });

        mSaveForCoinsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button never sets mAllowClick to false itself, so it is throttled only
                // after a tap on the ads button has left clicks disabled.
                if (!mAllowClick && (SystemClock.elapsedRealtime() - mTimeClickDisabledMs) < CLICK_DISABLE_TIME_MS) {
                    MiscUtils.log("[PayForSaveMenu] Click is not allowed yet, return", true);
                    return;
                }

                mTimeClickDisabledMs = SystemClock.elapsedRealtime();
                saveEditedPresetName();

                // Saving for coins only shows a notice and records the tap; no coins are spent and
                // nothing is saved.
                AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                    .setMessage(getResources().getString(R.string.generic_feature_is_coming_soon_message))
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_info).show();

                GoogleAnalyticsUtil.trackPadEditorSavingForCoins(getContext(), getTempPresetName());
            }
        });

        mDontSaveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no time window here, so while a rewarded video is pending this button
                // stays blocked until the close listener runs.
                if (!mAllowClick) {
                    MiscUtils.log("[PayForSaveMenu] Click is not allowed yet, return", true);
                    return;
                }

                AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                    .setMessage(getResources().getString(R.string.delete_custom_preset_alert_message))
                    .setTitle(getResources().getString(R.string.delete_custom_preset_alert_confirmation))
                    .setPositiveButton(getResources().getString(R.string.delete_custom_preset_alert_button_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Set before onBackPressed so that call removes the preset and hides
                            // the fragment instead of reopening the unsaved-preset dialog.
                            // onBackPressed already runs clearMenu, so the clearMenu call below
                            // returns early.
                            mDeletePressed = true;
                            onBackPressed();
                            if (mDontSaveRunnable != null) {
                                mDontSaveRunnable.run();
                                clearMenu();
                            }

                        } })
                    .setNegativeButton(getResources().getString(R.string.delete_custom_preset_alert_button_no), null)
                    .show();
            }
        });

        // The reward listener saves under whatever name is in the field when the reward arrives,
        // which may differ from the name stored at the time of the tap.
        mPadEditor.getMainActivity().getRewardedVideoWorker().registerOnRewardedListener(new OnAnyEventListener() {
            @Override
            public void onEvent(Object... objects) {
                String presetName = getTempPresetName();
                mPadEditor.saveTempPresetPermanently(presetName);
            }
        });

        mPadEditor.getMainActivity().getRewardedVideoWorker().registerOnCloseListener(new OnAnyEventListener() {
            @Override
            public void onEvent(Object... objects) {
                MiscUtils.log("[PayForSaveMenu] Rewarded video was closed - allowing clicks", false);
                mAllowClick = true;
            }
        });

        //init full screen interstitial for save pad preset
        mInterstitialAd = new InterstitialAd(getContext());
        // The interstitial is requested once, at construction; when Settings.NO_ADS is set, no
        // request is made.
        mInterstitialAd.setAdUnitId(Settings.LDP_SAVE_CUSTOM_PRESET_ADMOB_INTERSTITIAL_AD_UNIT_ID);

        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        AdmobUtils.configureTestDevices(requestBuilder);
        if (! Settings.NO_ADS) {
            AdRequest adRequest = requestBuilder.build();
            mInterstitialAd.loadAd(adRequest);
        }
    }

    private String getTempPresetName() {
        String newName = editText.getText().toString();

        // An empty field falls back to the hint text as the preset name.
        if (newName.length() < 1) {
            newName = editText.getHint().toString();
        }

        return newName;
    }

    private void saveEditedPresetName() {
        SharedPreferences.Editor sharedPrefsEditor = mPadEditor.getMainActivity()
                .getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE).edit();

        sharedPrefsEditor.putString("temp_preset_name", getTempPresetName());
        // apply writes asynchronously, so the click handler does not wait on disk.
        sharedPrefsEditor.apply();
    }

    public void clearMenu() {
        if (mPadEditor == null)
            return;

        // Unregisters every listener on the shared worker, then drops the editor so that later
        // calls return at the null check.
        mPadEditor.getMainActivity().getRewardedVideoWorker().unregisterListeners();

        mPadEditor = null;
    }

    public boolean onBackPressed() {
        // Once clearMenu has run, the menu does nothing and reports the back press as unhandled.
        if (mPadEditor == null)
            return false;

        if (mAllowExit) {
            mPadEditor.resetPresetConfigFromSavedSate();
        }
        else {
            if (!mDeletePressed) {
                mPadEditor.showHasUnsavedTempPresetDialog();
                return true;
            }
        }

        // Reached when exit is allowed or deletion was confirmed; the temp preset is removed and
        // the menu is torn down.
        mPadEditor.removeTempPreset();
        mPadEditor.hideCurrentFragment();
        clearMenu();

        return true;
    }
}
