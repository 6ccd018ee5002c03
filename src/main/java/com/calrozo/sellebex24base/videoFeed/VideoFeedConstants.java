/*
 * JSON field names shared by the cache's save and load code, so that a saved cache is read back
 * with exactly the same keys.
 */
package com.calrozo.sellebex24base.videoFeed;

public final class VideoFeedConstants {

    public static final String LDP_VIDEO_CACHE_ITEMS = "items";
    public static final String LDP_VIDEO_CACHE_TITLE = "title";
    public static final String LDP_VIDEO_CACHE_DESCRIPTION = "description";
    public static final String LDP_VIDEO_CACHE_VIEWS = "views";
    public static final String LDP_VIDEO_CACHE_VIDEO_ID = "videoId";
    public static final String LDP_VIDEO_CACHE_LAST_UPDATE_TIME = "lastUpdate";
}
