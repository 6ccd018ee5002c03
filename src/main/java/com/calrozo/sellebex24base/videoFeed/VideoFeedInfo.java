/*
 * Holds one video's title, description, view count, id and last-update time, all kept as strings
 * as they come from JSON; only the view count can change after construction.
 */
package com.calrozo.sellebex24base.videoFeed;

public class VideoFeedInfo {

    private String mDescription;
    /**
     * A string, so both the API count and the "no data" placeholder fit.
     */
    private String mViews;
    private String mVideoId;
    private String mTitle;
    private String mLastUpdateTime;

    public VideoFeedInfo(String title, String description, String views, String videoId, String lastUpdateTime) {
        mDescription = description;
        mViews = views;
        mVideoId = videoId;
        mTitle = title;
        mLastUpdateTime = lastUpdateTime;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getViews() {
        return mViews;
    }

    public String getVideoId() {
        return mVideoId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getLastUpdateTime() {
        return mLastUpdateTime;
    }

    public void setViews(String views) {
        mViews = views;
    }
}
