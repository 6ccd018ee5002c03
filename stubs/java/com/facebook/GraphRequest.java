// Stand-in for the Facebook SDK: the Graph "me" request, answered on the main looper from the profile inside the access token.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken mToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        mToken = token;
        mCallback = callback;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /** Answers with the requested fields (all of id, name, email when no "fields" is given). */
    public void executeAsync() {
        final JSONObject profile = profile(mToken);
        JSONObject answer = null;
        if (profile != null) {
            answer = new JSONObject();
            // With no "fields" this stub answers id, name and email, while the Graph API's default
            // for /me gives only id and name.
            String fields = mParameters.getString("fields", "id,name,email");
            try {
                for (String field : fields.split(",")) {
                    String name = field.trim();
                    if (profile.has(name) && profile.optString(name).length() > 0) {
                        answer.put(name, profile.get(name));
                    }
                }
            } catch (JSONException e) {
                answer = null;
            }
        }
        final JSONObject object = answer;
        final GraphResponse response = new GraphResponse(object == null
                ? new FacebookRequestError("Invalid OAuth access token.") : null);
        // No network request is made and nothing is returned here; the SDK's executeAsync() calls
        // the Graph API and returns a GraphRequestAsyncTask.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onCompleted(object, response);
                }
            }
        });
    }

    private static JSONObject profile(AccessToken token) {
        if (token == null || token.getToken() == null) {
            return null;
        }
        String[] parts = token.getToken().split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            byte[] json = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            return new JSONObject(new String(json, "UTF-8"));
        } catch (IllegalArgumentException | JSONException | java.io.UnsupportedEncodingException e) {
            return null;
        }
    }
}
