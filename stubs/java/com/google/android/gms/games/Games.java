// Stand-in for Google Play services Games: the signed-in account name.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.GoogleSignInApiImpl;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {
    private Games() {
    }

    /**
     * Ignores client, unlike Play Games, which queries it.
     */
    public static String getCurrentAccountName(GoogleApiClient client) {
        GoogleSignInAccount account = GoogleSignInApiImpl.getSignedInAccount();
        return account != null ? account.getEmail() : null;
    }
}
