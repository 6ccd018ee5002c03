/*
 * Holds deep-link requests and referral coin bonuses until the main activity can act on them, then
 * acts only while the activity is not paused and navigation is allowed. Static setters, called
 * from the Branch session callbacks, store pending values in static fields and run the matching
 * static Runnable at once if one exists. setupRunnables, called from the constructor and onResume,
 * rebuilds the Runnables and replays any value still pending. onPause nulls the Runnables so new
 * values are only stored, and onDestroy clears every pending value.
 */
package com.calrozo.sellebex24base.workers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSet;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSetProvider;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONException;
import org.json.JSONObject;

public class BranchAndDeepLinkWorker {
    //deep link related data
    private boolean mIsDeepLinkOpened = false;

    private MainActivity mActivity;
    /**
     * Every Runnable checks this flag. When it is false the Runnable does nothing and leaves its
     * pending value for the next replay in setupRunnables.
     */
    private boolean mAllowDeepLinkNavigation = true;
    /**
     * The pending values are static, so a link delivered before this worker exists is picked up
     * when the constructor replays it.
     */
    private static String deepLinkOpenPresetId = null;
    private static String deepLinkOpenPresetHttpName = null;
    private static String customPresetId = null;
    private static String customPresetName = null;
    private static String customPresetAuthor = null;
    private static String customPresetFeedPostId = null;
    private static int branchAddCoins = 0;

    /**
     * A null Runnable means no instance is ready to act. Each non-null Runnable uses the instance
     * that last ran setupRunnables.
     */
    private static Runnable mDeepLinkOpenRunnable = null;
    private static Runnable mAddBranchCoinsRunnable = null;
    private static Runnable mGoogleDeepLinkOpenRunnable = null;
    private static Runnable mDownloadCustomPresetRunnable = null;
    private static Runnable mOpenFeedPostRunnable = null;

    public BranchAndDeepLinkWorker(MainActivity activity) {
        mActivity = activity;
        mAllowDeepLinkNavigation = true;

        setupRunnables();
    }

    private void setupRunnables() {
        mDeepLinkOpenRunnable = new Runnable() {
            @Override
            public void run() {
                if(!mActivity.isPaused && mAllowDeepLinkNavigation) {
                    PresetsDataSet presetsDataSet = PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(mActivity);
                    if (presetsDataSet != null) {
                        // An id missing from the stored presets config causes no navigation, but
                        // the id is still cleared below.
                        if (presetsDataSet.getPresetConfigInfoById(deepLinkOpenPresetId) != null) {
                            MiscUtils.log("Deep link navigating to preset id: " + deepLinkOpenPresetId, false);

                            mIsDeepLinkOpened = true;
                            mActivity.moveToPresetPreviewFragment(deepLinkOpenPresetId);
                        }
                    }
                    // Cleared whether or not a preset matched, so an unknown id is not retried on
                    // the next replay.
                    deepLinkOpenPresetId = null;
                }
            }
        };

        mGoogleDeepLinkOpenRunnable = new Runnable() {
            @Override
            public void run() {
                if(!mActivity.isPaused && mAllowDeepLinkNavigation) {
                    PresetsDataSet presetsDataSet = PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(mActivity);

                    String matchedPresetId = null;
                    // The loop keeps scanning after a match, so the last preset whose converted
                    // name equals the link name wins. A null data set skips the loop.
                    for(int i = 0; presetsDataSet != null && i < presetsDataSet.getSize(); i++) {
                        PresetConfigInfo presetConfigInfo = presetsDataSet.getPresetConfigInfo(i);
                        if(convertPresetNameToSiteFormat(presetConfigInfo.getName()).equals(deepLinkOpenPresetHttpName)) {
                            matchedPresetId = presetConfigInfo.getId();
                        }
                    }

                    if(matchedPresetId != null) {
                        mIsDeepLinkOpened = true;
                        mActivity.moveToPresetPreviewFragment(matchedPresetId);
                    }

                    deepLinkOpenPresetHttpName = null;
                }
            }
        };

        mAddBranchCoinsRunnable = new Runnable() {
            @Override
            public void run() {
                if(!mActivity.isPaused && mAllowDeepLinkNavigation) {
                    SharedPreferences sharedPreferences = mActivity.getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor spEditor = sharedPreferences.edit();

                    // Adds to the stored total, for example 10 stored plus 5 pending stores 15.
                    int storedBranchCoins = sharedPreferences.getInt("branch_bonus_coins", 0);
                    storedBranchCoins += branchAddCoins;
                    spEditor.putInt("branch_bonus_coins", storedBranchCoins);

                    spEditor.apply();

                    // Resetting to zero stops the replay check in setupRunnables from adding the
                    // same coins again.
                    branchAddCoins = 0;
                }
            }
        };

        mDownloadCustomPresetRunnable = new Runnable() {
            @Override
            public void run() {
                if(!mActivity.isPaused && mAllowDeepLinkNavigation) {
                    Bundle args = new Bundle();
                    args.putString("custom_preset_id", customPresetId);
                    args.putString("custom_preset_name", customPresetName);
                    args.putString("author_name", customPresetAuthor);

                    mActivity.replaceFragment(18, true, args);
                    // Only the id is cleared. The name and author stay until the next setter
                    // overwrites them.
                    customPresetId = null;
                }
            }
        };

        mOpenFeedPostRunnable = new Runnable() {
            @Override
            public void run() {
                if(!mActivity.isPaused && mAllowDeepLinkNavigation) {
                    Bundle args = new Bundle();
                    args.putString("custom_preset_id", customPresetId);
                    args.putString("custom_preset_name", customPresetName);
                    args.putString("feed_post_id", customPresetFeedPostId);
                    args.putString("author_name", customPresetAuthor);

                    mActivity.replaceFragment(21, true, args);

                    // Both fields are cleared so that the replay check below runs neither the
                    // feed-post branch nor the download branch for this link again.
                    customPresetFeedPostId = null;
                    customPresetId = null;
                }
            }
        };

        // Replays values that arrived while no Runnable existed, each through the same pause and
        // permission gate.
        if(deepLinkOpenPresetId != null) {
            mDeepLinkOpenRunnable.run();
        }

        if(branchAddCoins != 0) {
            mAddBranchCoinsRunnable.run();
        }

        if(deepLinkOpenPresetHttpName != null) {
            mGoogleDeepLinkOpenRunnable.run();
        }

        // A feed post id takes precedence, and a preset id without one opens the download screen.
        if(customPresetId != null && customPresetFeedPostId != null) {
            mOpenFeedPostRunnable.run();
        } else if(customPresetId != null) {
            mDownloadCustomPresetRunnable.run();
        }
    }

