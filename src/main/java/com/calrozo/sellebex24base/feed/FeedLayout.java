/*
 * Shows a paged, vertically scrolling list of feed posts and, for the main feed, a card that
 * reports the state of a preset upload. One of the two initLayout overloads connects a
 * RecyclerView, a FeedAdapter, swipe-to-refresh and scroll listeners to a FeedWorker taken from
 * MainActivity. initPostsData must then create the FeedServerWorker, because
 * requestNextPostsPortion does nothing until it exists. Each request sends the worker's next post
 * id; the reply is parsed, merged into the adapter, and the new next id is stored back on the
 * worker. The host must forward onResume, onPause and recycle so that the share listener and the
 * 50 ms progress poll on mHandler are attached and removed.
 */
package com.calrozo.sellebex24base.feed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.workers.ShareCustomPresetWorker;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.myutillibrary.otherUtils.ViewUtils;
import com.calrozo.serverlogic.SelleBex24.FeedServerLogic.FeedServerWorker;
import com.calrozo.serverlogic.ServerErrorData;
import com.calrozo.serverlogic.ServerWorker;

import java.util.ArrayList;

import org.json.JSONObject;

public class FeedLayout extends FrameLayout {

    /**
     * Holds the feed's data set, the next post id to request and the saved scroll state; it comes
     * from the activity, so it can outlive this view.
     */
    private FeedWorker mFeedWorker;

    private RecyclerView.LayoutManager mLayoutManager;

    private RecyclerView mRecyclerView;
    private FeedServerWorker mFeedServerWorker;
    private FeedAdapter mFeedAdapter;
    private View mEmptyStateBlock;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FeedUploadingView mUploadingView;
    private View.OnClickListener mSeeNewPostsButtonClickListener;

    /**
     * Chooses the server task in requestNextPostsPortion: type 5 uses task 4 with the search term,
     * types 2 and 4 use task 2 with the internal user id, type 3 uses task 3, and any other type
     * uses task 1.
     */
    private int mFeedType;

    /**
     * Stops the scroll listeners from starting a second page request while one is pending; every
     * success or failure path of the request clears it.
     */
    private boolean mIsRequestInProgress = false;

    private String mUserId = null;
    private String mInternalUserId = null;

    /**
     * Runs mUpdateProgressRunnable; onPause, recycle and updateUploadingState clear all of its
     * pending callbacks.
     */
    private Handler mHandler = new Handler();

    private ShareCustomPresetWorker mShareWorker = null;
    /**
     * True only after the main-feed initLayout overload; it guards the share-worker calls in
     * onResume, onPause, recycle, handleStateChange and the progress runnable, since mShareWorker
     * stays null for a foreign user's feed.
     */
    private boolean mUsePostShareWorker = true;

    public FeedLayout(Context context) {
        super(context);
        init(context);
    }

    public FeedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FeedLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public FeedLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Only inflates the layout; the child views are looked up later in initLayout, so no other
     * method works before initLayout has run.
     */
    private void init(Context context) {
        View.inflate(context, R.layout.feed_layout, this);
    }

