/*
 * Holds the list of preset configurations and answers lookups on it. Presets are added in any
 * order; the first read by position or id sorts the list once by descending orderBy, so every
 * later index refers to that sorted order. It also checks whether a preset's paid id appears in
 * the purchase record kept in the activity's preferences.
 */
package com.calrozo.sellebex24base.presetsEngine;

import android.app.Activity;
import android.content.SharedPreferences;

import com.calrozo.sellebex24soundlibrary.PresetConfigInfo;

import java.util.ArrayList;

public class PresetsDataSet {

    private ArrayList<PresetConfigInfo> mConfigInfoArray;
    /**
     * Set only after the first sort and never cleared, so the list is sorted at most once per
     * instance.
     */
    private boolean mIsSorted;


    public PresetsDataSet() {
        mIsSorted = false;
        mConfigInfoArray = new ArrayList<PresetConfigInfo>();
    }

    public void addConfigInfo(PresetConfigInfo presetInfo) {
        mConfigInfoArray.add(presetInfo);
    }

    /**
     * Orders the list by descending orderBy. Each pass picks the smallest orderBy among the
     * presets not yet picked, and the result is then reversed. For example, orderBy 3, 1, 2 is picked as 1,
     * 2, 3 and stored as 3, 2, 1.
     */
    public void sortArrayByOrderBy() {
        ArrayList<PresetConfigInfo> configInfoArraySorted = new ArrayList<PresetConfigInfo>();

        // For equal orderBy values the strict less-than keeps the earliest unpicked index. Ties
        // are therefore picked in insertion order and, after the reverse, end up in reverse
        // insertion order. An empty list makes no passes and stays empty.
        boolean[] picked = new boolean[mConfigInfoArray.size()];
        for (int j = 0; j < mConfigInfoArray.size(); j++) {
            int minIndex = -1;
            int minOrderByValue = Integer.MAX_VALUE;

            for (int i = 0; i < mConfigInfoArray.size(); i++) {
                if (!picked[i] && (minIndex == -1 ||
                        mConfigInfoArray.get(i).getOrderBy() < minOrderByValue)) {

                    minOrderByValue = mConfigInfoArray.get(i).getOrderBy();
                    minIndex = i;
                }
            }
            // minIndex is set on every pass, since after j passes only j items are picked and at
            // least one is still unpicked.
            picked[minIndex] = true;
            configInfoArraySorted.add(mConfigInfoArray.get(minIndex));
        }
        //Reverse order
        mConfigInfoArray = new ArrayList<PresetConfigInfo>();
        for (int i = configInfoArraySorted.size() - 1; i >= 0; i--) {
            mConfigInfoArray.add(configInfoArraySorted.get(i));
        }
    }

    public int getPresetCont() {
        return mConfigInfoArray.size();
    }

    public PresetConfigInfo getPresetConfigInfo(int position) {
        //Sort on first access to data set
        if (!mIsSorted) {
            sortArrayByOrderBy();
            mIsSorted = true;
        }

        return mConfigInfoArray.get(position);
    }

    public int getSize() {
        return mConfigInfoArray.size();
    }

    /**
     * Scans in sorted order, so a first call here also sorts the list; returns the first match or
     * null.
     */
    public PresetConfigInfo getPresetConfigInfoById(String presetId){
        for (int i = 0; i < getSize(); i++) {
            if (getPresetConfigInfo(i).getId().equals(presetId)){
                return getPresetConfigInfo(i);
            }
        }
        return null;
    }

    public boolean isPresetPurchased(Activity activity, PresetConfigInfo configInfo) {
        boolean isPurchased = false;
        // Mode 0 reads the activity's private preferences. The record is a semicolon-separated
        // list of paid preset ids, compared by exact string match.
        SharedPreferences preferences = activity.getPreferences(0);
        String storedPaidPresetsRecord = preferences.getString("user_presets", "");
        String[] paidPresets = storedPaidPresetsRecord.split(";");

        for(int i = 0; i < paidPresets.length; i++) {
            if (configInfo.getPaidPresetId().equals(paidPresets[i])) {
                isPurchased = true;
                break;
            }
        }
        return isPurchased;
    }
}
