// Stand-in for Google Analytics for Android v2: activity start/stop tracking that sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {
    private static final EasyTracker sInstance = new EasyTracker();

    private EasyTracker() {
    }

    public static EasyTracker getInstance() {
        return sInstance;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
