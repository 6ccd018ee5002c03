/*
 * Holds one feed post's server fields, counters and per-user flags; the fields are
 * package-private, so code in the feed package fills and reads them directly.
 */
package com.calrozo.sellebex24base.feed;

public class FeedPost {

    String id;
    String createdBy;
    String customPresetId;
    String presetName;
    String postText;
    String audioPreview;
    String videoPreview;
    String presetCover;
    String deepLink;
    String createdDate;

    int countOfLikes;
    int countOfDownloads;

    String authorName;
    String authorAvatar;
    String internalUserId;

    int isPublic;
    boolean isLikedByCurrentUser = false;
    boolean isCreatedByUser = false;


    /**
     * Fills only the identity fields, marks the post public, zeroes both counters and clears the
     * like flag; text, media and author fields keep their current values.
     */
    public void initForSinglePostView(String id, String createdBy, String presetName, String customPresetId) {
        this.id = id;
        this.presetName = presetName;
        this.createdBy = createdBy;
        this.customPresetId = customPresetId;
        this.isPublic = 1;

        this.countOfLikes = 0;
        this.countOfDownloads = 0;

        isLikedByCurrentUser = false;
    }
}
