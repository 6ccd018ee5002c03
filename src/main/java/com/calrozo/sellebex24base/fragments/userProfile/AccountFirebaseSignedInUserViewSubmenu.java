/*
 * Shows the signed-in user's own profile: a header with avatar, name, counts, description and link
 * sits above a feed of the user's posts, with a floating action button and an uploading-progress
 * view. The constructor builds the whole screen, fills the header from local user data, and may
 * send one request to refresh that data from the server. Server-worker and login callbacks from
 * the base class then refresh the header and its progress bar, and may retry the request. The
 * uploading view moves between the feed and a fixed container as it scrolls on or off screen.
 */
package com.calrozo.sellebex24base.fragments.userProfile;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.feed.FeedAdapter;
import com.calrozo.sellebex24base.feed.FeedLayout;
import com.calrozo.sellebex24base.feed.FeedUploadingView;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.workers.FirebaseLoginWorker;
import com.calrozo.sellebex24configs.ServerWorkerTaskResult;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

import java.util.ArrayList;
import java.util.List;

public class AccountFirebaseSignedInUserViewSubmenu extends AccountAbstractSubmenu {
    private Toolbar mToolbar;
    private FirebaseLoginWorker mFirebaseLoginWorker;
    private AccountHeaderView mAccountHeader;
    private FeedLayout mFeedLayout;
    private FloatingActionButton mFloatingActionButton;
    /**
     * Ensures at most one user-data request is sent per instance. It starts true when the caller
     * passes shouldLoadUserData false, which turns the request off entirely.
     */
    private boolean mGetUserDataRequestWasSent;

    private FrameLayout mFeedUploadingContainer;
    private FeedUploadingView mFeedUploadingView;

