/*
 * Realm row for one video of an artist's YouTube playlist. The row is keyed by the playlist item
 * id and indexed by artist. It holds the video's text, three thumbnail URLs, a view count and two
 * timestamps that callers set separately.
 */
package com.calrozo.sellebex24configs.youtubePlaylistEngine;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for one video of an artist's YouTube playlist. Gson fills title, description and
 * publishedAt from the playlist item's "snippet"; the worker sets the rest.
 */
public class YoutubeVideoRealmObject extends RealmObject {

    /**
     * The playlist item id, not the video id.
     */
    @PrimaryKey
    private String id;

    /**
     * Indexed so one artist's videos can be queried without scanning every row.
     */
    @Index
    private int artistId;

    private String playlistId;
    /**
     * Separate from the primary key: several playlist items can point to the same videoId.
     */
    private String videoId;
    private String title;
    private String description;
    /**
     * ISO-8601 text as sent by YouTube, so sorting by it is chronological.
     */
    private String publishedAt;
    /**
     * Each thumbnail URL stays null until its setter is called.
     */
    private String hqThumbnail;
    private String sdThumbnail;
    private String maxThumbnail;
    /**
     * -1 until a view count was fetched.
     */
    private int views;
    /**
     * The two timestamps are independent. setViews does not touch viewsUpdatedAtMs, so callers
     * must set both.
     */
    private long updatedAtMs;
    private long viewsUpdatedAtMs;

    public YoutubeVideoRealmObject() {
        super();
    }

    /**
     * Realm does not allow changing the primary key of a stored object, so id must be set before
     * the object is first saved.
     */
    public void setId(String id) {
        this.id = id;
    }

    public int getArtistId() {
        return artistId;
    }

    /**
     * Like every setter here, on an object already stored in Realm this must run inside a Realm
     * write transaction.
     */
    public void setArtistId(int artistId) {
        this.artistId = artistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getHqThumbnail() {
        return hqThumbnail;
    }

    public void setHqThumbnail(String hqThumbnail) {
        this.hqThumbnail = hqThumbnail;
    }

    public String getSdThumbnail() {
        return sdThumbnail;
    }

    public void setSdThumbnail(String sdThumbnail) {
        this.sdThumbnail = sdThumbnail;
    }

    public String getMaxThumbnail() {
        return maxThumbnail;
    }

    public void setMaxThumbnail(String maxThumbnail) {
        this.maxThumbnail = maxThumbnail;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public long getUpdatedAtMs() {
        return updatedAtMs;
    }

    public void setUpdatedAtMs(long updatedAtMs) {
        this.updatedAtMs = updatedAtMs;
    }

    public long getViewsUpdatedAtMs() {
        return viewsUpdatedAtMs;
    }

    public void setViewsUpdatedAtMs(long viewsUpdatedAtMs) {
        this.viewsUpdatedAtMs = viewsUpdatedAtMs;
    }
}
