/*
 * Builds a PresetsDataSet from a JSON array of preset objects, either passed in or read as text
 * from the activity's preferences. Each element is parsed into a PresetConfigInfo and added in
 * array order; sorting happens later, on the first read from the data set.
 */
package com.calrozo.sellebex24base.presetsEngine;

import android.app.Activity;
import android.content.SharedPreferences;

import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.sellebex24soundlibrary.PresetConfigInfo;

import org.json.JSONArray;
import org.json.JSONException;

public class PresetsDataSetProvider {

    public synchronized static PresetsDataSet getDataSetFromStoredPresetsConfig(Activity activity) {

        PresetsDataSet presetsDataSet = null;
        try {
            SharedPreferences preferences = activity.getPreferences(0);
            // If this text does not parse as a JSON array, the exception is logged and null is
            // returned instead of a data set.
            String currentPresetsConfig = preferences.getString("presets_config_record", "");

            JSONArray presetArray = new JSONArray(currentPresetsConfig);
            presetsDataSet = getDataSetFromPresetsConfig(presetArray);

        } catch (JSONException e) {
            MiscUtils.logException(e);
            e.printStackTrace();
        }

        return presetsDataSet;
    }

    public static PresetsDataSet getDataSetFromPresetsConfig(JSONArray presetArray) {

        PresetsDataSet presetsDataSet = new PresetsDataSet();

        // One malformed element discards the whole set: the method returns null rather than the
        // presets parsed so far.
        try {
            for (int i = 0; i < presetArray.length(); i++) {
                PresetConfigInfo configInfo = new PresetConfigInfo();
                configInfo.parseFromJSONObject(presetArray.getJSONObject(i));

                presetsDataSet.addConfigInfo(configInfo);
            }

        } catch (JSONException e) {
            MiscUtils.logException(e);
            e.printStackTrace();
            return null;
        }

        return presetsDataSet;

    }
}
