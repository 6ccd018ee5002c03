/*
 * Static helper that builds an ACTION_VIEW intent for a uri and starts it from the given context.
 */
package com.calrozo.myutillibrary.otherUtils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Helpers for system intents.
 */
public class AndroidUtils {

    /**
     * Opens the uri with ACTION_VIEW (browser, store app ...). Nothing happens when no app can
     * open it.
     */
    public static void launchViewIntent(Context context, Uri uri) {
        if (context == null || uri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Starting an activity from a context that is not an activity, such as the application,
        // requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MiscUtils.log("No app to open " + uri + ": " + e.getMessage(), false);
        }
    }
}
