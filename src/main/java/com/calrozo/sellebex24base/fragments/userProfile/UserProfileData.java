/*
 * Holds one user's profile fields with non-null string defaults and fills them from a server JSON
 * object, overwriting only the fields whose keys are present.
 */
package com.calrozo.sellebex24base.fragments.userProfile;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileData {
    public String userLink = "";
    public String userDescription = "";
    public String userEmail = "";
    public String userName = "";
    public String userAvatarUrl = "";
    public int countOfPublicPosts = 0;
    public int countOfFollowings = 0;
    public int countOfFollowers = 0;
    public boolean isFollower = false;
    public boolean isFollowing = false;
    /**
     * Has no default, so it stays null unless the JSON carries internalUserId.
     */
    public String internalUserId;

    /**
     * Can be called again on an existing object to apply partial updates; name and imageUrl keep
     * their previous values when the JSON gives an empty string, while the other strings accept
     * empty values. The two flags are true only for the integer 1. A key of the wrong type throws
     * JSONException, leaving fields parsed before it already changed.
     */
    public void parseForeignUserAccountDataFromJson(JSONObject json) throws JSONException {
        if (json.has("email"))
            userEmail = json.getString("email");
        if (json.has("description"))
            userDescription = json.getString("description");
        if (json.has("link"))
            userLink = json.getString("link");
        if (json.has("countOfPublicPosts"))
            countOfPublicPosts = json.getInt("countOfPublicPosts");
        if (json.has("name")) {
            String name = userName;
            userName = json.getString("name");
            if (userName.isEmpty())
                userName = name;
        }
        if (json.has("imageUrl")) {
            String url = userAvatarUrl;
            userAvatarUrl = json.getString("imageUrl");
            if (userAvatarUrl.isEmpty())
                userAvatarUrl = url;
        }
        if (json.has("countOfFollowings"))
            countOfFollowings = json.getInt("countOfFollowings");
        if (json.has("countOfFollowers"))
            countOfFollowers = json.getInt("countOfFollowers");
        if (json.has("isFollowing")) isFollowing = json.getInt("isFollowing") == 1;
        if (json.has("isFollower")) isFollower = json.getInt("isFollower") == 1;
        if (json.has("internalUserId")) internalUserId = json.getString("internalUserId");
    }
}
