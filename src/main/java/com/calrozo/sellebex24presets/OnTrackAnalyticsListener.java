/*
 * Callback contract for reporting analytics events and crash-log messages, with every method left
 * to the implementing class.
 */
package com.calrozo.sellebex24presets;

public abstract class OnTrackAnalyticsListener {
    public abstract void onTrackAnalytics(String actionType, String elementType, boolean isSubscriber);
    public abstract void crashlyticsLog(String s, boolean withLogCat);
    public abstract void crashlyticsLogThrowable(String s);
}
