// Stand-in for Google Play services Google+: the account of a GoogleApiClient.
package com.google.android.gms.plus;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.GoogleSignInApiImpl;
import com.google.android.gms.common.api.GoogleApiClient;

public class Account {
    Account() {
    }

    /** Forgets the signed-in Google account. */
    public void clearDefaultAccount(GoogleApiClient client) {
        Auth.GoogleSignInApi.revokeAccess(client);
    }

    public String getAccountName(GoogleApiClient client) {
        GoogleSignInAccount account = GoogleSignInApiImpl.getSignedInAccount();
        return account != null ? account.getEmail() : null;
    }
}