    /**
     * Sets up the feed of another user: the FeedWorker is keyed by internalUserId, the adapter
     * gets that id and no uploading view, and share-worker handling stays off.
     */
    public void initLayout(final MainActivity activity,
                           int feedType, String userId, String internalUserId, ArrayList<View> capturingViewsArray) {
        mUsePostShareWorker = false;
        mUserId = userId;
        mInternalUserId = internalUserId;

        mFeedType = feedType;
        mFeedWorker = activity.getForeignUserFeedWorker(internalUserId);

        mRecyclerView = (RecyclerView) findViewById(R.id.feed_recycler_view);
        mRecyclerView.setItemAnimator(null);

        mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mFeedAdapter = new FeedAdapter(activity, (LinearLayoutManager)mLayoutManager, mFeedType, internalUserId,
                capturingViewsArray, null);
        mRecyclerView.setAdapter(mFeedAdapter);
        // The restore comes after the adapter is attached, so the position that saveScrollState
        // stored on this worker is applied to the new list.
        mLayoutManager.onRestoreInstanceState(mFeedWorker.getState());

        mEmptyStateBlock = findViewById(R.id.feed_empty_state_block);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                int lastVisibleItem = ((LinearLayoutManager)mLayoutManager).findLastVisibleItemPosition();
                // Paging starts when the last visible item is within the last six positions; with
                // 30 items the threshold is 24, so showing index 24 or later requests more, while
                // a next id of zero or less means there are no more pages.
                int totalItemCount = mFeedAdapter.getItemCount() - 6;

                if (lastVisibleItem >= totalItemCount &&
                    mFeedWorker.getNextPostIdToRequest() > 0 && !mIsRequestInProgress) {

                    MiscUtils.log("[FEED LAYOUT] requesting next data portion starting from " + mFeedWorker.getNextPostIdToRequest() +
                            " scrolled to bottom", false);
                    requestNextPostsPortion();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.feed_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                resetWorker();
                // resetWorker clears the list and requests the first page; the swipe spinner is
                // hidden at once because the adapter's own progress bar shows the loading state.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Tells the adapter about every scroll step, with false, as opposed to the true
                // that setActive passes.
                mFeedAdapter.onScrollStateUpdated(false);
            }
        });

    }

    /**
     * Set by setActive and cleared by detachUploadingView; checkIfAllPostsFitOnScreen only loads
     * more pages on its own while this is true.
     */
    private boolean mIsActive = false;

    /**
     * Sets up the logged-in user's feed: userId also serves as the internal id, the adapter gets
     * the uploading view but no user id, and the share worker drives the upload card.
     */
    public void initLayout(final MainActivity activity,
                           int feedType, String userId,
                           View.OnClickListener seeNewPostsButtonClickListener,
                           ArrayList<View> capturingViewsArray,
                           FeedUploadingView uploadingView,
                           FeedAdapter.OnUploadingViewStateListener onUploadingViewStateChangedListener) {

        mUsePostShareWorker = true;
        mUserId = userId;
        mInternalUserId = userId;

        mFeedType = feedType;
        mFeedWorker = activity.getFeedWorker(feedType);
        mSeeNewPostsButtonClickListener = seeNewPostsButtonClickListener;

        mRecyclerView = (RecyclerView) findViewById(R.id.feed_recycler_view);
        mRecyclerView.setItemAnimator(null);

        mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mFeedAdapter = new FeedAdapter(activity, (LinearLayoutManager)mLayoutManager, mFeedType, null,
                capturingViewsArray, uploadingView);
        mRecyclerView.setAdapter(mFeedAdapter);
        mLayoutManager.onRestoreInstanceState(mFeedWorker.getState());

        mEmptyStateBlock = findViewById(R.id.feed_empty_state_block);

        mUploadingView = uploadingView;
        mShareWorker = activity.getShareCustomPresetWorker();
        // State 0 is the idle state in handleStateChange, so a share process starts for the
        // logged-in user only when none is running.
        if(mShareWorker.getState() == 0) {
            mShareWorker.startShareProcess(activity.getCurrentlyLoggedInUserId(), true);
        }


        mRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Called on every touch the list sees and always returns false, so touches still
                // reach the items; the tracking call itself logs at most once per search term.
                trackSearchFeedWithSearchTerm();
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                    int lastVisibleItem = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
                    // The extra minus one moves the threshold one position earlier than in the
                    // foreign-user setup: with 30 items, showing index 23 already requests the
                    // next page.
                    int totalItemCount = mFeedAdapter.getItemCount() - 6 - 1;

                    if (lastVisibleItem >= totalItemCount &&
                            mFeedWorker.getNextPostIdToRequest() > 0 && !mIsRequestInProgress) {

                        MiscUtils.log("[FEED LAYOUT] requesting next data portion starting from " + mFeedWorker.getNextPostIdToRequest() +
                                " scrolled to bottom", false);
                        requestNextPostsPortion();
                    }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.feed_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                resetWorker();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                mFeedAdapter.onScrollStateUpdated(false);
            }
        });


        // Registered last, once the adapter has been given the uploading view.
        mFeedAdapter.setOnUploadingViewStateListener(onUploadingViewStateChangedListener);
    }

    /**
     * If the user is not soft-logged-out, it stops when checkPresetShareState returns true, and
     * otherwise opens fragment 20 with isPersonal in its arguments; a soft-logged-out user is sent
     * to fragment 3.
     */
    public static View.OnClickListener getFloatingActionButtonClickListener(final MainActivity activity, final boolean isPersonal) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!activity.isSoftLogout()) {

                    if (activity.checkPresetShareState("", false, false, false)) {
                        return;
                    }

                    Bundle args = new Bundle();
                    args.putBoolean("CreateFeedPostFragment_SP_IS_STARTED_FROM_ACCOUNT_MENU",
                            isPersonal);
                    activity.replaceFragment(20, false, args);
                } else {
                    activity.replaceFragment(3, true);
                }
            }
        };
    }

    /**
     * True once initPostsData has created the server worker.
     */
    public boolean isInitialized() {
        return (mFeedServerWorker != null);
    }

    /**
     * Runs at most once per layout. The first page is requested only when the worker's data set is
     * empty, so a reused worker keeps its posts and restored scroll position instead of loading
     * them again.
     */
    public void initPostsData() {
        if(mFeedServerWorker != null) return;

        mFeedServerWorker = new FeedServerWorker(getContext());

        if(mFeedWorker.getDataSet().size() == 0) {
            //everything is good here, we are requesting our first items
            ((MainActivity)ViewUtils.getActivity(this)).getFeedWorkerPool().resetHasNewPostsToUpdate();
            MiscUtils.log("[FEED LAYOUT] requesting next data portion, data set size == 0", false);
            requestNextPostsPortion();
        }
    }

    public boolean isPostsRequestInProgress() {
        return mIsRequestInProgress;
    }

    private String mSearchTerm = "";
    private boolean mIsSearchTermEventLogged = false;
    private boolean mCanLogSearchTermEvent = false;

    /**
     * An unchanged term is ignored; a new term re-arms the one-time search analytics event and
     * reloads the feed from the first page.
     */
    public void updateSearchTerm(String searchTerm) {
        if(!mSearchTerm.equals(searchTerm)) {
            mSearchTerm = searchTerm;

            mIsSearchTermEventLogged = false;
            mCanLogSearchTermEvent = false;

            resetWorker();
        }
    }

    /**
     * Returns before initPostsData has run and clears the in-progress flag that resetWorker may
     * have set. An empty user id is sent as null, and every task is given the same "12" argument
     * together with the next post id.
     */
    private void requestNextPostsPortion() {
        if(mFeedServerWorker == null) {
            mIsRequestInProgress = false;
            return;
        };

        String userId = mUserId;

        if(userId.equals("")) userId = null;

        showProgressBar();
        mIsRequestInProgress = true;

        int nextPostId = mFeedWorker.getNextPostIdToRequest();

        if(mFeedType == 5) {
            mFeedServerWorker.runTask(4,
                    getOnRequestNextPostsPortionCompletedListener(
                            mSearchTerm,
                            nextPostId),
                    "12",
                    nextPostId + "",
                    mSearchTerm,
                    userId);
        } else if(mFeedType == 2 || mFeedType == 4) {
            mFeedServerWorker.runTask(2,
                    getOnRequestNextPostsPortionCompletedListener(
                            mSearchTerm,
                            nextPostId),
                    "12",
                    nextPostId + "",
                    userId,
                    mInternalUserId);
        } else {
            // Only type 3 uses task 3; all other types that reach this branch use task 1 with the
            // same arguments.
            boolean requestLowestPostId = mFeedType == 3;
            mFeedServerWorker.runTask(requestLowestPostId ? 3 : 1,
                    getOnRequestNextPostsPortionCompletedListener(
                            mSearchTerm,
                            nextPostId),
                    "12",
                    nextPostId + "",
                    mSearchTerm,
                    userId);
        }

    }

    /**
     * Captures the search term and next id at request time; a next id of 0 marks the first page,
     * and only a successful first page with a non-blank term allows the search analytics event.
     */
    private ServerWorker.OnTaskCompletedListener getOnRequestNextPostsPortionCompletedListener(final String searchTerm, final int nextPostId) {
        return new ServerWorker.OnTaskCompletedListener() {
            @Override
            public void onTaskSuccess(JSONObject jsonObject) {
                mIsRequestInProgress = false;
                parseFeedDataSet(jsonObject);
                hideProgressBar();

                if(nextPostId == 0) {
                    if (searchTerm != null && (!searchTerm.trim().isEmpty())) {
                        mCanLogSearchTermEvent = true;
                    }
                }

                MainActivity activity = (MainActivity) ViewUtils.getActivity(FeedLayout.this);
                // Passes event 21 to whichever fragment is current once the posts have been
                // merged.
                activity.getCurrentFragment().onEventTriggered(21);
            }

            @Override
            public void onTaskFailed(String s, ServerErrorData serverErrorData) {
                showFail(s);
                hideProgressBar();

                mIsRequestInProgress = false;

                // The empty-state block is shown only when the failure leaves the adapter with no
                // posts; a failed later page keeps the loaded list visible.
                if(!mFeedAdapter.hasLoadedPosts()) {
                    displayEmptyStateMessage();
                }
            }
        };
    }

    private void trackSearchFeedWithSearchTerm() {
        // Logs at most once per term: mCanLogSearchTermEvent needs a loaded first page, and the
        // logged flag blocks repeats until updateSearchTerm changes the term.
        if(mCanLogSearchTermEvent && !mIsSearchTermEventLogged) {
            mIsSearchTermEventLogged = true;
            GoogleAnalyticsUtil.trackSearchFeedWithSearchTerm(getContext(), mSearchTerm);
        }
    }

    private void displayEmptyStateMessage() {
        mEmptyStateBlock.setVisibility(View.VISIBLE);
    }

    private void hideEmptyStateMessage() {
        mEmptyStateBlock.setVisibility(View.GONE);
    }

    private void showProgressBar() {
        mFeedAdapter.setProgressBarVisible(true);

    }

    private void hideProgressBar() {
        mFeedAdapter.setProgressBarVisible(false);
    }

    /**
     * A next id of -1 means the reply could not be used: the error is shown and the method returns
     * without changing the next id or the list.
     */
    private void parseFeedDataSet(JSONObject jsonObject) {

        FeedDataSetParser parser = new FeedDataSetParser();
        ArrayList<FeedPost> feedDataSet = parser.getDataSetFromJSON(jsonObject);

        if(Settings.DEBUG) {
            MiscUtils.log("[FEED] Server response: " + jsonObject, false);
        }

        int newId = parser.getNextIdFromJSON(jsonObject);

        if(newId == -1) {
            showFail(parser.getError());
            return;
        }
        // The next id is stored before the data set is checked, so a reply with a valid id but a
        // null data set still moves paging forward while showing the error.
        mFeedWorker.setNextPostIdToRequest(newId);

        if(feedDataSet == null) {
            showFail(parser.getError());
        } else {
            mFeedAdapter.mergeDataSet(feedDataSet);
        }

        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself so it runs only for the first layout pass after the
                // merge, which is when canScrollVertically reflects the new items.
                mRecyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                checkIfAllPostsFitOnScreen();
            }
        });
    }

    /**
     * If the posts do not fill the screen, the list cannot scroll, and the scroll listeners would
     * never ask for more. This asks for the next page directly while pages remain and the layout
     * is active; it does not check mIsRequestInProgress.
     */
    private void checkIfAllPostsFitOnScreen() {
        if(!mRecyclerView.canScrollVertically(1) &&
                mFeedWorker.getNextPostIdToRequest() > 0 &&
                mIsActive
                ) {
            MiscUtils.log("[FEED LAYOUT] requesting next data portion, all previous posts fits on screen", false);
            requestNextPostsPortion();
        }
    }

    private void showFail(String message) {
        ToastFactory.makeText(getContext(), message, 1).show();
    }

    /**
     * Releases the server worker and the adapter, detaches the share listener when in use, and
     * drops any pending progress poll.
     */
    public void recycle() {
        if(mFeedServerWorker != null) {
            mFeedServerWorker.recycle();
        }
        mFeedAdapter.onDestroy();
        if (mUsePostShareWorker) {
            MiscUtils.log("[Feed layout] upload listener detached in recycle", false);
            mShareWorker.setEventListener(null);
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Re-attaches the share listener and syncs the card with the current share state, then starts
     * the progress poll; in foreign-user mode the runnable returns before it reposts, so no loop
     * starts.
     */
    public void onResume() {
        if (mUsePostShareWorker) {
            mShareWorker.setEventListener(mShareEventListener);
            MiscUtils.log("[Feed layout] upload listener attached in onResume", false);
            handleStateChange();
        }
        mUpdateProgressRunnable.run();
    }

    /**
     * Stops the poll and stores the scroll position on the FeedWorker, which the next initLayout
     * on that worker restores.
     */
    public void onPause() {
        mFeedAdapter.onPause();
        if (mUsePostShareWorker) {
            mShareWorker.setEventListener(null);
            MiscUtils.log("[Feed layout] upload listener detached in onPause", false);
        }
        mHandler.removeCallbacksAndMessages(null);

        saveScrollState();
    }

    public void updatePosts() {
        if(mFeedAdapter != null) {
            hideEmptyStateMessage();
            mFeedAdapter.notifyDataSetChanged();
        }
    }

    public void saveScrollState() {
        mFeedWorker.setState(mLayoutManager.onSaveInstanceState());
    }

    /**
     * Returns false before initLayout has run. The flag is set before the reset so the scroll
     * listeners cannot start a second request while the list is emptied; requestNextPostsPortion
     * clears it again if no server worker exists yet.
     */
    public boolean resetWorker() {
        if(mFeedWorker == null || mFeedAdapter == null) return false;

        mIsRequestInProgress = true;

        mFeedWorker.reset();
        mFeedAdapter.reset();

        hideEmptyStateMessage();

        MiscUtils.log("[FEED LAYOUT] requesting next data portion, worker reset", false);
        requestNextPostsPortion();

        // Refreshes the upload card, which for the idle states depends on whether the worker pool
        // has new posts.
        handleStateChange();
        return true;
    }

    //upload related logic
    private ShareCustomPresetWorker.ShareCustomPresetEventListener mShareEventListener =
            new ShareCustomPresetWorker.ShareCustomPresetEventListener() {
        @Override
        public void onStateChanged() {
            handleStateChange();
        }
    };

    /**
     * The cover is made visible first and hidden again only for states 0 and 3. State -1 shows the
     * retry card, states 1 and 2 show the progress card, and states 0 and 3 show the new-posts
     * card or nothing; any other value leaves the card unchanged.
     */
    private void handleStateChange() {
        if (!mUsePostShareWorker) return;
        int state = mShareWorker.getState();
        MiscUtils.log("handling state change. Value: " + state, false);
        mUploadingView.setPostsUploadCoverVisibility(VISIBLE);
        switch (state) {
            case -1:
                mUploadingView.setPostsUploadCoverBitmap(mShareWorker.getPresetCover());
                onShareUiStateError();
                break;
            case 0:
                onShareUiStateIdle();
                mUploadingView.setPostsUploadCoverVisibility(GONE);
                break;
            case 1:
                mUploadingView.setPostsUploadCoverBitmap(mShareWorker.getPresetCover());
                onShareUiStatePreparing();
                break;
            case 2:
                mUploadingView.setPostsUploadCoverBitmap(mShareWorker.getPresetCover());
                onShareUiStateUploading();
                break;
            case 3:
                mUploadingView.setPostsUploadCoverVisibility(GONE);
                MiscUtils.log("feed uploading view was hidden", false);
                onShareUiStateIdle();
                break;
        }
    }

    /**
     * When the pool reports new posts, the card turns into a tap target that calls the
     * see-new-posts listener and hides itself; otherwise the card is hidden.
     */
    private void onShareUiStateIdle() {
        boolean hasNewPostsToDisplay = ((MainActivity)ViewUtils.getActivity(this))
                .getFeedWorkerPool().hasNewPostsToUpdate();
        if (hasNewPostsToDisplay) {
            mUploadingView.setVisibility(View.VISIBLE);
            mUploadingView.setContainerStyle(false, false, true);
            mUploadingView.setOnClickListenerToAllViews(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetAndHideViewAllPostsButton();
                }
            });
        } else {
            hideUploadingActionCard();
        }
    }

    private void resetAndHideViewAllPostsButton() {
        if (mSeeNewPostsButtonClickListener != null) {
            // The listener is called with a null view, since no clicked view is passed on.
            mSeeNewPostsButtonClickListener.onClick(null);
        }
        hideUploadingActionCard();
    }

    private void hideUploadingActionCard() {
        mUploadingView.setVisibility(View.GONE);
        mUploadingView.setOnClickListenerToAllViews(null);
        // Returns the adapter's uploading container to adaptive height; the busy and error states
        // fix its height instead while the card is shown.
        mFeedAdapter.setUploadingContainerAdaptiveHeight();
    }

    private void onShareUiStatePreparing() {
        mUploadingView.setVisibility(View.VISIBLE);
        mFeedAdapter.fixUploadingContainerHeight();
        mUploadingView.setContainerStyle(true, false, false);
        mUploadingView.setTaskText(getResources().getString(R.string.share_upload_title_preparing_files));
        mUploadingView.setOnClickListenerToAllViews(null);
    }

    private void onShareUiStateUploading() {
        mUploadingView.setVisibility(View.VISIBLE);
        mFeedAdapter.fixUploadingContainerHeight();
        mUploadingView.setContainerStyle(true, false, false);
        mUploadingView.setTaskText(getResources().getString(R.string.share_upload_title_posting));
        mUploadingView.setOnClickListenerToAllViews(null);
    }

    private void onShareUiStateError() {
        mUploadingView.setVisibility(View.VISIBLE);
        mFeedAdapter.fixUploadingContainerHeight();
        mUploadingView.setContainerStyle(false, true, false);
        mUploadingView.setOnClickListenerToAllViews(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the error card asks the share worker to retry.
                mShareWorker.tryAgain();
            }
        });
    }

    /**
     * Copies the share worker's progress to the card only in states 1 and 2, but reposts itself
     * every 50 ms in every state until the handler's callbacks are removed.
     */
    private Runnable mUpdateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mUsePostShareWorker) return;
            if(mShareWorker.getState() == 2 ||
                    mShareWorker.getState() == 1) {
                mUploadingView.setProgress(mShareWorker.getCurrentProgress());
            }
            mHandler.postDelayed(mUpdateProgressRunnable, 50);
        }
    };

    /**
     * Either way the listener and poll are removed and then restored by onResume; intermediateOnly
     * goes through the full onPause, which also pauses the adapter and saves the scroll position.
     */
    public void updateUploadingState(boolean intermediateOnly) {
        if (intermediateOnly) {
            onPause();
        } else {
            MiscUtils.log("[Feed layout] upload listener detached in updateUploadingState", false);
            mShareWorker.setEventListener(null);
            mHandler.removeCallbacksAndMessages(null);
        }
        onResume();
    }

    /**
     * Also marks the layout inactive, so checkIfAllPostsFitOnScreen stops loading pages on its
     * own.
     */
    public void detachUploadingView() {
        mFeedAdapter.detachUploadingView();
        mFeedAdapter.setUploadingContainerAdaptiveHeight();
        mIsActive = false;
    }

    /**
     * Can request the next page straight away if the loaded posts do not fill the screen.
     */
    public void setActive() {
        mIsActive = true;
        mFeedAdapter.onScrollStateUpdated(true);
        checkIfAllPostsFitOnScreen();
    }

    public boolean isUploadingContainerAttached() {
        return mFeedAdapter.isUploadingViewAttached();
    }
}
