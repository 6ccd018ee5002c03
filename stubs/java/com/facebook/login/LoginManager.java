// Stand-in for the Facebook SDK (login): a login "activity" whose result gives the account a test named, otherwise a cancel.
package com.facebook.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    /** Request code the SDK uses for its login activity. */
    public static final int LOGIN_REQUEST_CODE = 64206;

    private static final LoginManager sInstance = new LoginManager();
    private static JSONObject sNextProfile;

    private AccessToken mCurrentToken;
    private FacebookCallback<LoginResult> mLastCallback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return sInstance;
    }

    /**
     * Test hook: the Facebook account the next login returns when its activity result is
     * RESULT_OK (used once). With a null id, or without this call, the login ends cancelled.
     */
    public static void setNextLoginForTest(String id, String name, String email) {
        synchronized (LoginManager.class) {
            if (id == null) {
                sNextProfile = null;
                return;
            }
            try {
                JSONObject profile = new JSONObject();
                profile.put("id", id);
                profile.put("name", name);
                profile.put("email", email);
                sNextProfile = profile;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void logOut() {
        // Only the token kept here is cleared; the SDK's logOut() also clears the current
        // AccessToken and Profile.
        mCurrentToken = null;
    }

    /** Starts the login activity for result (request code LOGIN_REQUEST_CODE). */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent();
        intent.setClassName(activity, "com.facebook.FacebookActivity");
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        try {
            activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    FacebookCallback<LoginResult> callback = mLastCallback;
                    if (callback != null) {
                        callback.onError(new FacebookException("Log in attempt failed: FacebookActivity could not be started."));
                    }
                }
            });
        }
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).mLoginCallback = callback;
        mLastCallback = callback;
    }

    void onLoginResult(int resultCode, FacebookCallback<LoginResult> callback) {
        JSONObject profile;
        synchronized (LoginManager.class) {
            profile = resultCode == Activity.RESULT_OK ? sNextProfile : null;
            sNextProfile = null;
        }
        if (profile == null) {
            if (callback != null) {
                callback.onCancel();
            }
            return;
        }
        // This stub builds the token locally as three dot-separated parts, the middle one holding
        // the profile that GraphRequest reads back; the SDK's token comes from the server.
        mCurrentToken = new AccessToken(encode("{\"alg\":\"none\"}") + "." + encode(profile.toString()) + ".stand-in");
        if (callback != null) {
            callback.onSuccess(new LoginResult(mCurrentToken));
        }
    }

    private static String encode(String s) {
        return Base64.encodeToString(s.getBytes(Charset.forName("UTF-8")),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** What CallbackManager.Factory.create() returns. */
    public static final class CallbackManagerImpl implements CallbackManager {
        FacebookCallback<LoginResult> mLoginCallback;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            // The Intent data is ignored in this stub; the SDK reads the login outcome from it,
            // while here only the result code and the test hook decide.
            if (requestCode != LOGIN_REQUEST_CODE) {
                return false;
            }
            sInstance.onLoginResult(resultCode, mLoginCallback);
            return true;
        }
    }
}