    public AccountFirebaseSignedInUserViewSubmenu(Context context, final AccountMenuBase accountMenuBase, boolean shouldLoadUserData) {
        super(context, accountMenuBase);
        mGetUserDataRequestWasSent = false;

        View rootView = inflate(context, R.layout.user_account_main, this);

        // Setting the guard early makes updateUserInfoFromServer return at once, both here and on
        // every later retry from onServerWorkerTaskCompleted.
        if (!shouldLoadUserData) {
            mGetUserDataRequestWasSent = true;
        }

        mToolbar = (Toolbar) rootView.findViewById(R.id.firebase_signed_in_user_toolbar);
        mToolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mAccountBase.exitFromAccountMenu();
            }
        });

        mToolbar.inflateMenu(R.menu.toolbar_account_signed_in);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.toolbar_edit_button) {
                    // Only the edit item opens another submenu, yet every item is reported as
                    // handled by returning true.
                    showSubmenu(9);
                }
                return true;
            }
        });

        mFirebaseLoginWorker = ((MainApplication)getMainActivity().getApplication()).getFirebaseLoginWorker();

        // The header is handed to the feed as a header view, so it scrolls with the posts instead
        // of staying fixed above them.
        ArrayList<View> feedHeaderViews = new ArrayList<>();
        mAccountHeader = new AccountHeaderView(getContext());
        feedHeaderViews.add(mAccountHeader);

        mFeedUploadingContainer = (FrameLayout) findViewById(R.id.firebase_signed_in_uploading_view_container);
        mFeedUploadingView = new FeedUploadingView(getContext());

        mFeedLayout = (FeedLayout) findViewById(R.id.firebase_signed_in_user_feed);
        // The click listener resets this layout's worker and the activity's feed worker 1
        // together.
        mFeedLayout.initLayout(getMainActivity(), 2, LocalUserData.getId(), new OnClickListener() {
            @Override
            public void onClick(View view) {
                mFeedLayout.resetWorker();
                getMainActivity().getFeedWorker(1).reset();
            }
        }, feedHeaderViews, mFeedUploadingView, new FeedAdapter.OnUploadingViewStateListener() {
            @Override
            public void onUploadingViewScrolledOffScreenListener() {
                attachUploadingViewToContainer();
            }

            @Override
            public void onUploadingViewScrolledOnScreenListener() {
                mFeedUploadingContainer.removeAllViews();
                mFeedUploadingContainer.setVisibility(GONE);
            }
        });
        mFeedLayout.initPostsData();

        // The header first shows locally stored data, then is refreshed by a server request if one
        // is allowed.
        mAccountHeader.updateUserDataUi(getMainActivity());
        updateUserInfoFromServer();

        mFloatingActionButton = (FloatingActionButton) findViewById(R.id.feed_float_action_button_user_account);
        mFloatingActionButton.setOnClickListener(FeedLayout.getFloatingActionButtonClickListener(getMainActivity(), true));

        // If the feed reports its uploading container is not attached, the view is detached from
        // the feed before it is placed in the fixed container.
        if (!mFeedLayout.isUploadingContainerAttached()) {
            mFeedLayout.detachUploadingView();
            attachUploadingViewToContainer();
        }

        GoogleAnalyticsUtil.trackOpenPage(getMainActivity(), "Account Info");

        // The feed's onResume waits for the first layout pass. The listener then removes itself so
        // it runs only once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mFeedLayout.onResume();
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * Clearing the container first means repeated calls leave exactly one child in it.
     */
    private void attachUploadingViewToContainer() {
        mFeedUploadingContainer.removeAllViews();
        mFeedUploadingContainer.setVisibility(VISIBLE);
        mFeedUploadingContainer.addView(mFeedUploadingView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public boolean onBackClick() {
        mAccountBase.exitFromAccountMenu();
        return true;
    }

    /**
     * Sends nothing if a request already went out or another server task is running. In the busy
     * case, the next onServerWorkerTaskCompleted calls this method again, which acts as the retry.
     */
    private void updateUserInfoFromServer() {
        if (mGetUserDataRequestWasSent) {
            return;
        }
        if (getMainActivity().isServerWorkerTaskInProgress()) {
            return;
        }

        mGetUserDataRequestWasSent = true;
        mFirebaseLoginWorker.sendGetUserDataRequest(false, null);
        mAccountHeader.updateProgressBarState(mFirebaseLoginWorker, getMainActivity());
    }

    @Override
    protected void onServerWorkerTaskCompleted(ServerWorkerTaskResult workerResult) {
        // Result 1 with any task type except 6 only refreshes the header. Result 1 of type 6, or
        // any other result, attempts the request instead. Either way the progress bar is updated
        // afterwards.
        if ((workerResult.getTaskResult() == 1) && (workerResult.getTaskType() != 6)) {
            mAccountHeader.updateUserDataUi(getMainActivity());
        } else {
            updateUserInfoFromServer();
        }
        mAccountHeader.updateProgressBarState(mFirebaseLoginWorker, getMainActivity());
    }

    @Override
    protected void onUserLoginSuccess() {
        // Do nothing.
    }

    @Override
    protected void onServerWorkerTaskStarted() {
        mAccountHeader.updateProgressBarState(mFirebaseLoginWorker, getMainActivity());
    }

    @Override
    protected boolean onServerWorkerError(ServerWorkerTaskResult workerResult) {
        return false;
    }

    @Override
    public void onFirebaseLoginEvent(int eventType, Object... params) {
        mAccountHeader.updateUserDataUi(getMainActivity());
        mAccountHeader.updateProgressBarState(mFirebaseLoginWorker, getMainActivity());
    }

    @Override
    public void onGoingToBeReplaced() {
        // The scroll state is saved before recycle, while the feed still holds it.
        mFeedLayout.saveScrollState();
        mFeedLayout.recycle();
    }

    @Override
    public void updateFeedPosts() {
        // Does nothing while the feed layout has not been assigned yet.
        if (mFeedLayout != null) {
            mFeedLayout.updatePosts();
        }
    }

    @Override
    public void onPause() {
        mFeedLayout.onPause();
    }

    @Override
    public void onResume() {
        mFeedLayout.onResume();
    }
}
