// Stand-in for Google Analytics for Android v2: a tracker that sends nothing.
package com.google.analytics.tracking.android;

public class Tracker {
    Tracker() {
    }

    public void sendEvent(String category, String action, String label, Long value) {
    }
}
