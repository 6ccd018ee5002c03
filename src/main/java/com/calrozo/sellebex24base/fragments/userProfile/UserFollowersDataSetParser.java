/*
 * Turns a server JSON page of followers or followings into UserProfileData objects and extracts
 * the cursor for the next page. getDataSetFromJSON reads the "data" array and builds each entry
 * with UserProfileData.parseForeignUserAccountDataFromJson. getNextIdFromJSON reads the "id"
 * inside "next". Both methods catch JSONException, store a message in mError, log the error and
 * report failure by returning null or -1.
 */
package com.calrozo.sellebex24base.fragments.userProfile;

import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFollowersDataSetParser {

    private static final String JSON_PARAM_DATA = "data";
    private static final String JSON_PARAM_NEXT = "next";
    private static final String JSON_PARAM_NEXT_ID = "id";

    /**
     * Holds the message from the latest parse failure; a later successful parse does not clear it.
     */
    private String mError;

    public ArrayList<UserProfileData> getDataSetFromJSON(JSONObject jsonResponse) {
        try {
            ArrayList<UserProfileData> result = new ArrayList<>();
            JSONArray data = jsonResponse.getJSONArray(JSON_PARAM_DATA);
            // An empty "data" array gives an empty list, not null.
            for (int i = 0; i < data.length(); i++) {
                // One malformed entry throws out of the loop, so the whole page is discarded and
                // null is returned.
                UserProfileData userProfileData = getSingleUserFromJSONObject(data.getJSONObject(i));
                result.add(userProfileData);
            }
            return result;
        } catch (JSONException e) {
            mError = TextUtils.getErrorMessageFromException(e);
            MiscUtils.log("[UserFollowersDataSetParser] Failed to parse server response: " + e.toString(), true);
        }
        return null;
    }

    private UserProfileData getSingleUserFromJSONObject(JSONObject jsonObject) throws JSONException{
        UserProfileData userProfileData = new UserProfileData();
        userProfileData.parseForeignUserAccountDataFromJson(jsonObject);
        return userProfileData;
    }

    /**
     * Get "Id" of the object after which to load next page
     *
     * @param jsonResponse raw object from server
     * @return 0 if there's nothing left to load; -1 if there was an error during parsing response
     */
    public int getNextIdFromJSON(JSONObject jsonResponse) {
        // Returns 0 when there is no "next" object or it has no "id". Example: {"next":{"id":57}}
        // gives 57, while a "next" that is not an object throws and gives -1.
        try {
            if (!jsonResponse.has(JSON_PARAM_NEXT))
                return 0;
            JSONObject nextJSONObject = jsonResponse.getJSONObject(JSON_PARAM_NEXT);
            if (nextJSONObject.has(JSON_PARAM_NEXT_ID)) {
                return nextJSONObject.getInt(JSON_PARAM_NEXT_ID);
            } else {
                return 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mError = TextUtils.getErrorMessageFromException(e);
            MiscUtils.log("[UserFollowersDataSetParser] Error parsing user followers: " + e.toString(), true);
        }
        return -1;
    }
}
