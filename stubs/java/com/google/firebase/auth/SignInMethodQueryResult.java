// Stand-in for the Firebase Auth SDK: sign-in methods registered for an email.
package com.google.firebase.auth;

import java.util.List;

public interface SignInMethodQueryResult {
    List<String> getSignInMethods();
}
