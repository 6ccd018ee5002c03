/*
 * Keeps a per-category count of sponsored-preset screens in one default SharedPreferences string
 * made of "id:count;" pairs. Saving either adds a category with count 1 or increments its existing
 * count. A sponsored category is shown when it has no entry or its count is even.
 */
package com.calrozo.sellebex24presets;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SponsoredPresetUtils {

    private static final int SHOW_SPONSORED_DIALOG_EVERY_N_TIMES = 2;

    /**
     * Rebuilds the entire list, incrementing every entry whose id matches and copying the others
     * unchanged, then commits it. For example, "3:1;5:2;" with id 5 becomes "3:1;5:3;". An absent
     * id leaves the list as it was, except that the default "0:0;" is then stored.
     */
    public static void incSponsoredPresetCounter(Activity activity, int categoryId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);

        String shownList = sp.getString("prefs_shown_sponsored_presets", "0:0;");
        String[] elements = shownList.split(";");
        String newList = "";
        for (int i = 0; i < elements.length; i++) {
            String[] pairs = elements[i].split(":");
            if (pairs[0].equals("" + categoryId)) {
                int value = Integer.parseInt(pairs[1]);
                value++;
                newList = newList + categoryId + ":" + value + ";";
            } else {
                newList = newList + elements[i] + ";";
            }
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("prefs_shown_sponsored_presets", newList);
        editor.commit();
    }

    /**
     * A new id is appended with count 1, so with no saved list, id 7 stores "0:0;7:1;".
     */
    public static void saveShownSponsoredScreen(Activity activity, int categoryId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        String shownList = sp.getString("prefs_shown_sponsored_presets", "0:0;");
        String[] elements = shownList.split(";");
        boolean found = false;
        for (int i = 0; i < elements.length; i++) {
            String[] pairs = elements[i].split(":");
            if (pairs[0].equals("" + categoryId)) {
                found = true;
                break;
            }
        }
        if (found) {
            incSponsoredPresetCounter(activity, categoryId);
        } else {
            shownList = shownList + categoryId + ":1;";
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("prefs_shown_sponsored_presets", shownList);
            editor.commit();
        }
    }

    /**
     * The default here is the empty string, which splits to one empty element that matches no id,
     * so a sponsored category with no entry shows. A count of 1 gives false and 2 gives true.
     * Non-sponsored categories never show.
     */
    public static boolean shouldShowSponsoredScreen(Activity activity, PresetConfigInfo categoryInfo) {
        if (categoryInfo.isSponsored()) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            String shownList = sp.getString("prefs_shown_sponsored_presets", "");
            String[] elements = shownList.split(";");
            for (int i = 0; i < elements.length; i++) {
                String[] pairs = elements[i].split(":");
                if (pairs[0].equals("" + categoryInfo.getId())) {
                    String str = pairs[1];
                    int value = Integer.parseInt(str);
                    return (value % SHOW_SPONSORED_DIALOG_EVERY_N_TIMES == 0);
                }
            }
            return true;
        } else {
            return false;
        }
    }
}
