/*
 * Turns JSON feed responses into FeedPost objects. The list entry point reads the array under
 * "data", and the single-post entry point reads the object under "post"; both hand each post
 * object to one shared private mapper. A separate method reads the paging id under "next". Public
 * methods signal failure by returning null or -1 and storing a message in mError, which getError
 * exposes, so one parser instance keeps the message from its most recent failure.
 */
package com.calrozo.sellebex24base.feed;

import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedDataSetParser {

    public static final String PRESET_CONFIG_CREATED_BY = "createdBy";

    private static final String PRESET_CONFIG_DEEP_LINK = "deepLink";
    private static final String PRESET_CONFIG_COVER = "coverImage";
    public static final String PRESET_CONFIG_DOWNLOADS_COUNT = "countOfDownloads";
    private static final String PRESET_CONFIG_NAME = "name";
    private static final String PRESET_CONFIG_AUDIO_PREVIEW = "audioPreview";
    private static final String PRESET_CONFIG_VIDEO_PREVIEW = "videoPreview";
    public static final String PRESET_CONFIG_CUSTOM_PRESET_ID = "id";
    /**
     * Post-level keys are read from each post object, and preset keys from the nested
     * "customPreset" object, so a key such as "id" can appear in both groups without clashing.
     */
    private static final String JSON_PARAM_POST_TEXT = "postText";
    private static final String JSON_PARAM_POST_IS_PUBLIC = "isPublic";
    private static final String JSON_PARAM_POST_AVATAR_URL = "authorImageUrl";
    private static final String JSON_PARAM_POST_AUTHOR_NAME = "authorName";
    private static final String JSON_PARAM_POST_CUSTOM_PRESET = "customPreset";
    private static final String JSON_PARAM_POST_CREATED_DATE = "createdDate";
    private static final String JSON_PARAM_POST_ID = "id";
    private static final String JSON_PARAM_NEXT_ID = "id";
    public static final String JSON_PARAM_LIKES_COUNT = "countOfLikes";
    private static final String JSON_PARAM_NEXT = "next";
    private static final String JSON_PARAM_POST_INTERNAL_USER_ID = "internalUserId";
    private static final String JSON_PARAM_SINGLE_POST = "post";
    private static final String JSON_PARAM_DATA = "data";

    /**
     * Set only on failure paths; a later successful parse leaves the previous message in place.
     */
    private String mError = null;

    public String getError(){
        return mError;
    }

    /**
     * All or nothing: a JSONException from any single post aborts the loop and returns null, not a
     * partial list. An empty "data" array yields an empty list.
     */
    public ArrayList<FeedPost> getDataSetFromJSON(JSONObject jsonResponse) {
        ArrayList<FeedPost> feedPostsDataSet = new ArrayList<>();

        if (!jsonResponse.has(JSON_PARAM_DATA)) {
            mError = "no Data section in response";
            return null;
        }
        try {
            JSONArray jsonArray = jsonResponse.getJSONArray(JSON_PARAM_DATA);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject singlePostJson = jsonArray.getJSONObject(i);
                feedPostsDataSet.add(getSingleFeedPost(singlePostJson));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mError = TextUtils.getErrorMessageFromException(e);
            MiscUtils.log("[FeedDataSetParser] Error parsing feed: " + e.toString(), true);
            return null;
        }
        return feedPostsDataSet;
    }

    /**
     * The missing-key message mentions "Data" even though the key checked here is "post".
     */
    public FeedPost getSingleFeedPostFromJSON(JSONObject jsonResponse){
        if (!jsonResponse.has(JSON_PARAM_SINGLE_POST)){
            mError = "no Data section in response";
            return null;
        }
        try {
            JSONObject singlePostJson = jsonResponse.getJSONObject(JSON_PARAM_SINGLE_POST);
            return getSingleFeedPost(singlePostJson);
        } catch (JSONException e) {
            e.printStackTrace();
            mError = TextUtils.getErrorMessageFromException(e);
            MiscUtils.log("[FeedDataSetParser] Error parsing feed post: " + e.toString(), true);
            return null;
        }

    }

    /**
     * Reading id, createdDate, internalUserId or countOfLikes throws if the key is absent or has
     * the wrong type, which makes the calling public method fail. Every other post field is
     * guarded by has(), so when it is absent the FeedPost default stays.
     */
    private FeedPost getSingleFeedPost(JSONObject singlePostJson) throws JSONException {
        FeedPost feedPost = new FeedPost();

        feedPost.id = singlePostJson.getString(JSON_PARAM_POST_ID);
        feedPost.createdDate = singlePostJson.getString(JSON_PARAM_POST_CREATED_DATE);

        feedPost.internalUserId =singlePostJson.getString(JSON_PARAM_POST_INTERNAL_USER_ID);

        feedPost.countOfLikes = singlePostJson.getInt(JSON_PARAM_LIKES_COUNT);
        // Only the integer 1 counts as true, so 0, 2 or -1 all give false.
        if (singlePostJson.has("isLikedByUser")){
            feedPost.isLikedByCurrentUser = (singlePostJson.getInt("isLikedByUser") == 1);
        }
        if (singlePostJson.has("isCreatedByUser")){
            feedPost.isCreatedByUser = (singlePostJson.getInt("isCreatedByUser") == 1);
        }
        if (singlePostJson.has(JSON_PARAM_POST_TEXT)){
            feedPost.postText = singlePostJson.getString(JSON_PARAM_POST_TEXT);
        }
        if (singlePostJson.has(JSON_PARAM_POST_IS_PUBLIC)){
            feedPost.isPublic = singlePostJson.getInt(JSON_PARAM_POST_IS_PUBLIC);
        }
        if (singlePostJson.has(JSON_PARAM_POST_AVATAR_URL)){
            feedPost.authorAvatar = singlePostJson.getString(JSON_PARAM_POST_AVATAR_URL);
        }
        if (singlePostJson.has(JSON_PARAM_POST_AUTHOR_NAME)){
            feedPost.authorName = singlePostJson.getString(JSON_PARAM_POST_AUTHOR_NAME);
        }
        // Once the preset object is present, its name, cover, deep link, id, download count and
        // createdBy are all required. Any one missing fails the whole post.
        if (singlePostJson.has(JSON_PARAM_POST_CUSTOM_PRESET)) {
            JSONObject presetJson = singlePostJson.getJSONObject(JSON_PARAM_POST_CUSTOM_PRESET);
            feedPost.presetName = presetJson.getString(PRESET_CONFIG_NAME);
            feedPost.presetCover= presetJson.getString(PRESET_CONFIG_COVER);
            feedPost.deepLink = presetJson.getString(PRESET_CONFIG_DEEP_LINK);
            feedPost.customPresetId = presetJson.getString(PRESET_CONFIG_CUSTOM_PRESET_ID);

            feedPost.countOfDownloads = presetJson.getInt(PRESET_CONFIG_DOWNLOADS_COUNT);
            feedPost.createdBy = presetJson.getString(PRESET_CONFIG_CREATED_BY);

            String audioPreview = null;
            if (presetJson.has(PRESET_CONFIG_AUDIO_PREVIEW)){
                audioPreview = presetJson.getString(PRESET_CONFIG_AUDIO_PREVIEW);
            }

            String videoPreview = null;
            if (presetJson.has(PRESET_CONFIG_VIDEO_PREVIEW)){
                videoPreview = presetJson.getString(PRESET_CONFIG_VIDEO_PREVIEW);
            }

            // Empty strings are treated like absent previews, so the FeedPost field keeps its
            // default rather than becoming "".
            if (audioPreview != null && !audioPreview.equals("")){
                feedPost.audioPreview = audioPreview;
            }
            if (videoPreview != null && !videoPreview.equals("")){
                feedPost.videoPreview = videoPreview;
            }
        }

        return feedPost;
    }

    /**
     * Returns 0 when there is no "next" object or it has no "id", for example {} gives 0 and
     * {"next":{"id":42}} gives 42. It returns -1 only when parsing throws, for example when "next"
     * is not an object, so callers can tell "no further page" apart from a parse error.
     */
    public int getNextIdFromJSON(JSONObject jsonResponse){
        try {
            int nextId = 0;
            if (jsonResponse.has(JSON_PARAM_NEXT)){
                JSONObject nextJson = jsonResponse.getJSONObject(JSON_PARAM_NEXT);
                if (nextJson.has(JSON_PARAM_NEXT_ID)) {
                    nextId = nextJson.getInt(JSON_PARAM_NEXT_ID);
                }
            }
            return nextId;
        } catch (JSONException e) {
            e.printStackTrace();
            mError = TextUtils.getErrorMessageFromException(e);
            MiscUtils.log("[FeedDataSetParser] Error parsing feed: " + e.toString(), true);
            return -1;
        }
    }
}
