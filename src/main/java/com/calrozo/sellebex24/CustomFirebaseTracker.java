/*
 * Sends analytics events, screen views, user properties and app-indexing data to Firebase for one
 * activity. The constructor fetches the analytics instance for that activity, and the three event
 * methods share one pattern: fill a Bundle, build the event name from the category and action with
 * prepareString, log it, then echo the name through MiscUtils.log. onDestroy nulls both fields, so
 * event, screen and user-property calls only work before it. The view-action and indexing methods
 * use the static App Indexing singletons and never touch the stored fields.
 */
package com.calrozo.sellebex24;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;
import com.calrozo.googleanalyticslibrary.FirebaseTrackerInterface;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

public class CustomFirebaseTracker implements FirebaseTrackerInterface {

    private Activity mActivity;
    private FirebaseAnalytics mFirebaseAnalytics;

    CustomFirebaseTracker(Activity activity) {

        mActivity = activity;

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        // The minimum session duration is in milliseconds, so activity must last one second before
        // Firebase counts a session.
        mFirebaseAnalytics.setMinimumSessionDuration(1000L);
    }

    /**
     * Lowercases the text, turns spaces into underscores and drops colons; for example "Main
     * Menu_Open: Pads" becomes "main menu_open: pads", then "main_menu_open:_pads", then
     * "main_menu_open_pads". A null input throws.
     */
    private String prepareString(String input) {

        return input.toLowerCase().replaceAll(" ", "_").replaceAll(":", "");
    }

    public void trackEvent(String categoryName, String actionName, String label) {

        Bundle bundle = new Bundle();
        if (label != null) {
            // Labels longer than 100 characters are cut to their first 100; a 150-character label
            // keeps characters 0 to 99.
            bundle.putString("Label", label.length() > 100 ? label.substring(0, 100) : label);
        }

        // The concatenation runs even when actionName is null, giving for example "settings_null"
        // for category "Settings". The check below then replaces it with "settings".
        String eventName = prepareString(categoryName + "_" + actionName);
        if (actionName == null) {
            eventName = prepareString(categoryName);
        }
        mFirebaseAnalytics.logEvent(eventName, bundle);
        MiscUtils.log("Firebase: " + eventName, false);
    }

    public void trackValuedEvent(String categoryName, String actionName, String value, String label) {

        Bundle bundle = new Bundle();
        if (value != null) {
            bundle.putString("Value", value);
        }
        if (label != null) {
            bundle.putString("Label", label.length() > 100 ? label.substring(0, 100) : label);
        }

        String eventName = prepareString(categoryName + "_" + actionName);
        if (actionName == null) {
            eventName = prepareString(categoryName);
        }
        mFirebaseAnalytics.logEvent(eventName, bundle);
        MiscUtils.log("Firebase: " + eventName, false);
    }

    /**
     * Unlike the other overload, this writes the label into the caller's own bundle, so that
     * bundle keeps the "Label" entry after the call.
     */
    public void trackValuedEvent(String categoryName, String actionName, String label, Bundle bundle) {

        if (label != null) {
            bundle.putString("Label", label.length() > 100 ? label.substring(0, 100) : label);
        }

        String eventName = prepareString(categoryName + "_" + actionName);
        if (actionName == null) {
            eventName = prepareString(categoryName);
        }
        mFirebaseAnalytics.logEvent(eventName, bundle);
        MiscUtils.log("Firebase: " + eventName, false);
    }

    public void onDestroy() {

        mActivity = null;
        mFirebaseAnalytics = null;
    }

    public void trackOpenScreen(String screenName) {

        // Screen tracking needs the stored activity. The null argument leaves the screen class
        // override unset.
        mFirebaseAnalytics.setCurrentScreen(mActivity, screenName, null);
    }

    public void setUserProperty(String propertyName, String propertyValue) {

        mFirebaseAnalytics.setUserProperty(propertyName, propertyValue);
    }

    public void setUserId(String userId) {

        mFirebaseAnalytics.setUserId(userId);
    }

    /**
     * Start and end each build a new Action from the same name and URL, so callers should pass
     * identical values to both calls to describe the same view.
     */
    private Action getPresetViewAction(String presetName, String appUrl) {

        return Actions.newView(presetName, appUrl);
    }

    public void logFirebasePresetViewActionStart(String presetName, String appUrl) {

        FirebaseUserActions.getInstance().start(getPresetViewAction(presetName, appUrl));
    }
    public void logFirebasePresetActionActionEnd(String presetName, String appUrl) {

        FirebaseUserActions.getInstance().end(getPresetViewAction(presetName, appUrl));
    }

    public void indexPreset(String presetName, String appUrl, String image, String description) {

        // The name, URL, image and description are passed through unchanged. The update call adds
        // the entry to the on-device index or refreshes an existing one.
        Indexable indexable = new Indexable.Builder()
                .setName(presetName)
                .setUrl(appUrl)
                .setImage(image)
                .setDescription(description)
                .build();
        FirebaseAppIndex.getInstance().update(indexable);
    }
}
