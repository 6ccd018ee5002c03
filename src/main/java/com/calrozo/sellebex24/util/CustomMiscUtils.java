/*
 * Sends MiscUtils log messages to Firebase Crashlytics, prefixed "DP24 " or, for errors, "DP24
 * !!ERROR!! ". Any exception raised while logging is swallowed, so callers never see it.
 */
package com.calrozo.sellebex24.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

public class CustomMiscUtils extends MiscUtils {

    protected void crashlyticsLog(String message, boolean isError) {

        try {
            String stringToLog = (isError ? "DP24 !!ERROR!! " : "DP24 ") + message;
            FirebaseCrashlytics.getInstance().log(stringToLog);
        } catch (Exception e) {
            // logging failures are ignored
        }
    }
}