    /**
     * Strips everything except letters, digits and spaces, turns spaces into hyphens and
     * lowercases, so "Hip Hop #1" becomes "hip-hop-1".
     */
    private String convertPresetNameToSiteFormat(String presetName) {
        return presetName.replaceAll("[^A-Za-z0-9 ]", "").replaceAll(" ", "-").toLowerCase();
    }

    /**
     * While paused, the setters only store their values. onResume replays them.
     */
    public void onPause() {
        mDeepLinkOpenRunnable = null;
        mAddBranchCoinsRunnable = null;
        mGoogleDeepLinkOpenRunnable = null;
        mDownloadCustomPresetRunnable = null;
        mOpenFeedPostRunnable = null;
    }

    public void onResume() {
        setupRunnables();
    }

    /**
     * Clears the static state as well, so a later instance does not replay links or coins meant
     * for this one.
     */
    public void onDestroy() {
        mActivity = null;
        mDeepLinkOpenRunnable = null;
        mAddBranchCoinsRunnable = null;
        deepLinkOpenPresetId = null;
        deepLinkOpenPresetHttpName = null;
        mGoogleDeepLinkOpenRunnable = null;
        mDownloadCustomPresetRunnable = null;
        mOpenFeedPostRunnable = null;

        customPresetId = null;
        customPresetName = null;
        customPresetAuthor = null;
        customPresetFeedPostId = null;

        branchAddCoins = 0;
    }

    /**
     * Runs immediately when a Runnable exists. Otherwise the id waits for setupRunnables.
     */
    public static void setDeepLinkOpenPresetId(String presetId) {
        MiscUtils.log("setDeepLinkOpenPresetId " + presetId, false);

        deepLinkOpenPresetId = presetId;

        if(mDeepLinkOpenRunnable != null) {
            MiscUtils.log("mDeepLinkOpenRunnable != null", false);
            mDeepLinkOpenRunnable.run();
        }
    }

    /**
     * Replaces any amount still pending, so a second call before the coins are applied drops the
     * first amount.
     */
    public static void setAddBranchCoins(int addCoins) {
        branchAddCoins = addCoins;

        if(mAddBranchCoinsRunnable != null) {
            mAddBranchCoinsRunnable.run();
        }
    }

