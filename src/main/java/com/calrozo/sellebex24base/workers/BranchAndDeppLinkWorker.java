/*
 * Holds pending deep-link targets and bonus-coin amounts in static fields and applies them to the
 * activity once it can act on them. Two of the static setters store a value and run the matching
 * runnable at once if one exists. Otherwise the value waits until setupRunnables, called from the
 * constructor and onResume, replays it. onPause drops the runnables so that new requests are only
 * queued. onDestroy clears both the runnables and every pending value.
 */
package com.calrozo.sellebex24base.workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSet;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSetProvider;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

// this class should be used as separate worker for deep and branch links
public class BranchAndDeppLinkWorker {

    private MainActivity mActivity = null;
    /**
     * Static so the static setters can reach the current instance's activity; null while paused or
     * destroyed.
     */
    private static Runnable mDeepLinkOpenRunnable = null;
    private static Runnable mAddBranchCoinsRunnable = null;
    private static Runnable mGoogleDeepLinkOpenRunnable = null;


    private static String deepLinkOpenPresetId = null;
    private static String deepLinkOpenPresetHttpName = null;

    /**
     * Zero means no coins are pending.
     */
    private static int branchAddCoins = 0;

    public BranchAndDeppLinkWorker(MainActivity mainActivity){

        mActivity = mainActivity;

        setupRunnables();
    }

    private void setupRunnables(){
        mDeepLinkOpenRunnable = new Runnable() {
            @Override
            public void run() {
                if(!mActivity.isPaused){
                    MiscUtils.log("Deep link navigating to preset id: " + deepLinkOpenPresetId, false);
                    mActivity.moveToPresetPreviewFragment(deepLinkOpenPresetId);
                    // Cleared only after navigating; if paused, the id stays for the next replay.
                    deepLinkOpenPresetId = null;
                }
            }
        };

        // Unlike the other two runnables, this one does not check isPaused.
        mGoogleDeepLinkOpenRunnable = new Runnable() {
            @Override
            public void run() {
                PresetsDataSet dataSet =
                        PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(mActivity);

                String presetId = null;
                // The loop never breaks, so if several presets map to the same site name, the last
                // one wins.
                for(int i = 0; i < dataSet.getSize(); i++){
                    PresetConfigInfo info = dataSet.getPresetConfigInfo(i);
                    if(convertPresetNameToSiteFormat(info.getName())
                            .equals(deepLinkOpenPresetHttpName)){
                        presetId = info.getId();
                    }
                }

                if(presetId != null)
                    mActivity.moveToPresetPreviewFragment(presetId);

                // Cleared even when nothing matched, so an unknown name is dropped.
                deepLinkOpenPresetHttpName = null;
            }
        };

        mAddBranchCoinsRunnable = new Runnable() {
            @Override
            public void run() {
                if(!mActivity.isPaused){
                    SharedPreferences sp = mActivity.getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    int currentCoins = sp.getInt("branch_bonus_coins", 0);
                    // Adds to the stored total, e.g. 50 stored plus 20 pending gives 70.
                    currentCoins += branchAddCoins;
                    editor.putInt("branch_bonus_coins", currentCoins);
                    // Written synchronously before the pending amount is reset.
                    editor.commit();

                    branchAddCoins = 0;
                }
            }
        };

        // Replays requests that arrived while no runnable existed.
        if(deepLinkOpenPresetId != null)
            mDeepLinkOpenRunnable.run();

        if(branchAddCoins != 0)
            mAddBranchCoinsRunnable.run();

        if(deepLinkOpenPresetHttpName != null)
            mGoogleDeepLinkOpenRunnable.run();
    }

    private String convertPresetNameToSiteFormat(String presetName){
        // "My Preset #2!" becomes "My Preset 2", then "My-Preset-2", then "my-preset-2"; double
        // spaces give double hyphens.
        return presetName.replaceAll("[^A-Za-z0-9 ]","")
                .replaceAll(" ", "-")
                .toLowerCase();
    }

    public void onPause(){
        // With these null, the setters only store their values until onResume.
        mDeepLinkOpenRunnable = null;
        mAddBranchCoinsRunnable = null;
        mGoogleDeepLinkOpenRunnable = null;
    }

    public void onResume(){
        setupRunnables();
    }

    public void onDestroy(){
        mActivity = null;
        mDeepLinkOpenRunnable = null;
        mAddBranchCoinsRunnable = null;
        deepLinkOpenPresetId = null;
        deepLinkOpenPresetHttpName = null;
        mGoogleDeepLinkOpenRunnable = null;

        branchAddCoins = 0;
    }

    public static void setDeepLinkOpenPresetId(String id){

        Log.d("DP24", "setDeepLinkOpenPresetId " + id);
        deepLinkOpenPresetId = id;

        if(mDeepLinkOpenRunnable != null){
            Log.d("DP24", "mDeepLinkOpenRunnable != null");
            mDeepLinkOpenRunnable.run();
        }
    }

    public static void setAddBranchCoins(int coins){

        // Overwrites rather than adds, so a second call before it is applied replaces the first
        // amount.
        branchAddCoins = coins;

        if(mAddBranchCoinsRunnable != null){
            mAddBranchCoinsRunnable.run();
        }
    }

    public static void setGoogleDeepLinkOpenPresetHttpName(String presetHttpName){
        // Not run here; it is applied at the next setupRunnables.
        deepLinkOpenPresetHttpName = presetHttpName;
    }
}
