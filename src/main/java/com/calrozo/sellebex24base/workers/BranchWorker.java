/*
 * Buffers a deep-link preset id and a coin bonus in static fields until an activity can act on
 * them. The static setters store a value and, if the runnables exist, run them at once. The
 * runnables made in setupRunnables act through the current activity. While the activity is paused
 * they do nothing and leave the value pending. onPause removes the runnables so later values are
 * only stored. onResume rebuilds them, and any pending value is replayed then. onDestroy clears
 * both the pending values and the activity reference.
 */
package com.calrozo.sellebex24base.workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

public class BranchWorker {
    private MainActivity mActivity;
    private static Runnable mDeepLinkOpenRunnable = null;
    private static Runnable mAddBranchCoinsRunnable = null;
    private static String deepLinkOpenPresetId = null;
    private static int branchAddCoins = 0;

    public BranchWorker(MainActivity activity){
        mActivity = activity;

        setupRunnables();
    }

    /**
     * Replaces any pending amount rather than adding to it, so two calls made while paused keep
     * only the second value.
     */
    public static void setAddBranchCoins(int coins){
        branchAddCoins = coins;
        if (mAddBranchCoinsRunnable != null){
            mAddBranchCoinsRunnable.run();
        }
    }

    public static void setDeepLinkOpenPresetId(String id){
        Log.d("DP24", "setDeepLinkOpenPresetId " + id);
        deepLinkOpenPresetId = id;
        if (mDeepLinkOpenRunnable != null){
            Log.d("DP24", "mDeepLinkOpenRunnable != null");
            mDeepLinkOpenRunnable.run();
        }
    }

    private void setupRunnables(){
        mDeepLinkOpenRunnable = new Runnable() {
            @Override
            public void run() {
                // When paused, the id is left set so the next setupRunnables call replays the
                // navigation.
                if(!mActivity.isPaused) {
                    MiscUtils.log("Deep link navigating to preset id: " + deepLinkOpenPresetId, false);
                    mActivity.moveToPresetPreviewFragment(deepLinkOpenPresetId);
                    deepLinkOpenPresetId = null;
                }
            }
        };

        mAddBranchCoinsRunnable = new Runnable() {
            @Override
            public void run() {
                if(!mActivity.isPaused) {
                    SharedPreferences sp = mActivity.getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    int bonusCoins = sp.getInt("branch_bonus_coins", 0);

                    // Adds the pending amount to the stored total, for example a stored 50 plus a
                    // pending 20 is saved as 70. The pending amount is then reset to 0 so a replay
                    // cannot add it twice.
                    bonusCoins = bonusCoins + branchAddCoins;

                    editor.putInt("branch_bonus_coins", bonusCoins);
                    editor.commit();
                    branchAddCoins = 0;
                }
            }
        };

        // Values that arrived while no runnables existed, such as during a pause, are applied
        // here.
        if (deepLinkOpenPresetId != null){
            mDeepLinkOpenRunnable.run();
        }

        if (branchAddCoins != 0){
            mAddBranchCoinsRunnable.run();
        }
    }

    public void onDestroy(){
        mActivity = null;
        mDeepLinkOpenRunnable = null;
        mAddBranchCoinsRunnable = null;
        deepLinkOpenPresetId = null;
        branchAddCoins = 0;
    }

    public void onPause(){
        mDeepLinkOpenRunnable = null;
        mAddBranchCoinsRunnable = null;
    }

    public void onResume(){
        setupRunnables();
    }

}
