// Stand-in for the Firebase Auth SDK: builds email+password credentials.
package com.google.firebase.auth;

public class EmailAuthProvider {
    private EmailAuthProvider() {
    }

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential("password", email, password);
    }
}
