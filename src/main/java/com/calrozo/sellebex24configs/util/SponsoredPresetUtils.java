/*
 * Tracks how often each sponsored preset's screen was shown and decides whether to show it again.
 * The count is kept in default shared preferences under one key as "id:count;" entries.
 * saveShownSponsoredScreen appends "id:1;" for an id with no entry and otherwise delegates to
 * incSponsoredPresetCounter, which rebuilds the string with that entry's count plus one.
 * shouldShowSponsoredScreen reads the same key: a sponsored preset with no entry is shown,
 * otherwise only when its count is a multiple of SHOW_SPONSORED_DIALOG_EVERY_N_TIMES.
 */
package com.calrozo.sellebex24configs.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calrozo.sellebex24presets.PresetConfigInfo;

public class SponsoredPresetUtils {
    //Show sponsored dialog every N-th time
    private static final int SHOW_SPONSORED_DIALOG_EVERY_N_TIMES = 2;

    public static void incSponsoredPresetCounter(Activity activity, int presetId) {
        SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(activity);
        // When the key is absent, the string is seeded with a placeholder entry for id 0 with
        // count 0.
        String prefsValue = pref.getString("prefs_shown_sponsored_presets", "0:0;");
        String[] splitPrefs = prefsValue.split(";");
        String newPrefsValue = "";
        for (int i = 0; i < splitPrefs.length; i++) {
            String[] currentPresetsData = splitPrefs[i].split(":");
            if (currentPresetsData[0].equals("" + presetId)) {
                // Example: stored "0:0;5:1;" with presetId 5 becomes "0:0;5:2;"; non-matching
                // entries are copied unchanged, with their ";" restored.
                newPrefsValue = newPrefsValue + presetId + ":" + (Integer.parseInt(currentPresetsData[1]) + 1) + ";";
            } else {
                newPrefsValue = newPrefsValue + splitPrefs[i] + ";";
            }
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("prefs_shown_sponsored_presets", newPrefsValue);
        editor.apply();
    }

    public static void saveShownSponsoredScreen(Activity activity, int presetId) {
        SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(activity);
        String prefsValue = pref.getString("prefs_shown_sponsored_presets", "0:0;");
        String[] splitPrefs = prefsValue.split(";");
        for (int i = 0; i < splitPrefs.length; i++) {
            String[] currentPresetsData = splitPrefs[i].split(":");
            if (currentPresetsData[0].equals("" + presetId)) {
                //We found preset that was shown before - save showns in increment mode and return
                incSponsoredPresetCounter(activity, presetId);
                return;
            }
        }
        //We don't have record with current preset_id in prefs - add new entry with this id
        prefsValue = prefsValue + presetId + ":1;";

        //save new prefs to storage
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("prefs_shown_sponsored_presets", prefsValue);
        editor.apply();
    }

    public static boolean shouldShowSponsoredScreen(Activity activity, PresetConfigInfo preset) {
        if (!preset.isSponsored()) {
            return false;
        }
        SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(activity);
        String prefsValue = pref.getString("prefs_shown_sponsored_presets", "");
        String[] splitPrefs = prefsValue.split(";");
        for (int i = 0; i < splitPrefs.length; i++) {
            String[] currentPresetsData = splitPrefs[i].split(":");
            if (currentPresetsData[0].equals("" + preset.getId())) {
                // With N = 2, a stored count of 1 returns false and a count of 2 returns true.
                return Integer.parseInt(currentPresetsData[1]) % SHOW_SPONSORED_DIALOG_EVERY_N_TIMES == 0;
            }
        }
        // No entry for this id, including an absent key whose empty string splits into one empty
        // entry, means the screen is shown.
        return true;
    }
}
