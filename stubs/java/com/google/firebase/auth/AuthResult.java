// Stand-in for the Firebase Auth SDK: result of a sign-in or sign-up.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
