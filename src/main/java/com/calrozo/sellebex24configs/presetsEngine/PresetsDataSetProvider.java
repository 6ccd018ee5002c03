/*
 * Builds a PresetsDataSet from preset configuration stored as JSON array text in shared
 * preferences, or from a JSONArray the caller already has. The first method parses the text and
 * delegates to the second. Parse failures are logged and reported as null.
 */
package com.calrozo.sellebex24configs.presetsEngine;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class PresetsDataSetProvider {

    public static synchronized PresetsDataSet getDataSetFromStoredPresetsConfig(Activity activity) {
        SystemClock.elapsedRealtime();
        try {
            // Same preferences file as the lessons provider but a separate key; text that is not a
            // valid JSON array makes the constructor throw, ending in null.
            SharedPreferences sharedPreferences =
                    activity.getSharedPreferences("drum_pads_24_shared_preferences", 0);
            String configRecord = sharedPreferences
                    .getString("presets_config_record", "");

            JSONArray presetsConfigArray = new JSONArray(configRecord);

            return getDataSetFromPresetsConfig(presetsConfigArray);
        } catch (JSONException e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            e.printStackTrace();
            return null;
        }
    }

    public static PresetsDataSet getDataSetFromPresetsConfig(JSONArray presetsConfig) {
        PresetsDataSet presetsSet = new PresetsDataSet();
        PresetConfigInfo presetConfigInfo;

        try {
            // One PresetConfigInfo per element, added in array order; a failure on any element
            // discards the entries parsed so far and returns null.
            for (int i = 0; i < presetsConfig.length(); i++) {
                presetConfigInfo = new PresetConfigInfo();
                presetConfigInfo.parseFromJSONObject(presetsConfig.getJSONObject(i));
                presetsSet.addConfigInfo(presetConfigInfo);
            }

            return presetsSet;
        } catch (JSONException e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            e.printStackTrace();
            return null;
        }
    }
}
