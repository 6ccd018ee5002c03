/*
 * Shows another user's profile as a header above that user's post feed, with follow and
 * follower-list controls. The constructor shows the initial name and avatar, starts the feed, then
 * fetches the full profile through ForeignUserProfileServerWorker, with the header spinner running
 * until success or failure. Follow requests go through the shared FirebaseLoginWorker, and their
 * results come back through onServerWorkerTaskCompleted, which refreshes the counts only for this
 * profile. The user id, name and avatar are saved to the activity's preferences on pause and
 * replace, and read back when the fragment is built with a null id.
 */
package com.calrozo.sellebex24base.fragments.userProfile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.feed.FeedLayout;
import com.calrozo.sellebex24base.fragments.AbstractMenuFragment;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.workers.FirebaseLoginWorker;
import com.calrozo.sellebex24configs.ServerWorkerTaskResult;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.serverlogic.SelleBex24.ForeignUserProfileServerLogic.ForeignUserProfileServerWorker;
import com.calrozo.serverlogic.ServerErrorData;
import com.calrozo.serverlogic.ServerWorker;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ForeignUserProfileFragment extends AbstractMenuFragment {

    /**
     * These keys live in the activity's private preferences, so every instance shares one slot and
     * the last saved profile overwrites it.
     */
    private static final String PREF_INTERNAL_USER_ID = "ForeignUserProfileFragment_PREF_INTERNAL_USER_ID";
    private static final String PREF_INTERNAL_USER_NAME = "ForeignUserProfileFragment_PREF_USER_NAME";
    private static final String PREF_INTERNAL_USER_AVATAR = "ForeignUserProfileFragment_PREF_USER_AVATAR";

    private String mInternalUserId = null;
    private UserProfileData mUserProfileData = new UserProfileData();
    private Toolbar mToolbar;
    private ForeignUserProfileHeader mUserProfile;
    private FirebaseLoginWorker mFirebaseLoginWorker;
    private FeedLayout mFeedLayout;
    private ForeignUserProfileServerWorker mProfileServerWorker;

    public ForeignUserProfileFragment(Context context, String internalUserId, String initialUserName, String initialUserAvatar) {
        super(context);
        View view = inflate(context, R.layout.foreign_user_profile_view, this);
        mInternalUserId = internalUserId;
        mUserProfileData.userName = initialUserName;
        mUserProfileData.userAvatarUrl = initialUserAvatar;

        // Must come before feed setup, which reads mInternalUserId. It acts only on a null id, and
        // then also replaces the initial name and avatar with the stored values, or "" if nothing
        // is stored.
        restoreSavedState();

        mToolbar = (Toolbar) view.findViewById(R.id.foreign_user_account_toolbar);
        mToolbar.setNavigationOnClickListener(getDefaultOnClickBackListener());

        mFirebaseLoginWorker = ((MainApplication) getMainActivity().getApplication()).getFirebaseLoginWorker();

        ArrayList<View> feedHeaders = new ArrayList<>();
        mUserProfile = new ForeignUserProfileHeader(getContext());
        feedHeaders.add(mUserProfile);
        mFeedLayout = (FeedLayout) findViewById(R.id.foreign_user_account_user_feed);
        // The feed receives the local user's id, the profile owner's id and the header view, so
        // the header scrolls with the posts.
        mFeedLayout.initLayout(getMainActivity(), 4, LocalUserData.getId(), mInternalUserId, feedHeaders);
        mFeedLayout.initPostsData();
        mFeedLayout.onResume();

        mProfileServerWorker = new ForeignUserProfileServerWorker(getContext());
        // Runs task 1 with the local and profile user ids. Both callbacks stop the header spinner,
        // and on a JSON parse error the header keeps the initial data.
        mProfileServerWorker.runTask(1, new ServerWorker.OnTaskCompletedListener() {

            @Override
            public void onTaskSuccess(JSONObject result) {
                mUserProfile.updateProgressBarState(false);
                try {
                    mUserProfileData.parseForeignUserAccountDataFromJson(result);
                    mUserProfile.displayUserData(mUserProfileData, false);
                } catch (JSONException e) {
                    MiscUtils.log("[ForeignUserProfile] user profile data update failed: " + e.toString(), true);
                }
            }

            @Override
            public void onTaskFailed(String errorMessage, ServerErrorData errorData) {
                mUserProfile.updateProgressBarState(false);
                MiscUtils.log("[ForeignUserProfile] user profile data update failed: " + errorMessage, true);
            }
        }, LocalUserData.getId(), mInternalUserId);

        // While another login or server task runs, a follow tap only shows a toast. Otherwise the
        // request goes to the login worker, and its outcome arrives later in
        // onServerWorkerTaskCompleted.
        mUserProfile.setOnFollowClickListener(new ForeignUserProfileHeader.OnFollowClickListener() {
            @Override
            public void onFollowButtonClicked() {
                if (mFirebaseLoginWorker.isBusy() || getMainActivity().isServerWorkerTaskInProgress()) {
                    ToastFactory.makeText(getContext(), getResources().getString(R.string.user_api_server_login_generic_busy_message), 1).show();
                    return;
                }

                mFirebaseLoginWorker.followUser(LocalUserData.getId(), mInternalUserId);
            }
        });
        // Shows the initial name and avatar with a spinner until the profile response arrives.
        mUserProfile.updateProgressBarState(true);
        mUserProfile.displayUserData(mUserProfileData, true);

        // Splits taps at half the header width: with width 400, x=150 opens followers and x=250
        // opens followings. A zero count on the tapped side ignores the tap. Returning false
        // leaves the touch unconsumed, and ACTION_UP still calls performClick.
        mUserProfile.setOnUserFollowingsTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    boolean isFollowersView = true;
                    if (event.getX() < (v.getWidth() / 2)) {
                        if (mUserProfileData.countOfFollowers == 0) return false;
                    } else {
                        isFollowersView = false;
                        if (mUserProfileData.countOfFollowings == 0) return false;
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("internalUserId", mInternalUserId);
                    bundle.putBoolean("isFollower", isFollowersView);
                    getMainActivity().replaceFragment(23, false, bundle);
                }
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                return false;
            }
        });

        // The follow spinner starts on if a login or server task was already running when the
        // fragment was built.
        if (mFirebaseLoginWorker.isBusy() || getMainActivity().isServerWorkerTaskInProgress()) {
            mUserProfile.updateFollowProgressState(true);
        } else {
            mUserProfile.updateFollowProgressState(false);
        }
    }

    @Override
    public void onGoingToBeReplaced(boolean removeFeedWorker) {

        mUserProfile.onDestroy();
        mFeedLayout.saveScrollState();
        mFeedLayout.recycle();
        if (removeFeedWorker) {
            getMainActivity().removeForeignUserFeedWorker(mInternalUserId);
        }
        mProfileServerWorker.recycle();
        saveViewState();
    }

    public void updateFeedPosts() {
        if (mFeedLayout != null) {
            mFeedLayout.updatePosts();
        }
    }

    @Override
    public Object onEventTriggered(int eventType, Object... data) {
        updateFeedPosts();
        return super.onEventTriggered(eventType, data);
    }

    @Override
    public void onPause() {
        mFeedLayout.onPause();
        saveViewState();
    }

    private void saveViewState() {

        SharedPreferences sp = getMainActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putString(PREF_INTERNAL_USER_ID, mInternalUserId);
        spEditor.putString(PREF_INTERNAL_USER_AVATAR, mUserProfileData.userAvatarUrl);
        spEditor.putString(PREF_INTERNAL_USER_NAME, mUserProfileData.userName);
        // apply writes the preferences in the background instead of blocking the UI thread.
        spEditor.apply();
    }

    @Override
    public void onDestroy() {
        // Releases only the header and the profile server worker; the feed and saved state are not
        // touched here.
        mUserProfile.onDestroy();
        mProfileServerWorker.recycle();
    }

    @Override
    public void onResume() {
        mFeedLayout.onResume();
    }

    private void restoreSavedState() {

        if (mInternalUserId != null) return;

        SharedPreferences sp = getMainActivity().getPreferences(Context.MODE_PRIVATE);
        mInternalUserId = sp.getString(PREF_INTERNAL_USER_ID, "");
        mUserProfileData.userName = sp.getString(PREF_INTERNAL_USER_NAME, "");
        mUserProfileData.userAvatarUrl = sp.getString(PREF_INTERNAL_USER_AVATAR, "");
    }

    @Override
    public void onServerWorkerTaskCompleted(ServerWorkerTaskResult result) {
        mUserProfile.updateFollowProgressState(false);
        if (result.getTaskResult() != 1) return;

        if (result.getTaskType() == 8) {
            try {
                JSONObject jsonResult = new JSONObject(result.getMessage());
                if (jsonResult.getString("internalUserId").equals(mInternalUserId)) {
                    mUserProfileData.countOfFollowers = jsonResult.getInt("countOfFollowedUserFollowers");
                    mUserProfileData.countOfFollowings = jsonResult.getInt("countOfFollowedUserFollowings");
                    mUserProfileData.isFollower = jsonResult.getInt("isFollowed") == 1;
                    mUserProfile.displayUserData(mUserProfileData, false);
                }
            } catch (JSONException e) {
                MiscUtils.log("[ForeignUserProfileFragment] failed to parse server result json: " + e.toString(), true);
            }
        }

    }

    @Override
    public void onServerWorkerTaskStarted() {
        mUserProfile.updateFollowProgressState(true);
    }
}
