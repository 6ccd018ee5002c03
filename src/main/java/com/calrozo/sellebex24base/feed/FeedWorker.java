/*
 * Keeps the in-memory state of one feed: its loaded posts, a saved Parcelable state, the next post
 * id to request, and the feed type given at construction. An activity is attached through
 * onActivityCreated and cleared through onActivityDestroyed. While one is attached, reset and the
 * like and download updates send event 21 to the activity's current fragment. Updates change
 * matching posts in place rather than replacing them.
 */
package com.calrozo.sellebex24base.feed;

import android.os.Parcelable;

import com.calrozo.sellebex24base.mainActivity.MainActivity;

import java.util.ArrayList;

public class FeedWorker {
    private ArrayList<FeedPost> mDataSet = new ArrayList<>();
    private Parcelable mState;
    private int mFeedType;
    private MainActivity mActivity;
    private int mNextPostIdToRequest = 0;

    public FeedWorker(int feedType){
        mFeedType = feedType;
    }

    /**
     * A new list replaces the old one rather than clearing it, so a list returned earlier by
     * getDataSet keeps its posts.
     */
    public void reset() {
        mDataSet = new ArrayList<>();
        mNextPostIdToRequest = 0;
        mState = null;

        // feed type 1 is the public feed
        if (mFeedType == 1 && mActivity != null) {
            // Only a reset of the public feed clears the pool's pending-new-posts flag, and only
            // while an activity is attached.
            mActivity.getFeedWorkerPool().resetHasNewPostsToUpdate();
        }

        // notify the current fragment about the change (event 21)
        if (mActivity != null && mActivity.getCurrentFragment() != null) {
            mActivity.getCurrentFragment().onEventTriggered(21);
        }
    }

    public ArrayList<FeedPost> getDataSet() {
        return mDataSet;
    }

    /**
     * The given list is stored as is, so later changes to it by the caller show up in this worker.
     */
    public void setDataSet(ArrayList<FeedPost> dataSet) {
        mDataSet = dataSet;
    }

    public int getNextPostIdToRequest() {
        return mNextPostIdToRequest;
    }

    public void setNextPostIdToRequest(int nextPostIdToRequest) {
        mNextPostIdToRequest = nextPostIdToRequest;
    }

    public Parcelable getState() {
        return mState;
    }

    public void setState(Parcelable state) {
        mState = state;
    }

    public void onActivityCreated(MainActivity activity) {
        mActivity = activity;
    }

    public void onActivityDestroyed() {
        mActivity = null;
    }

    public void onPostLikesUpdated(String postId, boolean isLikedByCurrentUser, int countOfLikes) {
        // Every post with the matching id is updated, not just the first. The fragment is notified
        // even when nothing matched.
        for (int i = 0; i < mDataSet.size(); i++) {
            FeedPost post = mDataSet.get(i);
            if (post.id.equals(postId)) {
                post.countOfLikes = countOfLikes;
                post.isLikedByCurrentUser = isLikedByCurrentUser;
            }
        }

        if (mActivity != null && mActivity.getCurrentFragment() != null) {
            mActivity.getCurrentFragment().onEventTriggered(21);
        }
    }

    public void onPostDownloadsUpdated(String postId, int countOfDownloads) {
        // Posts are matched on customPresetId rather than id. Several posts may carry the same
        // value, so all of them get the new count.
        for (int i = 0; i < mDataSet.size(); i++) {
            FeedPost post = mDataSet.get(i);
            if (post.customPresetId.equals(postId)) {
                post.countOfDownloads = countOfDownloads;
            }
        }

        if (mActivity != null && mActivity.getCurrentFragment() != null) {
            mActivity.getCurrentFragment().onEventTriggered(21);
        }
    }

    /**
     * Only the first matching post is removed, and the fragment is not notified.
     */
    public void deletePostById(String postId) {
        for (FeedPost post: mDataSet) {
            if (post.id.equals(postId)) {
                mDataSet.remove(post);
                // The break is required because the for-each iterator would throw
                // ConcurrentModificationException on its next step after the list was modified.
                break;
            }
        }
    }
}
