/*
 * Static helpers that turn preset config data into PresetConfigInfo objects and back.
 * loadPresetConfigInfo reads a JSON file, parses it and fills in an empty creator. The Gson pair
 * round-trips the object through a string, which is how CreateFeedPostFragment receives it in a
 * Bundle.
 */
package com.calrozo.sellebex24base.fragments.shareCustomPreset;

import com.google.gson.Gson;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.myutillibrary.systemUtils.FileSystemUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareAndFeedUtils {
    public static PresetConfigInfo loadPresetConfigInfo(File presetConfigFile, String createdBy) throws JSONException {
        String presetConfigContent = FileSystemUtils.readFileAsString(presetConfigFile.getAbsolutePath());
        JSONObject presetConfigJsonObject = new JSONObject(presetConfigContent);

        PresetConfigInfo configInfo = new PresetConfigInfo();
        configInfo.parseFromJSONObject(presetConfigJsonObject, true);
        fixCreatedBy(configInfo, createdBy);

        return configInfo;
    }

    public static void fixCreatedBy(PresetConfigInfo configInfo, String createdBy) {
        // Only an empty creator is replaced, so a creator already in the file is kept.
        if (configInfo.getCreatedBy().equals("")) {
            configInfo.setCreatedBy(createdBy);
        }
    }

    public static String serializeCustomPresetConfigInfo(PresetConfigInfo configInfo) {
        Gson gson = new Gson();
        return gson.toJson(configInfo);
    }

    public static PresetConfigInfo deserializeCustomPresetConfigInfo(String value) {
        Gson gson = new Gson();
        PresetConfigInfo presetConfigInfo = gson.fromJson(value, PresetConfigInfo.class);
        return presetConfigInfo;
    }

    public static boolean checkIfPresetAlreadyShared(PresetConfigInfo configInfo) {
        // A preset counts as shared only when both the deep link and the preset id are non-empty;
        // for example, a link with an empty id returns false.
        if (configInfo.deepLink.equals("") || configInfo.customPresetId.equals("")) return false;

        return true;
    }
}
