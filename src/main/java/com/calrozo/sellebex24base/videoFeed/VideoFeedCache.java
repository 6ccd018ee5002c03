/*
 * Keeps an in-memory map from video id to VideoFeedInfo, filled at construction from a JSON string
 * stored in the app's SharedPreferences. putValuesIntoCache parses a YouTube video list response,
 * merges each item with the view count and update time already cached, and can write the whole map
 * back. The constructor and saveCacheToSharedPreferences use the same preference file, key and
 * VideoFeedConstants field names, so whatever is saved is read back by the next instance.
 * onDestroy drops the Activity, and after that saving does nothing.
 */
package com.calrozo.sellebex24base.videoFeed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.calrozo.myutillibrary.otherUtils.MiscUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoFeedCache {

    /**
     * Keyed by video id, so a video seen again replaces its earlier entry; HashMap keeps no order,
     * so the saved order is arbitrary.
     */
    private HashMap<String, VideoFeedInfo> mVideoFeedCache;

    /**
     * Used only to reach SharedPreferences; onDestroy sets it to null.
     */
    private Activity mActivity;

    public VideoFeedCache(Activity activity) {
        mActivity = activity;
        mVideoFeedCache = new HashMap<String, VideoFeedInfo>();

        // The empty default means nothing was saved yet, and the map then starts empty.
        String videoFeedCacheJSON = mActivity.getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE)
                .getString("video_feed_cache", "");

        if (!videoFeedCacheJSON.equals("")) {
            // A JSONException stops the loop, but items put before it stay in the map.
            try {
                JSONObject jsonObject = new JSONObject(videoFeedCacheJSON);
                JSONArray jsonVideosArray = jsonObject.getJSONArray(VideoFeedConstants.LDP_VIDEO_CACHE_ITEMS);

                for (int i = 0; i < jsonVideosArray.length(); i++) {
                    String title = jsonVideosArray.getJSONObject(i).getString(VideoFeedConstants.LDP_VIDEO_CACHE_TITLE);
                    String description = jsonVideosArray.getJSONObject(i).getString(VideoFeedConstants.LDP_VIDEO_CACHE_DESCRIPTION);
                    String views = jsonVideosArray.getJSONObject(i).getString(VideoFeedConstants.LDP_VIDEO_CACHE_VIEWS);
                    String videoId = jsonVideosArray.getJSONObject(i).getString(VideoFeedConstants.LDP_VIDEO_CACHE_VIDEO_ID);
                    String lastUpdate = jsonVideosArray.getJSONObject(i).getString(VideoFeedConstants.LDP_VIDEO_CACHE_LAST_UPDATE_TIME);

                    mVideoFeedCache.put(videoId, new VideoFeedInfo(title, description, views, videoId, lastUpdate));
                }

            } catch (JSONException e) {
                MiscUtils.log("Exception: " + e.getMessage(), true);
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the parsed items in response order, or null if any item fails to parse; in that case
     * earlier items are already in the map, but nothing is saved.
     */
    public ArrayList<VideoFeedInfo> putValuesIntoCache(JSONObject jsonVideoItemsArray, boolean willUpdateLastUpdateTime, boolean updatePreferencesCache) {
        ArrayList<VideoFeedInfo> videoFeedItemsFromGoogleAPI = new ArrayList<VideoFeedInfo>();

        SystemClock.elapsedRealtime();
        try {
            JSONArray items = jsonVideoItemsArray.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject videoItem = items.getJSONObject(i);
                JSONObject videoItemSnippet = videoItem.getJSONObject("snippet");

                String title = videoItemSnippet.getString("title");
                String description = videoItemSnippet.getString("description");
                // keep only the first paragraph of the description
                int shorterDescriptionEndIndex = description.indexOf("\n\n");
                // The check is > 0 rather than >= 0, so a description that begins with a blank
                // line is kept whole; "Intro\n\nMore" becomes "Intro".
                if (shorterDescriptionEndIndex > 0) {
                    description = description.substring(0, shorterDescriptionEndIndex);
                }

                // Items that carry snippet.resourceId take the id from there; all others must have
                // a string "id" field, or the whole call returns null.
                String videoId;
                if (videoItemSnippet.has("resourceId")) {
                    JSONObject videoItemResourceId = videoItemSnippet.getJSONObject("resourceId");
                    videoId = videoItemResourceId.getString("videoId");
                } else {
                    videoId = videoItem.getString("id");
                }

                // Views are chosen in this order: a fresh statistics.viewCount, then the cached
                // value, then the "no data" placeholder.
                String views = "no data";
                VideoFeedInfo lastVideoFeedInfo = getVideoFeedInfo(videoId);
                if (lastVideoFeedInfo != null) {
                    views = lastVideoFeedInfo.getViews();
                }
                if (videoItem.has("statistics")) {
                    JSONObject videoItemStatistics = videoItem.getJSONObject("statistics");
                    views = videoItemStatistics.getString("viewCount");
                }

                // Without willUpdateLastUpdateTime, the earlier timestamp is carried over, or left
                // empty for a new id; otherwise it is milliseconds since the epoch as a decimal
                // string.
                String lastUpdateTime = "";
                if (mVideoFeedCache.containsKey(videoId)) {
                    lastUpdateTime = mVideoFeedCache.get(videoId).getLastUpdateTime();
                }
                if (willUpdateLastUpdateTime) {
                    lastUpdateTime = "" + System.currentTimeMillis();
                }

                // The cache and the returned list get separate objects, so setViews on a returned
                // item leaves the cached one unchanged.
                mVideoFeedCache.put(videoId, new VideoFeedInfo(title, description, views, videoId, lastUpdateTime));
                videoFeedItemsFromGoogleAPI.add(new VideoFeedInfo(title, description, views, videoId, lastUpdateTime));
            }
        } catch (JSONException e) {
            MiscUtils.log("Error while parsing youtube video item", true);
            e.printStackTrace();
            return null;
        }

        // Saving happens only after every item has parsed.
        if (updatePreferencesCache) saveCacheToSharedPreferences();

        return videoFeedItemsFromGoogleAPI;
    }

    /**
     * Serializes the entire map and replaces the whole stored string; apply() writes in the
     * background without reporting failure.
     */
    public void saveCacheToSharedPreferences() {
        if (mActivity == null) return;

        JSONObject jsonVideoCacheObject = new JSONObject();
        JSONArray jsonVideoCacheArray = new JSONArray();

        try {
            Iterator iterator = mVideoFeedCache.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry)iterator.next();
                String videoId = (String) pair.getKey();
                VideoFeedInfo lastVideoFeedInfo = (VideoFeedInfo) pair.getValue();

                JSONObject video = new JSONObject();
                video.put(VideoFeedConstants.LDP_VIDEO_CACHE_TITLE, lastVideoFeedInfo.getTitle());
                video.put(VideoFeedConstants.LDP_VIDEO_CACHE_DESCRIPTION, lastVideoFeedInfo.getDescription());
                video.put(VideoFeedConstants.LDP_VIDEO_CACHE_VIEWS, lastVideoFeedInfo.getViews());
                video.put(VideoFeedConstants.LDP_VIDEO_CACHE_VIDEO_ID, lastVideoFeedInfo.getVideoId());
                video.put(VideoFeedConstants.LDP_VIDEO_CACHE_LAST_UPDATE_TIME, lastVideoFeedInfo.getLastUpdateTime());
                jsonVideoCacheArray.put(video);
            }

            jsonVideoCacheObject.put(VideoFeedConstants.LDP_VIDEO_CACHE_ITEMS, jsonVideoCacheArray);

            SharedPreferences sharedPreferences = mActivity.getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("video_feed_cache", jsonVideoCacheObject.toString());
            editor.apply();

        } catch (JSONException e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            e.printStackTrace();
        }
    }

    /**
     * Returns null for an id that was never loaded or parsed.
     */
    public VideoFeedInfo getVideoFeedInfo(String videoId) {
        return mVideoFeedCache.get(videoId);
    }

    public void onDestroy() {
        mActivity = null;
    }
}
