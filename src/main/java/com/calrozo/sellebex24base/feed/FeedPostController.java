/*
 * Holds the shared dependencies of a feed post item (activity, feed worker, two duration caches,
 * mutex and invalidation listener) so that one object can be handed around. It also owns a Handler
 * bound to the thread that builds it. recycle cancels that handler's pending work and drops the
 * activity, handler and worker references. isRecycled then reports true.
 */
package com.calrozo.sellebex24base.feed;

import android.os.Handler;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.myutillibrary.valuesChache.ValuesCache;

public class FeedPostController {
    private MainActivity mActivity;
    private android.os.Handler mHandler;
    private FeedWorker mFeedWorker;
    private ValuesCache<String,String,Runnable> mYoutubeVideoDurations;
    private ValuesCache<String,String,Runnable> mAudioPreviewDurations;
    private final Object mMutex = new Object();

    private OnFeedPostItemInvalidatedListener mOnFeedPostItemInvalidatedListener;

    public FeedPostController(MainActivity activity, FeedWorker feedWorker, ValuesCache<String,String,Runnable> youtubeVideoDurations,
                              ValuesCache<String,String,Runnable> audioPreviewDurations,
                              OnFeedPostItemInvalidatedListener onFeedPostItemInvalidatedListener) {
        mActivity = activity;
        // The no-argument Handler binds to the constructing thread's Looper, so the controller
        // must be built on a thread that has one, such as the main thread.
        mHandler = new Handler();
        mFeedWorker = feedWorker;
        mYoutubeVideoDurations = youtubeVideoDurations;
        mAudioPreviewDurations = audioPreviewDurations;
        mOnFeedPostItemInvalidatedListener = onFeedPostItemInvalidatedListener;
    }

    public MainActivity getMainActivity() {
        return mActivity;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public Object getMutex() {
        return mMutex;
    }

    public FeedWorker getFeedWorker() {
        return mFeedWorker;
    }

    public ValuesCache<String, String, Runnable> getYoutubeVideoDurations() {
        return mYoutubeVideoDurations;
    }

    public ValuesCache<String, String, Runnable> getAudioPreviewDurations() {
        return mAudioPreviewDurations;
    }

    public void recycle() {
        // A null token removes every pending callback and message, so nothing posted earlier runs
        // after recycling. It has to happen before the handler reference is dropped.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        mActivity = null;
        mFeedWorker = null;
    }

    /**
     * Recycled state is tracked only through the handler reference, which only recycle sets to
     * null.
     */
    public boolean isRecycled() {
        return mHandler == null;
    }

    public OnFeedPostItemInvalidatedListener getOnFeedPostItemInvalidatedListener() {
        return mOnFeedPostItemInvalidatedListener;
    }

    public interface OnFeedPostItemInvalidatedListener {
        void onInvalidated(String postId);
    }
}
