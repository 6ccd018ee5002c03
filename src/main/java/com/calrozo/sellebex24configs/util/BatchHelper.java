/*
 * Reports whether a preset id appears among the semicolon-separated ids stored under
 * "batch_add_presets" in the app's private shared preferences.
 */
package com.calrozo.sellebex24configs.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class BatchHelper {
    public static boolean isPresetUnlockedByBatchBonus(Activity activity, String presetId) {
        SharedPreferences prefs = activity.getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
        String batchAddPresets = prefs.getString("batch_add_presets", "");
        if (batchAddPresets.equals("")) {
            return false;
        } else {
            // Matching is exact per entry: with "a;b" stored, "b" returns true while " b" and
            // "a;b" return false.
            String[] splitPresets = batchAddPresets.split(";");
            for (String p : splitPresets) {
                if (p.equals(presetId)) {
                    return true;
                }
            }
        }
        return false;
    }

}