    /**
     * Never runs a Runnable here. The name is acted on only at the next setupRunnables call.
     */
    public static void setGoogleDeepLinkOpenPresetHttpName(String presetName) {
        deepLinkOpenPresetHttpName = presetName;
    }

    public static void setBranchDownloadCustomPresetRunnable(String presetId, String presetName, String authorName) {
        customPresetId = presetId;
        customPresetName = presetName;
        customPresetAuthor = authorName;

        if(mDownloadCustomPresetRunnable != null) {
            mDownloadCustomPresetRunnable.run();
        }
    }

    /**
     * Stores all four values before running, because the Runnable reads them from the static
     * fields.
     */
    public static void setBranchOpenFeedPostRunnable(String presetId, String presetName, String authorName, String feedPostId) {
        customPresetId = presetId;
        customPresetName = presetName;
        customPresetAuthor = authorName;
        customPresetFeedPostId = feedPostId;

        if(mOpenFeedPostRunnable != null) {
            mOpenFeedPostRunnable.run();
        }
    }

    public boolean isDeepLinkOpened() {
        return mIsDeepLinkOpened;
    }

    /**
     * Passes the activity's intent data to the Branch session so that link parameters arrive in
     * referringParams.
     */
    public static void initBranchSession(final Context ctx, Activity currentActivity) {
        final Branch branch = Branch.getInstance(ctx);

        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    MiscUtils.log("Branch init finished: " + referringParams, false);

                    try {
                        // custom_preset_id is checked before preset_id. custom_preset_name is
                        // required, because getString throws JSONException when it is missing, and
                        // the catch below then leaves nothing stored. author_name defaults to an
                        // empty string.
                        if(referringParams.has("custom_preset_id")) {
                            String presetId = referringParams.getString("custom_preset_id");
                            String presetName = referringParams.getString("custom_preset_name");
                            String authorName = "";

                            if(referringParams.has("author_name")) {
                                authorName = referringParams.getString("author_name");
                            }

                            String feedPostId = null;
                            if(referringParams.has("feed_post_id")) {
                                feedPostId = referringParams.getString("feed_post_id");
                            }

                            // The presence of feed_post_id decides between opening a feed post and
                            // downloading the custom preset.
                            if(feedPostId == null) {
                                setBranchDownloadCustomPresetRunnable(presetId, presetName, authorName);
                            } else {
                                setBranchOpenFeedPostRunnable(presetId, presetName, authorName, feedPostId);
                            }
                        } else if(referringParams.has("preset_id")) {
                            String presetId = referringParams.getString("preset_id");
                            setDeepLinkOpenPresetId(presetId);
                        }
                    } catch (JSONException e) {
                        MiscUtils.log("Exception: " + e.getMessage(), true);
                        e.printStackTrace();
                    }

                    if (branch.isUserIdentified()) {
                        MiscUtils.log("Branch user is identified", false);
                    }

                    // Starts the reward check only after a successful init.
                    branchApiCheckCredits(branch, ctx);
                } else {
                    MiscUtils.log("Branch init error: " + error.getMessage(), true);
                }
            }
        }, currentActivity.getIntent().getData(), currentActivity);
    }

    /**
     * Loads the rewards, reads the credit count from the passed Branch object, redeems all credits
     * and then hands the same count to setAddBranchCoins, which stores it in shared preferences or
     * keeps it pending.
     */
    private static void branchApiCheckCredits(final Branch branchObj, final Context ctx) {
        Branch.getInstance(ctx).loadRewards(new Branch.BranchReferralStateChangedListener() {
            @Override
            public void onStateChanged(boolean changed, BranchError error) {
                MiscUtils.log("Branch inside branchApiCheckCredits", false);
                if (error == null) {
                    int credits = branchObj.getCredits();
                    // Zero or negative credits redeem nothing.
                    if(credits > 0) {
                        Branch.getInstance(ctx).redeemRewards(credits);
                        MiscUtils.log("Branch redeemed reward: " + credits, false);

                        setAddBranchCoins(credits);
                    } else {
                        MiscUtils.log("Branch credits = 0", false);
                    }
                } else {
                    MiscUtils.log("Branch check credits error: " + error.getMessage(), true);
                }
            }
        });
    }

    /**
     * Disables or re-enables every Runnable's action without discarding pending values, which stay
     * until a later replay in setupRunnables.
     */
    public void setAllowDeepLinkNavigation(boolean allowDeepLinkNavigation) {
        mAllowDeepLinkNavigation = allowDeepLinkNavigation;
    }
}
