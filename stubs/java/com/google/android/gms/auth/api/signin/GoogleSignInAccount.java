// Stand-in for Google Play services (auth): a Google account; a test names the account the next sign-in picks.
package com.google.android.gms.auth.api.signin;

import android.util.Base64;

import com.google.android.gms.auth.api.signin.internal.GoogleSignInApiImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

public class GoogleSignInAccount {
    private final String mId;
    private final String mEmail;
    private final String mDisplayName;

    private GoogleSignInAccount(String id, String email, String displayName) {
        mId = id;
        mEmail = email;
        mDisplayName = displayName;
    }

    /**
     * Test hook: the account the next interactive Google sign-in returns (the user picks it in
     * the chooser). With a null id, the next sign-in ends cancelled, as it does by default.
     */
    public static void setNextSignInForTest(String id, String email, String displayName) {
        GoogleSignInApiImpl.setNextAccount(id == null ? null : new GoogleSignInAccount(id, email, displayName));
    }

    public String getId() {
        return mId;
    }

    /** An unsigned JWT whose payload holds sub, email and name. */
    public String getIdToken() {
        try {
            JSONObject payload = new JSONObject();
            payload.put("sub", mId);
            payload.put("email", mEmail);
            payload.put("name", mDisplayName);
            return encode("{\"alg\":\"none\"}") + "." + encode(payload.toString()) + ".stand-in";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    private static String encode(String s) {
        return Base64.encodeToString(s.getBytes(Charset.forName("UTF-8")),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
