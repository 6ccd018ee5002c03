// Stand-in for Google Play services (auth): implementation of Auth.GoogleSignInApi; keeps the signed-in Google account in memory.
package com.google.android.gms.auth.api.signin.internal;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApiImpl implements GoogleSignInApi {
    private static final int SIGN_IN_REQUIRED = 4;
    private static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount sNextAccount;
    private static GoogleSignInAccount sSignedInAccount;

    public static synchronized void setNextAccount(GoogleSignInAccount account) {
        sNextAccount = account;
    }

    /** Test hook: no signed-in account and none named for the next sign-in. */
    public static synchronized void resetForTest() {
        sNextAccount = null;
        sSignedInAccount = null;
    }

    /** The account of the last successful sign-in, until access is revoked; null when none. */
    public static synchronized GoogleSignInAccount getSignedInAccount() {
        return sSignedInAccount;
    }

    @Override
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    @Override
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        GoogleSignInAccount account = getSignedInAccount();
        return PendingResults.immediatePendingResult(account != null
                ? new GoogleSignInResult(account, new Status(0))
                : new GoogleSignInResult(null, new Status(SIGN_IN_REQUIRED)));
    }

    @Override
    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        synchronized (GoogleSignInApiImpl.class) {
            sSignedInAccount = null;
        }
        return PendingResults.immediatePendingResult(new Status(0));
    }

    /** Success with the account a test named (used once); otherwise the user cancelled. */
    @Override
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        synchronized (GoogleSignInApiImpl.class) {
            GoogleSignInAccount account = sNextAccount;
            if (account == null) {
                return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
            }
            sNextAccount = null;
            sSignedInAccount = account;
            return new GoogleSignInResult(account, new Status(0));
        }
    }
}
