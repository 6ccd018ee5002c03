// Stand-in for Google Play services (base): outcome of a GoogleApiClient connection attempt.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /** The stand-in has no account chooser to resolve a failure with. */
    public boolean hasResolution() {
        return false;
    }

    /**
     * Always throws, unlike Play services, which returns without doing anything when there is no
     * resolution.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution");
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + (mErrorCode == SUCCESS ? "SUCCESS"
                : mErrorCode == SIGN_IN_REQUIRED ? "SIGN_IN_REQUIRED" : "UNKNOWN_ERROR_CODE(" + mErrorCode + ")")
                + ", resolution=null, message=null}";
    }
}
