// Stand-in for the YouTube Android Player API: asks whether the YouTube app is installed.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.PackageManager;

public final class YouTubeIntents {
    private YouTubeIntents() {
    }

    public static boolean canResolvePlayVideoIntent(Context context) {
        try {
            // Only checks that the YouTube package is installed, not whether its version supports
            // the intent.
            context.getPackageManager().getPackageInfo("com.google.android.youtube", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
