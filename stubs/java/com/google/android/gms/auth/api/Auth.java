// Stand-in for Google Play services (auth): entry points of Google sign-in.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.GoogleSignInApiImpl;
import com.google.android.gms.common.api.Api;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final com.google.android.gms.auth.api.signin.GoogleSignInApi GoogleSignInApi = new GoogleSignInApiImpl();

    private Auth() {
    }
}
