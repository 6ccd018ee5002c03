/*
 * Owns one FeedWorker for each fixed feed type (1, 2, 3 and 5) plus a map holding at most one
 * worker for another user's feed (type 4), created on demand. getFeedWorker maps a fixed type to
 * its worker, and runActionForAllFeedWorkers applies a callback to every worker in a set order.
 * The pool also keeps two flags. One marks that new posts are pending and is cleared by the public
 * worker's reset. The other is a one-shot flag recording that the user left by downloading a
 * preset.
 */
package com.calrozo.sellebex24base.feed;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class FeedWorkersPool {

    private FeedWorker mFeedWorkerPublic;
    private FeedWorker mFeedWorkerPersonal;
    private FeedWorker mFeedWorkerFeatured;
    private FeedWorker mFeedWorkerFollowing;
    private boolean mHasNewPostsToUpdate = false;

    private boolean mUserLeftByDownloadingPreset = false;

    private LinkedHashMap<String, FeedWorker> mForeignUserWorkers;

    public FeedWorkersPool() {
        // feed types: 1 public, 2 personal, 3 featured, 5 following
        mFeedWorkerPublic = new FeedWorker(1);
        mFeedWorkerPersonal =  new FeedWorker(2);
        mFeedWorkerFeatured =  new FeedWorker(3);
        mFeedWorkerFollowing = new FeedWorker(5);

        mForeignUserWorkers = new LinkedHashMap<>();
    }

    /**
     * Order is featured, any foreign-user worker, personal, public, following. The values are
     * copied into a fresh list, so an action may change the map while the loop runs.
     */
    private ArrayList<FeedWorker> getFeedWorkers() {
        ArrayList<FeedWorker> result = new ArrayList<>();
        result.add(mFeedWorkerFeatured);
        result.addAll(mForeignUserWorkers.values());
        result.add(mFeedWorkerPersonal);
        result.add(mFeedWorkerPublic);
        result.add(mFeedWorkerFollowing);
        return result;
    }

    public void removeWorkerForUserId(String currentUserId) {
        // After removal, the next getWorkerForUserId call for this id creates a new, empty worker.
        mForeignUserWorkers.remove(currentUserId);
    }

    /**
     * A hit returns the cached worker. On a miss the map is cleared first, so asking for user B
     * after user A discards A's worker and its loaded posts.
     */
    public FeedWorker getWorkerForUserId(String currentUserId) {
        FeedWorker result = mForeignUserWorkers.get(currentUserId);
        if (result != null) {
            return result;
        }

        // feed type 4: another user's feed; only one is kept at a time
        result = new FeedWorker(4);
        mForeignUserWorkers.clear();
        mForeignUserWorkers.put(currentUserId, result);
        return result;
    }

    public FeedWorker getFeedWorker(int feedType) {
        switch (feedType) {
            case 2:
                return mFeedWorkerPersonal;
            case 1:
                return mFeedWorkerPublic;
            case 3:
                return mFeedWorkerFeatured;
            case 5:
                return mFeedWorkerFollowing;
            // Type 4 and any unknown type give null, because foreign-user workers are reached only
            // through getWorkerForUserId.
            default:
                return null;
        }
    }

    public interface ActionForFeedWorker {
        void runAction(FeedWorker feedWorker);
    }

    public void runActionForAllFeedWorkers(ActionForFeedWorker action) {
        for (FeedWorker feedWorker : getFeedWorkers()) {
            action.runAction(feedWorker);
        }
    }

    /**
     * Returns the flag and clears it, so a second call returns false until
     * setUserLeftByDownloadingPreset runs again.
     */
    public boolean consumeUserLeftByDownloadingPreset() {
        boolean r = mUserLeftByDownloadingPreset;
        mUserLeftByDownloadingPreset = false;
        return r;
    }

    public void setUserLeftByDownloadingPreset() {
        mUserLeftByDownloadingPreset = true;
    }

    public void setHasNewPostsToUpdate() {
        mHasNewPostsToUpdate = true;
    }

    public void resetHasNewPostsToUpdate() {
        mHasNewPostsToUpdate = false;
    }

    public boolean hasNewPostsToUpdate() {
        return mHasNewPostsToUpdate;
    }
}
