/*
 * Publishes a home-screen launcher shortcut for a preset that is not custom. addPresetShortcut
 * checks the current dynamic shortcuts for the preset id and trims the list. It then tags the
 * caller's intent with that id and builds the shortcut, using the cached cover image or a bundled
 * default picture as its icon.
 */
package com.calrozo.sellebex24base.workers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.yelp.android.webimageview.ImageLoader;

import java.util.Arrays;

public class ShortcutsWorker {
    public static void addPresetShortcut(Activity activity, PresetConfigInfo presetConfigInfo, Intent intent) {
        if (presetConfigInfo.isPresetCustom()) {
            return;
        }

        // ShortcutManager exists only from API 25, so on older devices the whole method does
        // nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);

            int shortcutsCount = shortcutManager.getDynamicShortcuts().size();

            // If this preset is already in the shortcuts, then exit
            for (int i = 0; i < shortcutsCount; i++) {
                // The shortcut id is the preset id, so a match means this preset already has a
                // dynamic shortcut and nothing changes, not even its position in the list.
                if (shortcutManager.getDynamicShortcuts().get(i).getId().equals(presetConfigInfo.getId())) {
                    return;
                }
            }

            // While there are more than 2 shortcuts, remove the last one
            while (shortcutsCount > 2) {
                // Drops the entry at the end of the list until two remain, so there are at most
                // three once the new one is added. For example, four existing go 4 → 3 → 2, then 3
                // after adding. The count is read again from the manager on each pass.
                shortcutManager.removeDynamicShortcuts(Arrays.asList(shortcutManager.getDynamicShortcuts().get(shortcutsCount - 1).getId()));
                shortcutsCount = shortcutManager.getDynamicShortcuts().size();
            }

            // The caller's intent is changed in place, and the preset id goes in as a string extra
            // for whatever handles the shortcut.
            intent.putExtra("SHORTCUT_SHOW_PRESET", "" + presetConfigInfo.getId());
            intent.setAction(Intent.ACTION_VIEW);

            // Falls back to the bundled default cover when the image cache has no bitmap for this
            // cover image.
            Bitmap iconBitmap = ImageLoader.imageCache.getBitmap(presetConfigInfo.getCoverImage(), 0, 0, -1);
            if (iconBitmap == null) {
                iconBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.img_menu_cover_default);
            }

            ShortcutInfo shortcut = new ShortcutInfo.Builder(activity, presetConfigInfo.getId())
                    .setShortLabel(presetConfigInfo.getName())
                    .setLongLabel(presetConfigInfo.getName())
                    .setIcon(Icon.createWithBitmap(iconBitmap))
                    .setIntent(intent)
                    .build();
            shortcutManager.addDynamicShortcuts(Arrays.asList(shortcut));
        }
    }
}
