// Stand-in for Google Play services (base): status code of an API call.
package com.google.android.gms.common.api;

public final class Status implements Result {
    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public boolean isSuccess() {
        return mStatusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        String name;
        switch (mStatusCode) {
            case 0: name = "SUCCESS"; break;
            case 4: name = "SIGN_IN_REQUIRED"; break;
            case 8: name = "INTERNAL_ERROR"; break;
            // Play services' Status names only common codes, so 12501 prints there as an unknown
            // status code.
            case 12501: name = "SIGN_IN_CANCELLED"; break;
            default: name = "unknown status code: " + mStatusCode;
        }
        return "Status{statusCode=" + name + ", resolution=null}";
    }
}
