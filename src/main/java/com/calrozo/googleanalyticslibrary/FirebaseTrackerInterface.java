/*
 * Declares the analytics operations a tracker implementation must provide. These cover a user ID
 * and user properties, screen opens, and category/action/label events whose value comes as a
 * string or a Bundle. They also cover logging the start and end of a preset action, indexing a
 * preset by id, name, class and path, and a teardown call.
 */
package com.calrozo.googleanalyticslibrary;

import android.os.Bundle;

public interface FirebaseTrackerInterface {

    void setUserId(String userId);
    void trackOpenScreen(String screenTag);
    void trackEvent(String category, String action, String label);
    void trackValuedEvent(String category, String action, String label, String value);
    void trackValuedEvent(String category, String action, String label, Bundle params);

    void logFirebasePresetViewActionStart(String presetName, String absolutePath);

    void logFirebasePresetActionActionEnd(String presetName, String fullPath);

    void onDestroy();

    void setUserProperty(String propertyName, String propertyValue);

    void indexPreset(String presetId, String presetName, String presetClass,
                     String absolutePath);
}
