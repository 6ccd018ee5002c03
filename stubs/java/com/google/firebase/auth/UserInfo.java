// Stand-in for the Firebase Auth SDK: one sign-in provider of a user.
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();
}
