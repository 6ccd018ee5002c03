package com.calrozo.sellebex24baseapp.selleBexAppStructure.presetsEngine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.calrozo.sellebex24constants.MiscUtils;
import com.calrozo.sellebex24presets.PresetConfigInfo;

import java.util.ArrayList;

/**
 * Entries are sorted lazily on the first indexed read. Entries added after that read are not
 * re-sorted.
 */
public class PresetsDataSet {
    private ArrayList<PresetConfigInfo> mConfigInfoArray;
    private boolean mIsSorted = false;

    public PresetsDataSet() {
        mConfigInfoArray = new ArrayList<PresetConfigInfo>();
    }

    public void addConfigInfo(PresetConfigInfo configInfo){
        mConfigInfoArray.add(configInfo);
    }

    public PresetConfigInfo getPresetConfigInfo(int index){
        if(!mIsSorted){
            sortArrayByOrderBy();
            mIsSorted = true;
        }
        return mConfigInfoArray.get(index);
    }

    /**
     * Searches in sorted order and returns the first entry with a matching id. A miss is logged
     * and returns null.
     */
    public PresetConfigInfo getPresetConfigInfoById(String presetId){
        PresetConfigInfo result = null;

        for (int i = 0; i < getSize(); i++) {
            if (getPresetConfigInfo(i).getId().equals(presetId)) {
                result = getPresetConfigInfo(i);
                break;
            }
        }

        if(result == null){
            MiscUtils.log("Returning NULL - not presetConfigInfo for " + presetId, true);
        }

        return result;
    }

    public int getPresetCount(){
        return mConfigInfoArray.size();
    }

    public int getSize(){
        return mConfigInfoArray.size();
    }

    /**
     * "user_presets" holds paid preset ids separated by ";", so "a;b" yields "a" and "b". A preset
     * counts as purchased only when its paid id equals one of them exactly. An empty or missing
     * record means nothing is purchased. The record is read from the given activity's own
     * preferences.
     */
    public boolean isPresetPurchased(Activity activity, PresetConfigInfo presetConfigInfo){
        boolean result = false;

        SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
        String userPresetsStr = settings.getString("user_presets", "");

        if(!userPresetsStr.equals("")){
            String[] userPresets = userPresetsStr.split(";");
            for(int j = 0; j < userPresets.length; j++){
                if(presetConfigInfo.getPaidPresetId().equals(userPresets[j])){
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public void sortArrayByOrderBy(){
        int min = 0;
        int minIndex = 0;
        int previousMin = -1;
        ArrayList<PresetConfigInfo> helperArray = new ArrayList<PresetConfigInfo>();
        for(int i = 0; i < mConfigInfoArray.size(); i++){

            min = Integer.MAX_VALUE;
            for(int j = 0; j < mConfigInfoArray.size(); j++){
                if(mConfigInfoArray.get(j).getOrderBy() < min
                    && mConfigInfoArray.get(j).getOrderBy() > previousMin) {
                    min = mConfigInfoArray.get(j).getOrderBy();
                    minIndex = j;
                }
            }
            previousMin = min;

            helperArray.add(mConfigInfoArray.get(minIndex));
        }

        // helperArray is built in ascending orderBy, so copying it backwards leaves the list in
        // descending orderBy order.
        mConfigInfoArray = new ArrayList<PresetConfigInfo>();
        for(int i = helperArray.size() - 1; i >= 0; i--){
            mConfigInfoArray.add(helperArray.get(i));
        }
    }
}
