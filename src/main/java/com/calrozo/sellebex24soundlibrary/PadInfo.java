/*
 * Builds one pad's settings from a JSON object and exposes them through getters; PresetConfig
 * creates one for each entry of a preset's pad list. Missing optional keys get defaults: no loop,
 * no play-fully and group 0. A missing id, filename or color makes the constructor throw
 * JSONException.
 */
package com.calrozo.sellebex24soundlibrary;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public class PadInfo {
    int mId;
    String mFileName;
    String mColor;
    boolean mLoop;
    boolean mPlayFully;
    int mGroup;
    int[] mSidechain;

    public PadInfo(JSONObject jsonPadObject) throws JSONException {
        mId = jsonPadObject.getInt("id");
        mFileName = jsonPadObject.getString("filename");

        // A name like "kick" becomes "kick.wav". The check is case-sensitive, so "kick.WAV"
        // becomes "kick.WAV.wav".
        if (!mFileName.endsWith(".wav")) {
            mFileName += ".wav";
        }
        mColor = jsonPadObject.getString("color");

        if (jsonPadObject.has("loop")) {
            // Only the value 1 turns looping on; 0, 2 or any other number leaves it off. playFully
            // below follows the same rule.
            mLoop = jsonPadObject.getInt("loop")==1;
        }
        else {
            mLoop = false;
        }

        if (jsonPadObject.has("group")) {
            mGroup = jsonPadObject.getInt("group");
        }
        else {
            mGroup = 0;
        }

        if (jsonPadObject.has("playFully")) {
            mPlayFully = jsonPadObject.getInt("playFully")==1;
        }
        else {
            mPlayFully = false;
        }

        // A comma list such as "1, 3" becomes {1, 3}, because spaces are stripped before parsing.
        // When the key is missing or empty, the array is {-1}.
        try {
            String sidechainString = jsonPadObject.getString("sidechainTrigger");
            if (sidechainString.equals("")) {
                sidechainString = "-1";
            }
            String[] stdSidechainValues = sidechainString.split(",");
            mSidechain = new int[stdSidechainValues.length];
            for (int i = 0; i<mSidechain.length; i++) {
                stdSidechainValues[i] = stdSidechainValues[i].replace(" ", "");
                // A non-numeric entry, or an empty one from input like "1,,3", makes parseInt
                // throw NumberFormatException. The JSONException handler below does not catch it,
                // so it leaves the constructor.
                mSidechain[i] = Integer.parseInt(stdSidechainValues[i]);
            }
        }
        catch (JSONException e) {
            mSidechain = new int[1];
            mSidechain[0] = -1;
        }

    }

    /**
     * Maps the color name to a code from 1 to 4, matching the LDP_PAD_COLOR_ constants. Names are
     * matched case-sensitively, so "Blue" or any unknown name yields Color.BLACK.
     */
    public int getPadColor() {
        int res;

        switch (mColor) {
            case "blue" : {
                res = 1;
                break;
            }
            case "green" : {
                res = 2;
                break;
            }
            case "orange" : {
                res = 3;
                break;
            }
            case "purple" : {
                res = 4;
                break;
            }
            default : {
                res = Color.BLACK;
                break;
            }
        }

        return res;
    }

    public String getFileName() {
        return mFileName;
    }

    public boolean getLoop() {
        return mLoop;
    }

    public boolean getPlayFully() {
        return mPlayFully;
    }

    /**
     * Returns the internal array itself, so a caller's changes to it show up in this pad.
     */
    public int[] getSidechain() {
        return mSidechain;
    }

    public int getGroup() {
        return mGroup;
    }

}
