/*
 * Holds the playback settings of one pad: sample file name, color, loop and play-fully flags,
 * group, pitch, length and sidechain targets. A pad is either built blank from an id for a custom
 * sample or read from a preset config JSON object. For a config pad, validatePadInfo then checks
 * the ranges the values must keep. clone gives an independent copy that has its own sidechain
 * array, and the setters let callers edit a pad after loading.
 */
package com.calrozo.sellebex24presets;

import android.graphics.Color;

import com.calrozo.sellebex24constants.Constants;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PadInfo {

    private String mFileName;
    int mGroup;
    int mId;
    int[] mSidechain;
    boolean mLoop;
    int mPitch;
    String mColor;
    String mCustomPresetNameSource;
    boolean mIsCustomSample;

    boolean mPlayFully;
    boolean mUseSeparateSoundPool;
    private int mLength;

    /**
     * Builds an empty custom pad. The empty file name makes isSampleEmpty true, the single -1
     * entry is the same sidechain value used when a config gives none, and length stays 0.
     */
    public PadInfo(int id) {

        mUseSeparateSoundPool = false;
        mId = id;
        mFileName = "";
        mColor = "blue";
        mLoop = false;
        mGroup = 0;
        mPlayFully = false;
        mSidechain = new int[1];
        mSidechain[0] = -1;
        mPitch = 0;

        mCustomPresetNameSource = "";
        mIsCustomSample = true;
    }

    /**
     * Reads a pad from a preset config. id and color are required, and getInt or getString throw
     * JSONException when either is absent. The file name comes from "filename", or failing that
     * from the required "path" with its extension removed.
     */
    PadInfo(JSONObject padObject) throws JSONException {
        mUseSeparateSoundPool = false;

        mId = padObject.getInt("id");

        if (padObject.has("filename"))
            mFileName = padObject.getString("filename");
        else {
            String path = padObject.getString("path");
            mFileName = MiscUtils.getFileNameWithoutExtension(path);
        }

        mColor = padObject.getString("color");
        if (mColor.equals("")) {
            mColor = "blue";
        }


        // Only the integer 1 turns the flag on; 0 or any other number leaves it off, and the same
        // rule applies to playFully below.
        if (padObject.has("loop")) {
            mLoop = padObject.getInt("loop") == 1;
        }
        else {
            mLoop = false;
        }
        // Looping pads, and only those, start with the separate sound pool flag set; the setter
        // can change it later.
        mUseSeparateSoundPool = mLoop;

        if (padObject.has("group")) {
            mGroup = padObject.getInt("group");
        }
        else {
            mGroup = 0;
        }


        if (padObject.has("playFully")) {
            mPlayFully = padObject.getInt("playFully") == 1;
        }
        else {
            mPlayFully = false;
        }

        if (padObject.has("pitchValue")) {
            mPitch = padObject.getInt("pitchValue");
        }
        else {
            mPitch = 0;
        }

        // Without a length key, the field keeps its default 0.
        if (padObject.has("length"))
            mLength = padObject.getInt("length");

        // Pads loaded from a config count as non-custom samples, unlike the blank pads from the id
        // constructor.
        mIsCustomSample = false;

        try {
            String sidechainString = padObject.getString("sidechainTrigger");
            if (sidechainString.equals("")) {
                fillWithNoSidechain();
            }
            else {
                // Parses a comma list such as "2, 5" into {2, 5}, stripping the spaces from each
                // part before Integer.parseInt. A part that is not an integer throws
                // NumberFormatException out of the constructor, since only JSONException is
                // caught.
                String[] sidechainParts = sidechainString.split(",");
                mSidechain = new int[sidechainParts.length];
                for (int i = 0; i < mSidechain.length; i++) {
                    sidechainParts[i] = sidechainParts[i].replace(" ", "");
                    mSidechain[i] = Integer.parseInt(sidechainParts[i]);
                }
            }
        }
        catch (JSONException e) {
            // A missing sidechainTrigger key lands here and gets the single -1 entry.
            mSidechain = new int[1];
            mSidechain[0] = -1;
            fillWithNoSidechain();
        }
    }

    // Stops at the first invalid value and logs only that one
    public boolean validatePadInfo() {

        // The color must be one of the five names that getPadColor maps to 1 to 5.
        if (!mColor.equals("blue") && !mColor.equals("purple") && !mColor.equals("green")
                && !mColor.equals("orange") && !mColor.equals("red")) {

            String errorString = "Color value for pad id " + mId + " is invalid in preset config: " + mColor;
            MiscUtils.log(errorString, true);
            return false;
        }
        // Groups 0 to 4 are allowed, and 0 is also the value a missing group key gives.
        if (mGroup < 0 || mGroup > 4) {

            String errorString = "Group value for pad id " + mId + " is invalid in preset config: " + mGroup;
            MiscUtils.log(errorString, true);
            return false;
        }
        // Pitch is limited to -12 to 12 inclusive; for example, 13 fails here and the id check
        // below is never reached.
        if (mPitch > 12 || mPitch < -12) {

            String errorString = "Pitch value for pad id " + mId + " is invalid in preset config: " + mPitch;
            MiscUtils.log(errorString, true);
            return false;
        }
        // Ids run from 1 to Constants.LDP_NUM_SAMPLES inclusive.
        if (mId < 1 || mId > Constants.LDP_NUM_SAMPLES) {

            String errorString = "Id value for pad id " + mId + " is invalid in preset config";
            MiscUtils.log(errorString, true);
            return false;
        }

        return true;
    }

    private void fillWithNoSidechain() {
    }


    /**
     * Starts from the id constructor and then overwrites every field, so the copy matches this
     * pad. The sidechain array is cloned, so editing the copy's array leaves this pad's array
     * unchanged.
     */
    @Override
    public PadInfo clone() {
        PadInfo result = new PadInfo(mId);
        result.mId = mId;
        result.mFileName = mFileName;
        result.mColor = mColor;
        result.mLoop = mLoop;
        result.mGroup = mGroup;
        result.mPlayFully = mPlayFully;
        result.mSidechain = mSidechain.clone();
        result.mPitch = mPitch;
        result.mCustomPresetNameSource = mCustomPresetNameSource;
        result.mIsCustomSample = mIsCustomSample;
        result.mLength = mLength;
        result.mUseSeparateSoundPool = mUseSeparateSoundPool;

        return result;
    }


    public String getPadColorString() {
        return mColor;
    }

    /**
     * Maps the five color names to the codes 1 to 5. Any other name returns Color.BLACK, a
     * negative ARGB value that can't be mistaken for one of those codes.
     */
    public int getPadColor() {
        switch (mColor) {
            case "blue":
                return 1;
            case "purple":
                return 4;
            case "green":
                return 2;
            case "orange":
                return 3;
            case "red":
                return 5;
            default:
                return Color.BLACK;
        }
    }

    /**
     * Stores any string without checking it, so an unknown name only shows up in validatePadInfo
     * or as Color.BLACK from getPadColor.
     */
    public void setPadColor(String mPadColor) {
        this.mColor = mPadColor;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String mFileName) {
        this.mFileName = mFileName;
    }

    public boolean getLoop() {
        return mLoop;
    }

    public boolean getPlayFully() {
        return mPlayFully;
    }

    /**
     * Returns the stored array rather than a copy, so a caller that changes it changes this pad.
     */
    public int[] getSidechain() {
        return mSidechain;
    }

    /**
     * Keeps the caller's array reference rather than copying it.
     */
    public void setSidechain(int[] mSidechain) {
        this.mSidechain = mSidechain;
    }

    public int getGroup() {
        return mGroup;
    }

    public void setGroup(int group) {
        this.mGroup = group;
    }

    public void setPlayFully(boolean playFully) {
        this.mPlayFully = playFully;
    }

    public void setLoop(boolean loop) {
        this.mLoop = loop;
    }

    public int getLength() {
        return mLength;
    }

    public void setShouldUseSeparateSoundPool(boolean shouldUseSeparateSoundPool) {
        this.mUseSeparateSoundPool = shouldUseSeparateSoundPool;
    }

    public boolean shouldUseSeparateSoundPool() {
        return mUseSeparateSoundPool;
    }

    public int getId() {
        return mId;
    }

    public boolean isSampleCustom() {
        return mIsCustomSample;
    }

    /**
     * True only for an empty name, which is what a blank pad from the id constructor has.
     */
    public boolean isSampleEmpty() {
        return mFileName.equals("");
    }

    public int getPitch() {
        return mPitch;
    }

    public void setPitch(int pitch) {
        this.mPitch = pitch;
    }

    public void setId(int id) {
        this.mId = id;
    }
}
