// Stand-in for the Firebase Auth SDK: a provider credential (email+password, Google id token or Facebook token).
package com.google.firebase.auth;

public class AuthCredential {
    final String mProvider;
    final String mFirst;
    final String mSecond;

    AuthCredential(String provider, String first, String second) {
        mProvider = provider;
        mFirst = first;
        mSecond = second;
    }
}
