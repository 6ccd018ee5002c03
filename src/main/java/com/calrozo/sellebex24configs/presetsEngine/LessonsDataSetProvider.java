/*
 * Builds a LessonsDataSet either from JSON array text stored in shared preferences or from an
 * already parsed JSONArray. The stored path reads the text and hands the parsed array to the
 * second method. Both log and return null when JSON parsing fails.
 */
package com.calrozo.sellebex24configs.presetsEngine;

import android.app.Activity;
import android.content.SharedPreferences;

import com.calrozo.sellebex24presets.LessonConfigInfo;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class LessonsDataSetProvider {

    /**
     * Synchronized on the class, so concurrent callers read and parse one at a time. Mode 0 is the
     * private mode; text that is not a valid JSON array makes the constructor throw, ending in
     * null.
     */
    public static synchronized LessonsDataSet getDataSetFromStoredPresetsConfig(Activity activity) {
        try {
            SharedPreferences sharedPreferences =
                    activity.getSharedPreferences("drum_pads_24_shared_preferences", 0);
            String configRecord = sharedPreferences
                    .getString("lessons_config_record", "");

            JSONArray presetsConfigArray = new JSONArray(configRecord);

            return getDataSetFromPresetsConfig(presetsConfigArray);
        } catch (JSONException e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            e.printStackTrace();
            return null;
        }
    }

    public static LessonsDataSet getDataSetFromPresetsConfig(JSONArray presetsConfig) {
        LessonsDataSet presetsSet = new LessonsDataSet();
        LessonConfigInfo lessonConfigInfo;

        // Any element that is not a JSON object, or whose parse throws JSONException, makes the
        // whole result null rather than a partial set.
        try {
            for (int i = 0; i < presetsConfig.length(); i++) {
                lessonConfigInfo = new LessonConfigInfo();
                lessonConfigInfo.parseFromJSONObject(presetsConfig.getJSONObject(i));
                presetsSet.addConfigInfo(lessonConfigInfo);
            }

            return presetsSet;
        } catch (JSONException e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            e.printStackTrace();
            return null;
        }
    }
}
