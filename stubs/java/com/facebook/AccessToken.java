// Stand-in for the Facebook SDK: an access token; its text carries the profile of the account it was issued for.
package com.facebook;

public final class AccessToken {
    private final String mToken;

    public AccessToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
