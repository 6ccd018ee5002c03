// Stand-in for the BaseGameUtils helper of the Google Play games samples: handles a failed GoogleApiClient connection.
package com.calrozo.sellebex24.googleServicesHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class BaseGameUtils {

    /**
     * Starts the resolution of the failure if it has one and returns true; otherwise shows
     * fallbackErrorMessage and returns false.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result,
                                                   int requestCode, String fallbackErrorMessage) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                client.connect();
                return false;
            }
        }
        // This stub always shows the fallback message; the samples' helper first tries the Play
        // services error dialog for the result's error code.
        if (activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity).setMessage(fallbackErrorMessage)
                    .setNeutralButton(android.R.string.ok, null).create().show();
        }
        return false;
    }
}
