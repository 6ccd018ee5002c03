/*
 * Turns a parsed PresetConfigInfo into the player's form: sidechain level, attack and release as
 * ints, and a PadInfo array ordered by pad id. Any exception during the conversion is logged and
 * swallowed, so the caller still gets an object, possibly with mPadsInfoArray null or only partly
 * filled. The tempo is not read from the preset; it starts at the library default and changes only
 * through setBpm.
 */
package com.calrozo.sellebex24soundlibrary;

import android.util.Log;

import org.json.JSONArray;

public class PresetConfig {

    String mId;
    int mBpm = SoundLibraryConstants.LDP_DEFAULT_BPM;
    PadInfo[] mPadsInfoArray;
    int mSidechainLevel, mSidechainAttack, mSidechainRelease;

    /**
     * Converts preset from backend format to dp24 internal format
     * @param presetConfigInfo parsed preset config
     */
    public PresetConfig(PresetConfigInfo presetConfigInfo) {

        try {
            mId = presetConfigInfo.getId();

            // These strings default to "0" in PresetConfigInfo when absent. A non-numeric value
            // throws here, and through the catch below leaves mPadsInfoArray null.
            mSidechainLevel = Integer.parseInt(presetConfigInfo.getSidechainLevel());
            mSidechainAttack = Integer.parseInt(presetConfigInfo.getSidechainAttack());
            mSidechainRelease = Integer.parseInt(presetConfigInfo.getSidechainRelease());

            JSONArray jsonPadsInfoArray = presetConfigInfo.getPadsInfo();

            mPadsInfoArray = new PadInfo[jsonPadsInfoArray.length()];
            for (int i=0; i<jsonPadsInfoArray.length(); i++) {
                PadInfo pi = new PadInfo(jsonPadsInfoArray.getJSONObject(i));
                mPadsInfoArray[i] = pi;
            }

            // sort pads by id
            for (int k=0; k<jsonPadsInfoArray.length(); k++) {
                // Selection sort by ascending id: ids {3, 1, 2} become {1, 3, 2} after k = 0 and
                // {1, 2, 3} after k = 1. After the sort, getPadColor(0) addresses the pad with the
                // lowest id.
                int minIndex = k;
                for (int j=k+1; j<jsonPadsInfoArray.length(); j++) {
                    if (mPadsInfoArray[j].mId < mPadsInfoArray[minIndex].mId) {
                        minIndex = j;
                    }
                }

                PadInfo buf = mPadsInfoArray[k];
                mPadsInfoArray[k] = mPadsInfoArray[minIndex];
                mPadsInfoArray[minIndex] = buf;
            }

        }
        catch (Exception e) {
            Log.e("DP24", "Error converting preset config to internal format");
            e.printStackTrace();
        }
    }

    public int getPadColor(int padNum) {
        return mPadsInfoArray[padNum].getPadColor();
    }

    public PadInfo[] getPadsInfoArray() {
        return mPadsInfoArray;
    }

    public int getSidechainAttack () {
        return mSidechainAttack;
    }
    public int getSidechainRelease () {
        return mSidechainRelease;
    }

    public int getSidechainLevel () {
        return mSidechainLevel;
    }

    public int getBpm() {
        return mBpm;
    }

    public void setBpm(int bmp) {
        mBpm = bmp;
    }

}
