package com.calrozo.sellebex24configs.presetsEngine;

import android.app.Activity;

import com.calrozo.FileSystemHelper;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.sellebex24presets.PresetConfigInfo;

import java.util.ArrayList;
import java.util.HashSet;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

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
     * The user's purchased paid preset ids (LocalUserData, from the server) are separated by ";",
     * so "a;b" yields "a" and "b". A preset counts as purchased only when its paid id equals one of
     * them exactly. An empty record means nothing is purchased.
     */
    public static boolean isPresetPurchased(Activity activity, PresetConfigInfo presetConfigInfo){
        boolean result = false;

        String userPresetsStr = LocalUserData.getPurchasedPresets();

        if(userPresetsStr != null && !userPresetsStr.equals("")){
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

    /**
     * The presets of this set whose files are on the device, in this set's order.
     */
    public PresetsDataSet getDownloadedPresetsSubset(Activity activity){
        PresetsDataSet subset = new PresetsDataSet();
        for (int i = 0; i < getSize(); i++) {
            PresetConfigInfo info = getPresetConfigInfo(i);
            if (FileSystemHelper.isPresetDownloaded(activity, info.getId(), true)) {
                subset.addConfigInfo(info);
            }
        }
        return subset;
    }

    /**
     * The paid presets of this set that the user has bought.
     */
    public PresetsDataSet getPurchasedPresetsSubset(Activity activity){
        PresetsDataSet subset = new PresetsDataSet();
        for (int i = 0; i < getSize(); i++) {
            PresetConfigInfo info = getPresetConfigInfo(i);
            if (!info.getPaidPresetId().equals("") && isPresetPurchased(activity, info)) {
                subset.addConfigInfo(info);
            }
        }
        return subset;
    }

    /**
     * The presets of this set whose ids are in favouritePresetIds.
     */
    public PresetsDataSet getFavouritePresetsSubset(ArrayList<String> favouritePresetIds){
        PresetsDataSet subset = new PresetsDataSet();
        for (int i = 0; i < getSize(); i++) {
            PresetConfigInfo info = getPresetConfigInfo(i);
            if (favouritePresetIds != null && favouritePresetIds.contains(info.getId())) {
                subset.addConfigInfo(info);
            }
        }
        return subset;
    }

    /**
     * The presets of this set (the stored presets config) made by the artist (createdBy, case
     * ignored).
     */
    public PresetsDataSet getDownloadedPresetsByArtist(String artistName){
        PresetsDataSet subset = new PresetsDataSet();
        for (int i = 0; i < getSize(); i++) {
            PresetConfigInfo info = getPresetConfigInfo(i);
            if (artistName != null && info.getCreatedBy() != null && info.getCreatedBy().equalsIgnoreCase(artistName)) {
                subset.addConfigInfo(info);
            }
        }
        return subset;
    }

    /**
     * The presets of this set whose lowercased id is in allowedNames.
     */
    public PresetsDataSet getPresetsByFilter(HashSet<String> allowedNames){
        PresetsDataSet subset = new PresetsDataSet();
        for (int i = 0; i < getSize(); i++) {
            PresetConfigInfo info = getPresetConfigInfo(i);
            if (allowedNames.contains(info.getId().toLowerCase())) { // search results are keyed by (lowercased) preset id
                subset.addConfigInfo(info);
            }
        }
        return subset;
    }

    public void sortArrayByOrderBy(){
        int min = 0;
        int minIndex = 0;
        boolean[] used = new boolean[mConfigInfoArray.size()];
        ArrayList<PresetConfigInfo> helperArray = new ArrayList<PresetConfigInfo>();
        for(int i = 0; i < mConfigInfoArray.size(); i++){

            min = Integer.MAX_VALUE;
            minIndex = -1;
            for(int j = 0; j < mConfigInfoArray.size(); j++){
                if(!used[j]
                    && (minIndex == -1 || mConfigInfoArray.get(j).getOrderBy() <= min)) {
                    min = mConfigInfoArray.get(j).getOrderBy();
                    minIndex = j;
                }
            }
            used[minIndex] = true;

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
