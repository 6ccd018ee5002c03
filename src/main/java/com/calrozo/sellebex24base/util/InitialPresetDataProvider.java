/*
 * Saves and reads the last opened preset id and project directory name in one private
 * SharedPreferences file, and builds PresetConfigInfo objects for project folders in the
 * user_presets special directory. Writes use apply(), so they reach disk asynchronously, but later
 * reads in the same process see the new values at once.
 */
package com.calrozo.sellebex24base.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.calrozo.FileSystemHelper;
import com.calrozo.sellebex24presets.PresetConfigInfo;

import java.io.File;

public class InitialPresetDataProvider {

    /**
     * Stored under "last_preset_id"; it overwrites any earlier value.
     */
    public static void setLastOpenedPresetId(Activity activity, String learnedPresetId) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        preferencesEditor.putString("last_preset_id", learnedPresetId);
        preferencesEditor.apply();
    }

    public static String getLastOpenedPresetId(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
        // Returns "1" until an id has been saved.
        return sharedPreferences.getString("last_preset_id", "1");
    }

    public static void setLastOpenedProjectName(Activity activity, String lastOpenedProjectDirName) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        preferencesEditor.putString("last_opened_project_dir", lastOpenedProjectDirName);
        preferencesEditor.apply();
    }

    public static String getLastOpenedProjectName(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
        // An empty string means no project was recorded; getLastOpenedProjectConfig treats it that
        // way.
        return sharedPreferences.getString("last_opened_project_dir", "");
    }

    /**
     * Returns null when no name is stored; otherwise it builds the config from user_presets/<name>
     * without checking that the folder exists.
     */
    public static PresetConfigInfo getLastOpenedProjectConfig(Activity activity) {
        String lastOpenedProjectName = getLastOpenedProjectName(activity);
        if (lastOpenedProjectName.equals("")) {
            return null;
        } else {
            File userPresetsDir = FileSystemHelper.getSpecialDirectory("/user_presets/");
            File projectDir = new File(userPresetsDir, lastOpenedProjectName);
            PresetConfigInfo configInfo = new PresetConfigInfo(activity, projectDir, true);
            return configInfo;
        }
    }

    /**
     * Same lookup as getLastOpenedProjectConfig, but with the caller's project name in place of
     * the stored one.
     */
    public static PresetConfigInfo getMixProjectConfig(Activity activity, String projectName) {
        File userPresetsDir = FileSystemHelper.getSpecialDirectory("/user_presets/");
        File projectDir = new File(userPresetsDir, projectName);
        PresetConfigInfo configInfo = new PresetConfigInfo(activity, projectDir, true);
        return configInfo;
    }
}
