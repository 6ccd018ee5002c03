/*
 * Builds a PresetsDataSet from a JSON array of preset configs, either passed in directly or read
 * from the activity's private preferences under "presets_config_record". Each element is parsed
 * into a PresetConfigInfo and appended in array order. PresetsDataSet sorts its list only on the
 * first indexed read. A JSONException anywhere logs the error and yields null, never a partially
 * filled set.
 */
package com.calrozo.sellebex24baseapp.selleBexAppStructure.presetsEngine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.calrozo.sellebex24constants.MiscUtils;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSet;

import org.json.JSONArray;
import org.json.JSONException;

public class PresetsDataSetProvider {

    /**
     * getJSONObject throws when an element is not a JSON object, which discards the whole set.
     */
    public static PresetsDataSet getDataSetFromPresetsConfig(JSONArray presetsConfig) {
        PresetsDataSet result = new PresetsDataSet();

        try {
            for (int i = 0; i < presetsConfig.length(); i++) {
                PresetConfigInfo presetConfigInfo = new PresetConfigInfo();
                presetConfigInfo.parseFromJSONObject(presetsConfig.getJSONObject(i));
                result.addConfigInfo(presetConfigInfo);
            }
        } catch (JSONException e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Synchronized on the class, so concurrent callers read and parse one at a time.
     */
    public synchronized static PresetsDataSet getDataSetFromStoredPresetsConfig(Activity activity) {
        PresetsDataSet result = null;

        try {
            SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
            String presetsConfigRecord = sharedPref.getString("presets_config_record", "");
            // A record that does not parse as a JSON array throws here; it is logged and null is
            // returned.
            JSONArray storedPresetsConfig = new JSONArray(presetsConfigRecord);
            result = getDataSetFromPresetsConfig(storedPresetsConfig);
        } catch (JSONException e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            e.printStackTrace();
        }

        return result;
    }
}
