/*
 * Feeds a RecyclerView with three bands of rows: the header views passed in (the last of which is
 * the uploading view when one is given), one row per FeedPost from the feed worker's list, and a
 * trailing progress-bar row. The worker is picked from the feed type and owns the post list that
 * the adapter reads and writes back. A FeedPostController and a MediaPlayerAdapterHelper share the
 * bound post views: the controller reports invalidated posts by id, and the helper tracks audio
 * playback by post id, refreshed every 200 ms on the controller's handler. reset and onDestroy run
 * under the controller's mutex and cancel pending duration lookups before rebuilding or releasing
 * the controller.
 */
package com.calrozo.sellebex24base.feed;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.views.adapters.MediaPlayerAdapterHelper;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.systemUtils.MyThreadPool;
import com.calrozo.myutillibrary.valuesChache.ValuesCache;

import java.util.ArrayList;

public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ViewHolder> {
    /**
     * View type codes; the values only need to be distinct, since row order is decided by
     * getItemViewType and not by these numbers.
     */
    private static final int VIEW_TYPE_REGULAR_ITEM = 1;
    private static final int VIEW_TYPE_BOTTOM_PROGRESS_BAR_ITEM = 3;
    private static final int VIEW_TYPE_TOP = 2;
    private static final int VIEW_TYPE_UPLOAD_POST_VIEW = 4;

    /**
     * Same list object as the feed worker's data set; null until posts are loaded, in which case
     * only the header rows and the progress row exist.
     */
    private ArrayList<FeedPost> mDataSet;

    /**
     * Header rows placed before the posts, so a post's adapter position is its list index plus
     * this list's size.
     */
    private ArrayList<View> mTopViews;
    private FeedWorker mFeedWorker;
    private boolean mIsProgressBarVisible = false;
    private boolean mUseShareWorker = true;
    /**
     * Row that hosts the uploading view; set when onCreateViewHolder builds the upload row and
     * null before that, which turns the uploading-view methods into no-ops.
     */
    private LinearLayout mUploadingViewContainer = null;
    private FeedAdapter.OnUploadingViewStateListener mOnUploadingViewStateListener = null;
    /**
     * Whether the uploading view currently sits inside its row; while false the upload row is not
     * rebound.
     */
    private boolean mIsUploadingViewAttached = true;

    private ValuesCache<String, String, Runnable> mAudioPreviewDurations;
    private ValuesCache<String, String, Runnable> mYoutubeVideoDurations;
    private FeedPostController mFeedPostController;
    private MediaPlayerAdapterHelper<String> mMediaPlayerAdapterHelper;
    /**
     * Forwards playback callbacks to the post view; the helper is only handed FeedPostView objects
     * as holders by the bind and attach/detach hooks below, so each cast holds.
     */
    private MediaPlayerAdapterHelper.MediaPlayerEvents mMediaPlayerEvents = new MediaPlayerAdapterHelper.MediaPlayerEvents() {
        @Override
        public void onPlayingHolderBind(Object holder, boolean playing) {
            ((FeedPostView)holder).onPlayingHolderBind(playing);
        }

        @Override
        public void onUpdateHolderWhilePlaying(Object holder) {
            ((FeedPostView)holder).onUpdateHolderWhilePlaying(mMediaPlayerAdapterHelper);
        }

        @Override
        public void onStartedToPlay(Object holder) {
            ((FeedPostView)holder).onStartedToPlay();
        }

        @Override
        public void onStoppedPlaying(Object holder) {
            ((FeedPostView)holder).onStoppedPlaying();
        }

        @Override
        public void onStartedToPrepare(Object holder) {
            ((FeedPostView)holder).onStartedToPrepare();
        }

        @Override
        public void onNotPrepared(Object holder) {
            ((FeedPostView)holder).onNotPrepared();
        }
    };

    // listener, that is being triggered, when some feed post item has been invalidated;
    // the matching item is then redrawn.
    private FeedPostController.OnFeedPostItemInvalidatedListener mFeedPostInvalidateListener = new FeedPostController.OnFeedPostItemInvalidatedListener() {
        @Override
        public void onInvalidated(String id) {
            // Converts the post index to an adapter position by skipping the header rows, e.g.
            // with 2 headers post 0 is row 2; ids not in the list are ignored.
            int index = getPostIndexByPostId(id);
            if (index >= 0) {
                notifyItemChanged(index + mTopViews.size());
            }
        }
    };

    /**
     * Refreshes the playing audio holder and reposts itself, forming a 200 ms loop on the
     * controller's handler.
     */
    private Runnable mUpdatePlayingAudioHolderRunnable = new Runnable() {
        public void run() {
            mMediaPlayerAdapterHelper.updatePlayingAudioOnHolder(false);
            mFeedPostController.getHandler().postDelayed(mUpdatePlayingAudioHolderRunnable, 200);
        }
    };

    private int mFeedType;
    private boolean mIsPersonal;
    private boolean mIsFeatured;

    private MainActivity mActivity;
    private LinearLayoutManager mLayoutManager;

    public interface OnUploadingViewStateListener {
        void onUploadingViewScrolledOffScreenListener();
        void onUploadingViewScrolledOnScreenListener();
    }

    /**
     * Type every pending request in the two duration caches must have, because reset casts each
     * one to it and sets isCancelled before removing it from the thread pool.
     */
    public static abstract class FeedAdapterRunnable implements Runnable {
        public boolean isCancelled = false;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        FeedPostView mFeedPost;
        LinearLayout mViewContainer;
        ProgressBar mLastItemProgressBar;
        int mViewType;

        /**
         * Builds header, upload and progress-bar rows; any other view type leaves every field
         * unset.
         */
        public ViewHolder(LinearLayout v, int viewType) {
            super(v);

            switch (viewType) {
                case VIEW_TYPE_BOTTOM_PROGRESS_BAR_ITEM:
                    mLastItemProgressBar = v.findViewById(R.id.generic_last_item_progress_bar);
                    MiscUtils.tintProgressBarPreLollipop(mLastItemProgressBar, mActivity.getResources().getColor(R.color.ldp_dp24_color_main));
                    mViewType = VIEW_TYPE_BOTTOM_PROGRESS_BAR_ITEM;
                    break;
                case VIEW_TYPE_TOP:
                case VIEW_TYPE_UPLOAD_POST_VIEW:
                    mViewContainer = v;
                    mViewType = viewType;
                    break;
            }
        }

        /**
         * Builds a post row; deleting a post redraws every row rather than a single item.
         */
        public ViewHolder(CardView v) {
            super(v);
            mFeedPost = v.findViewById(R.id.feed_post_item_content);
            mViewType = VIEW_TYPE_REGULAR_ITEM;

            mFeedPost.setOnFeedPostDeleteListener(new FeedPostView.OnFeedPostDeleteListener() {
                @Override
                public void onFeedPostDeleted(String postId) {
                    notifyDataSetChanged();
                }
            });
        }
    }

    public FeedAdapter(MainActivity activity,
                       LinearLayoutManager layoutManager,
                       int feedType,
                       String userId,
                       ArrayList<View> topViews,
                       FeedUploadingView uploadingView
                       ) {
        // The uploading view is optional; its presence decides whether the last header row is
        // treated as the upload row.
        mUseShareWorker = uploadingView != null;

        mFeedType = feedType;
        mActivity = activity;
        mLayoutManager = layoutManager;
        mIsPersonal = feedType == FeedConstants.FEED_TYPE_PERSONAL;
        mIsFeatured = feedType == FeedConstants.FEED_TYPE_FEATURED;

        // Foreign-user feeds get a worker per user id; all other types get one per feed type.
        mFeedWorker = feedType == FeedConstants.FEED_TYPE_FOREIGN_USER ?
                mActivity.getForeignUserFeedWorker(userId) : mActivity.getFeedWorker(feedType);

        mDataSet = mFeedWorker.getDataSet();
        mTopViews = topViews;

        if (mUseShareWorker) {
            // With no headers, a 1-pixel transparent spacer row is added first so the uploading
            // view is never at position 0; the caller's list is changed in place.
            if (mTopViews.size() == 0) {
                LinearLayout top = new LinearLayout(activity);
                View view = new View(activity);
                top.addView(view, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1));
                view.setBackgroundColor(Color.TRANSPARENT);
                mTopViews.add(top);
            }

            mTopViews.add(uploadingView);
        }

        // The duration caches are held by the application object rather than the adapter, which is
        // why reset clears their pending requests explicitly.
        mAudioPreviewDurations = ((MainApplication) activity.getApplication()).getAudioDurationsCache();
        mYoutubeVideoDurations = ((MainApplication) activity.getApplication()).getYoutubeDurationsCache();

        mFeedPostController = new FeedPostController(
                mActivity,
                mFeedWorker,
                mAudioPreviewDurations,
                mYoutubeVideoDurations,
                mFeedPostInvalidateListener
        );

        mMediaPlayerAdapterHelper = new MediaPlayerAdapterHelper<>(mMediaPlayerEvents);
        // Starts the 200 ms playback refresh loop.
        mFeedPostController.getHandler().postDelayed(mUpdatePlayingAudioHolderRunnable, 200);
    }

    public void onDestroy() {
        // Order matters: reset runs while mActivity is still set, then nulling mActivity turns
        // later binds into no-ops before the controller is released.
        synchronized (mFeedPostController.getMutex()) {
            reset();
            mMediaPlayerAdapterHelper.onDestroy();
            mActivity = null;

            mFeedPostController.recycle();
        }
    }

    public void reset() {
        synchronized (mFeedPostController.getMutex()) {
            // Flags each pending duration lookup as cancelled and takes it out of the thread pool,
            // then empties the map so no stale request stays keyed.
            for (Runnable runnable : mYoutubeVideoDurations.getRequests().values()) {
                FeedAdapterRunnable r = ((FeedAdapterRunnable) runnable);
                r.isCancelled = true;
                MyThreadPool.removeTask(r, 2);
            }
            mYoutubeVideoDurations.getRequests().clear();

            for (Runnable runnable : mAudioPreviewDurations.getRequests().values()) {
                FeedAdapterRunnable r = ((FeedAdapterRunnable) runnable);
                r.isCancelled = true;
                MyThreadPool.removeTask(r, 2);
            }
            mAudioPreviewDurations.getRequests().clear();

            // The old controller is recycled and a fresh one started with its own refresh loop, so
            // views bound afterwards use the new controller.
            mFeedPostController.recycle();
            mFeedPostController = new FeedPostController(
                    mActivity,
                    mFeedWorker,
                    mAudioPreviewDurations,
                    mYoutubeVideoDurations,
                    mFeedPostInvalidateListener
            );
            mFeedPostController.getHandler().postDelayed(mUpdatePlayingAudioHolderRunnable, 200);

            // Reloads the worker's current list, which may be null.
            mDataSet = mFeedWorker.getDataSet();
            notifyDataSetChanged();
            if (mDataSet != null) {
                notifyItemRangeChanged(0, mDataSet.size());
            }
        }
    }

    public void setDataSet(ArrayList<FeedPost> dataSet) {
        mDataSet = dataSet;
        // Pushes the list back to the worker so both keep the same list object.
        mFeedWorker.setDataSet(mDataSet);
        notifyDataSetChanged();

    }

    public void mergeDataSet(ArrayList<FeedPost> newDataSet) {
        // TODO сделать проверку, что посты с такими ID уже загружены и не мержить их в таком случае

        if (mDataSet == null) {
            setDataSet(newDataSet);
            return;
        }

        // Appends in place to the list shared with the worker; posts already present are added
        // again.
        mDataSet.addAll(newDataSet);
        mFeedWorker.setDataSet(mDataSet);
        notifyDataSetChanged();
    }

    public void setProgressBarVisible(boolean progressBarVisible) {
        mIsProgressBarVisible = progressBarVisible;

        if (mDataSet == null) {
            return;
        }

        // Position of the trailing progress row is posts plus headers, e.g. 3 posts and 2 headers
        // gives row 5. With no data set nothing is redrawn here; the row picks up the flag when
        // attached.
        notifyItemChanged(mDataSet.size() + mTopViews.size());
    }

    public void setOnUploadingViewStateListener(FeedAdapter.OnUploadingViewStateListener listener) {
        mOnUploadingViewStateListener = listener;
    }

    public boolean isUploadingViewAttached() {
        // Reports false until the upload row exists and a listener is set, whatever the tracked
        // state.
        return mUploadingViewContainer != null && mOnUploadingViewStateListener != null ? mIsUploadingViewAttached : false;
    }

    public void fixUploadingContainerHeight() {
        if (mUploadingViewContainer == null) {
            return;
        }

        // Fixed 96 dp height, converted to pixels using the first header's context.
        int height = (int) MiscUtils.convertDpToPixel(96, mTopViews.get(0).getContext());
        mUploadingViewContainer.getLayoutParams().height = height;
        mUploadingViewContainer.requestLayout();
    }

    public void setUploadingContainerAdaptiveHeight() {
        if (mUploadingViewContainer == null) {
            return;
        }

        mUploadingViewContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mUploadingViewContainer.requestLayout();
    }

    /**
     * Call on scroll changes; forseUpdate reapplies the current state even when it has not
     * changed.
     */
    public void onScrollStateUpdated(boolean forseUpdate) {
        if (mUploadingViewContainer == null || mOnUploadingViewStateListener == null) {
            return;
        }

        int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
        // The upload row is the last header, at index size minus 1; once the first visible row is
        // that row or later (1 or more with 2 headers), the uploading view is taken out of its row
        // and the listener told it is off screen.
        if (firstVisibleItem >= mTopViews.size() - 1) {
            if (mIsUploadingViewAttached || forseUpdate) {
                mUploadingViewContainer.removeAllViews();
                mIsUploadingViewAttached = false;
                mOnUploadingViewStateListener.onUploadingViewScrolledOffScreenListener();

                // Pins the emptied row to the view's last height so the row keeps its size without
                // content.
                mUploadingViewContainer.getLayoutParams().height = getUploadingView().getHeight();
                mUploadingViewContainer.requestLayout();
            }
        } else {
            // Scrolled back above the upload row: the view is put back into the row and its height
            // returns to wrap content.
            if (!mIsUploadingViewAttached || forseUpdate) {
                mOnUploadingViewStateListener.onUploadingViewScrolledOnScreenListener();
                mUploadingViewContainer.removeAllViews();
                mUploadingViewContainer.addView(getUploadingView());
                setUploadingContainerAdaptiveHeight();
                mIsUploadingViewAttached = true;
            }
        }
    }

    private View getUploadingView() {
        // Only meaningful when an uploading view was passed in, as it is then the last header.
        return mTopViews.get(mTopViews.size() - 1);
    }

    public void detachUploadingView() {
        if (mUploadingViewContainer != null) {
            mUploadingViewContainer.removeAllViews();
        }

        mIsUploadingViewAttached = false;
    }

    private int getPostIndexByPostId(String postId) {
        // Linear search by id over the loaded data set; returns -1 when no post matches.
        for (int i = 0; i < mDataSet.size(); i++) {
            if (mDataSet.get(i).id.equals(postId)) {
                return i;
            }
        }
        return -1;
    }

    public FeedAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_REGULAR_ITEM:
                CardView v = (CardView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.feed_post_item, parent, false);
                FeedAdapter.ViewHolder vh= new ViewHolder(v);
                return vh;
            case VIEW_TYPE_BOTTOM_PROGRESS_BAR_ITEM:
                LinearLayout lay = (LinearLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_view_generic_last_item_with_progress_bar, parent, false);
                FeedAdapter.ViewHolder v2= new ViewHolder(lay, VIEW_TYPE_BOTTOM_PROGRESS_BAR_ITEM);
                return v2;
            case VIEW_TYPE_TOP:
                LinearLayout vlay = new LinearLayout(parent.getContext());
                vlay.setOrientation(LinearLayout.VERTICAL);
                FeedAdapter.ViewHolder v3= new ViewHolder(vlay, VIEW_TYPE_TOP);
                return v3;
            case VIEW_TYPE_UPLOAD_POST_VIEW:
                // The upload row reuses the progress-bar layout as a plain container, and the
                // adapter keeps it so the scroll and height methods can move the uploading view in
                // and out.
                LinearLayout uploadViewAdapterLay = (LinearLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_view_generic_last_item_with_progress_bar, parent, false);
                FeedAdapter.ViewHolder v4 = new ViewHolder(uploadViewAdapterLay, VIEW_TYPE_UPLOAD_POST_VIEW);
                mUploadingViewContainer = uploadViewAdapterLay;
                return v4;
        }

        // Unknown view types yield no holder.
        return null;
    }


    public void onBindViewHolder(final FeedAdapter.ViewHolder holder, int position) {
        // After onDestroy the activity is null and binding stops.
        if (mActivity == null) {
            return;
        }

        // While onScrollStateUpdated keeps the uploading view detached, its row is left as is.
        if (holder.mViewType == VIEW_TYPE_UPLOAD_POST_VIEW && mIsUploadingViewAttached == false) {
            return;
        }

        if (holder.mViewType == VIEW_TYPE_TOP || holder.mViewType == VIEW_TYPE_UPLOAD_POST_VIEW) {
            holder.mViewContainer.removeAllViews();
            // An Android view can have only one parent, so the header is removed from any row that
            // held it before; addView would throw otherwise.
            if (mTopViews.get(position).getParent() != null) {
                ((ViewGroup) mTopViews.get(position).getParent()).removeView(mTopViews.get(position));
            }
            holder.mViewContainer.addView(mTopViews.get(position));
            mTopViews.get(position).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mTopViews.get(position).requestLayout();

            holder.mViewContainer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            holder.mViewContainer.requestLayout();
            return;
        }

        if (holder.mViewType == VIEW_TYPE_BOTTOM_PROGRESS_BAR_ITEM) {
            setupLastItemProgressBarVisibility(holder);
            return;
        }

        // Post index is the adapter position minus the header count.
        FeedPost currPost = mDataSet.get(position - mTopViews.size());
        holder.mFeedPost.setPost(currPost, mFeedPostController);

        holder.mFeedPost.updateDataViews(mMediaPlayerAdapterHelper);
        // The helper is keyed by post id, so playback state follows the post rather than the
        // recycled view.
        mMediaPlayerAdapterHelper.onBindViewHolder(holder.mFeedPost, currPost.id);
    }

    private void setupLastItemProgressBarVisibility(FeedAdapter.ViewHolder holder) {
        // Header and post holders have no progress bar, so they are ignored.
        if (holder.mViewType != VIEW_TYPE_BOTTOM_PROGRESS_BAR_ITEM) {
            return;
        }

        holder.mLastItemProgressBar.setVisibility(mIsProgressBarVisible ? View.VISIBLE : View.GONE);
    }

    public void onViewRecycled(FeedAdapter.ViewHolder holder) {
    }

    public void onViewAttachedToWindow(FeedAdapter.ViewHolder holder) {
        // Holders no longer in the adapter report NO_POSITION and are skipped.
        if(holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
            return;
        }

        // Reapplies the progress flag here, which covers changes setProgressBarVisible could not
        // target.
        setupLastItemProgressBarVisibility(holder);

        if (holder.mViewType != VIEW_TYPE_REGULAR_ITEM) {
            return;
        }

        mMediaPlayerAdapterHelper.onViewAttachedToWindow(holder.mFeedPost, holder.mFeedPost.getPost().id);
    }

    public void onViewDetachedFromWindow(FeedAdapter.ViewHolder holder) {
        if(holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
            return;
        }

        if (holder.mViewType != VIEW_TYPE_REGULAR_ITEM) {
            return;
        }

        mMediaPlayerAdapterHelper.onViewDetachedFromWindow(holder.mFeedPost, holder.mFeedPost.getPost().id);

    }

    @Override
    public int getItemCount() {
        // One extra row for the trailing progress item, e.g. 2 headers and 3 posts give 6 rows, 2
        // headers and no data give 3.
        return mDataSet == null ? mTopViews.size() + 1 : mDataSet.size() + 1 + mTopViews.size();
    }

    public boolean hasLoadedPosts() {
        return mDataSet != null && !mDataSet.isEmpty();
    }

    @Override
    public int getItemViewType(int position) {
        // Checked before the header test because the upload row index is also below the header
        // count; with 2 headers the upload row is position 1.
        if (mUseShareWorker && position == (mTopViews.size() - 1)) {
            return VIEW_TYPE_UPLOAD_POST_VIEW;
        }

        if (position < mTopViews.size()) {
            return VIEW_TYPE_TOP;
        }

        if (mDataSet == null) {
            return VIEW_TYPE_BOTTOM_PROGRESS_BAR_ITEM;
        }

        // The row right after the last post is the progress row: with 2 headers and 3 posts, row
        // 5.
        return mDataSet.size() == position - mTopViews.size() ? VIEW_TYPE_BOTTOM_PROGRESS_BAR_ITEM : VIEW_TYPE_REGULAR_ITEM;
    }

    public void onPause() {
    }
}
