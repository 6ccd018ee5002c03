/*
 * Shows a paged list of users in a RecyclerView, filled from a server worker with the followers,
 * followings or suggestions of one profile. init must run first: it stores the activity, restores
 * the profile id from the activity's preferences when none is given, builds the adapter and
 * requests the first page. Each successful response is merged into the adapter and replaces the
 * cursor mLoadSinceUserId. More pages are requested from the scroll listener, or straight after
 * parsing, while the cursor is above 0 and no request is pending. onPause and onDestroy store the
 * profile id, and follow-state results are pushed into the adapter.
 */
package com.calrozo.sellebex24base.fragments.userProfile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24configs.ServerWorkerTaskResult;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.serverlogic.SelleBex24.ForeignUserProfileServerLogic.ForeignUserProfileServerWorker;
import com.calrozo.serverlogic.ServerErrorData;
import com.calrozo.serverlogic.ServerWorker;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFollowersView extends LinearLayout {
    /**
     * Page size, sent to the server as the limit of each request.
     */
    private static final int USER_LOAD_LIMIT = 25;

    private MainActivity mActivity;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private String mInternalUserId = null; // if internalUserId == "" - it's user profile
    /**
     * Paging cursor: 0 for the first request, then the next id read from each parsed response;
     * further pages are requested only while it is above 0.
     */
    private int mLoadSinceUserId = 0;
    private UserFollowersAdapter mAdapter;
    private boolean mIsFollowers = true;

    /**
     * Set before every request and cleared in both callbacks, so the scroll listener cannot start
     * a second overlapping request.
     */
    private boolean mIsRequestInProgress = false;

    private ForeignUserProfileServerWorker mProfileServerWorker;

    private boolean mIsCurrentUser = false;

    private boolean mShowSuggestions = false;
    private boolean mShowNoPostsSuggestions = false;

    // shared preferences saving
    private static final String PREF_INTERNAL_USER_ID = "ForeignUserProfileFragment_PREF_INTERNAL_USER_ID";

    public UserFollowersView(Context context) {
        super(context);

        initLayout(context);
    }

    public UserFollowersView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        initLayout(context);
    }

    public UserFollowersView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);

        initLayout(context);
    }

    public UserFollowersView(Context context, AttributeSet attributeSet, int i, int j) {
        super(context, attributeSet, i, j);

        initLayout(context);
    }

    private void initLayout(Context context) {
        inflate(context, R.layout.user_followings_and_followers_view, this);
    }

    /**
     * Must be called once before onPause, onDestroy or any loading, since those use the activity,
     * the worker and the adapter that are set up here.
     */
    public void init(String internalUserID, boolean isFollowers, MainActivity activity, boolean isForceShowSuggestions) {

        mActivity = activity;

        mIsFollowers = isFollowers;
        mInternalUserId = internalUserID;

        // Runs after mActivity is assigned because it reads the activity's preferences; it only
        // replaces a null id, and with nothing saved that id becomes "", so the view is treated as
        // the current user.
        restoreSavedState();

        mIsCurrentUser = mInternalUserId != null && mInternalUserId.equals("");

        mRecyclerView = (RecyclerView) findViewById(R.id.user_followings_and_followers_recycler_view);

        mProfileServerWorker = new ForeignUserProfileServerWorker(getContext());

        // load next data portion
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // mLayoutManager is assigned further down in init, before it is attached, so it is
                // set by the time scroll events arrive.
                int lastPosition = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
                // Triggers when the last visible row is within 12 of the end; with an item count
                // of 25, reaching position 13 or later qualifies.
                if (lastPosition >= mAdapter.getItemCount() - 12) {
                    if (mLoadSinceUserId > 0 && !mIsRequestInProgress) {
                        MiscUtils.log("[UserFollowersFragment] requesting next data portion starting from " + mLoadSinceUserId + " scrolled to bottom", false);
                        loadNextUsersPortion();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        mLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);

        // && binds tighter than ||, so suggestions show either when forced or when the current
        // user follows nobody and the list is followings.
        mShowSuggestions = mIsCurrentUser && LocalUserData.getCountOfFollowings() == 0 && !mIsFollowers
                || isForceShowSuggestions;

        mAdapter = new UserFollowersAdapter(mActivity, mIsFollowers, mShowSuggestions);

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // First page, requested with cursor 0.
        loadNextUsersPortion();

    }

    public boolean isCurrentUser() {
        return mIsCurrentUser;
    }



    /**
     * Both callbacks hide the progress row and clear the request flag; only success parses the
     * result, and a failure leaves the cursor as it was, so a later scroll near the end retries
     * the same page.
     */
    private void loadNextUsersPortion() {

        showLoadingUsersProgressBar();

        mIsRequestInProgress = true;

        // Suggestions override the follower flag; otherwise isFollowers true gives "followers" and
        // false gives "followings".
        String listType = mShowSuggestions || mShowNoPostsSuggestions ?
                "suggestions" : (mIsFollowers ? "followers" : "followings");

        // Arguments after the listener are the local user's id, the profile id, the list type, the
        // page size and the cursor.
        mProfileServerWorker.runTask(2,
                new ServerWorker.OnTaskCompletedListener() {
                    @Override
                    public void onTaskSuccess(JSONObject jsonObject) {
                        hideLoadingUsersProgressBar();
                        mIsRequestInProgress = false;
                        parseUsersDataSet(jsonObject);
                    }

                    @Override
                    public void onTaskFailed(String message, ServerErrorData serverErrorData) {
                        hideLoadingUsersProgressBar();
                        mIsRequestInProgress = false;
                    }
                }, LocalUserData.getId(), mInternalUserId, listType, USER_LOAD_LIMIT, mLoadSinceUserId);
    }

    /**
     * A null data set from the parser changes nothing, leaving the cursor and adapter as they
     * were.
     */
    private void parseUsersDataSet(JSONObject jsonObject) {

        UserFollowersDataSetParser dataSetParser = new UserFollowersDataSetParser();
        ArrayList<UserProfileData> userProfileDataSet = dataSetParser.getDataSetFromJSON(jsonObject);
        if (userProfileDataSet != null) {
            mAdapter.mergeDataSet(userProfileDataSet);

            mLoadSinceUserId = dataSetParser.getNextIdFromJSON(jsonObject);

            // Scroll state changes never occur while the list is too short to scroll, so a page
            // that does not fill the view immediately requests the next one while the cursor
            // allows.
            if (!mRecyclerView.canScrollVertically(1)) {
                if (mLoadSinceUserId > 0) {
                    loadNextUsersPortion();
                }
            }
        }
    }

    public void onPause() {

        saveViewState();
    }

    /**
     * Requires init to have run, since it uses mActivity; apply writes the value asynchronously.
     */
    private void saveViewState() {
        SharedPreferences.Editor preferences = mActivity.getPreferences(Context.MODE_PRIVATE).edit();
        preferences.putString(PREF_INTERNAL_USER_ID, mInternalUserId);
        preferences.apply();
    }

    public void onDestroy() {
        mProfileServerWorker.recycle();

        saveViewState();
    }

    private void restoreSavedState() {
        // An id passed to init always wins over the saved one.
        if (mInternalUserId != null)
            return;

        SharedPreferences preferences = mActivity.getPreferences(Context.MODE_PRIVATE);
        mInternalUserId = preferences.getString(PREF_INTERNAL_USER_ID, "");
    }

    public void onServerWorkerTaskStarted() {
    }

    /**
     * Only results with code 1 and type 8 are handled; the message is parsed as JSON whose
     * internalUserId and isFollowed (1 means followed) update the matching adapter row, and bad
     * JSON is logged and ignored.
     */
    public void onServerWorkerTaskCompleted(ServerWorkerTaskResult taskResult) {

        int taskId = taskResult.getTaskResult();
        int taskType = taskResult.getTaskType();

        // 1 - task succeeded
        if (taskId == 1) {
            switch (taskType) {
                // 8 - follow state changed
                case 8: {
                    try {
                        JSONObject jsonObject = new JSONObject(taskResult.getMessage());
                        mAdapter.updateFollowedState(jsonObject.getString("internalUserId"), jsonObject.getInt("isFollowed") == 1);
                    } catch (JSONException e) {
                        MiscUtils.log("[ForeignUserProfileFragment] failed to parse server result json: " + e.toString(), true);
                        return;
                    }

                    break;
                }
            }
        }
    }

    /**
     * The progress indicator is a row managed by the adapter, so these calls need mAdapter to
     * exist.
     */
    private void showLoadingUsersProgressBar() {
        mAdapter.setProgressBarVisible(true);
    }

    private void hideLoadingUsersProgressBar() {
        mAdapter.setProgressBarVisible(false);
    }



}
