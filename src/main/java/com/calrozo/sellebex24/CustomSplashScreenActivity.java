/*
 * Splash screen that routes launches to CustomMainActivity. In onCreate, after the base setup, it
 * reads the launching intent twice. A view intent's URL yields a preset name for
 * BranchAndDeepLinkWorker, and shortcut extras set static fields on MainActivity.
 */
package com.calrozo.sellebex24;

import android.content.Intent;
import android.os.Bundle;

import com.calrozo.sellebex24base.SplashScreenActivity;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.workers.BranchAndDeepLinkWorker;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

public class CustomSplashScreenActivity extends SplashScreenActivity {

    @Override
    protected Intent getMainActivityLaunchIntent() {

        Intent mainActivityIntent = new Intent();

        mainActivityIntent.setClass(this, CustomMainActivity.class);
        return mainActivityIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onNewGoogleIndexingIntent(getIntent());
        onNewShortcutIntent(getIntent());
    }

    public void onNewGoogleIndexingIntent(Intent intent) {

        final String action = intent.getAction();
        final String data = intent.getDataString();
        if (Intent.ACTION_VIEW.equals(action) && data != null) {

            // Takes the text after the last slash. For "app/presets/deep_house?src=a" this gives
            // "deep_house?src=a", and the query strip below leaves "deep_house". With no slash,
            // lastIndexOf returns -1 and the whole string is kept.
            String presetHttpName = data.substring(data.lastIndexOf("/") + 1);

            // remove query part from deep-link preset name
            if (presetHttpName.contains("?")) {
                presetHttpName = presetHttpName.substring(0, presetHttpName.indexOf("?"));
            }

            BranchAndDeepLinkWorker.setGoogleDeepLinkOpenPresetHttpName(presetHttpName);

            MiscUtils.log("Google indexing product id:" + presetHttpName, false);
        }
    }

    public void onNewShortcutIntent(Intent intent) {

        Bundle extras = intent.getExtras();

        // This flag is reassigned on every call, so an intent without the key resets it to false.
        // The preset field below is only written when its key is present and otherwise keeps its
        // previous value.
        MainActivity.shortcut_action_navigate_to_menu = extras != null && extras.containsKey("SHORTCUT_SHOW_MENU");

        if (extras != null && extras.containsKey("SHORTCUT_SHOW_PRESET")) {
            MainActivity.shortcut_action_navigate_to_preset_preview = extras.getString("SHORTCUT_SHOW_PRESET");
        }
    }
}
