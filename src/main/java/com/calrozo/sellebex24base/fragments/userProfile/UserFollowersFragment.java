/*
 * Hosts the followers or followings list screen. The constructor inflates the layout, initialises
 * the embedded UserFollowersView with the user id and mode, and wires the toolbar's back
 * navigation. Server task start and completion, pause and destroy are forwarded to that view, and
 * onGoingToBeReplaced also tears it down.
 */
package com.calrozo.sellebex24base.fragments.userProfile;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.fragments.AbstractMenuFragment;
import com.calrozo.sellebex24configs.ServerWorkerTaskResult;

public class UserFollowersFragment extends AbstractMenuFragment {

    private UserFollowersView mUserFollowersView;

    private Toolbar mToolbar;

    private boolean mIsFollowers = true;

    public UserFollowersFragment(Context context, String userId, boolean isFollowers) {
        super(context);

        mIsFollowers = isFollowers;

        View layout = inflate(context, R.layout.user_followings_and_followers, this);

        mUserFollowersView = (UserFollowersView) layout.findViewById(R.id.user_followings_and_followers_list);
        // init must run before isCurrentUser is queried below.
        mUserFollowersView.init(userId, isFollowers, getMainActivity(), false);

        mToolbar = (Toolbar) layout.findViewById(R.id.user_followings_and_followers_toolbar);
        mToolbar.setNavigationOnClickListener(getDefaultOnClickBackListener());

        // Only followings mode sets a title here, choosing the wording by whether the list belongs
        // to the current user; followers mode keeps the layout's title.
        if (!isFollowers) {
            if (!mUserFollowersView.isCurrentUser())
                mToolbar.setTitle(R.string.user_profile_caption_user_is_following);
            else
                mToolbar.setTitle(R.string.user_profile_caption_you_are_following);
        }
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onGoingToBeReplaced(boolean cache) {
        // The view is torn down on replacement whatever the cache flag says.
        mUserFollowersView.onDestroy();
    }

    @Override
    public Object onEventTriggered(int eventId, Object... args) {
        return super.onEventTriggered(eventId, args);
    }

    @Override
    public void onPause() {
        mUserFollowersView.onPause();
    }

    @Override
    public void onDestroy() {
        mUserFollowersView.onDestroy();
    }

    @Override
    public void onServerWorkerTaskCompleted(ServerWorkerTaskResult taskResult) {
        mUserFollowersView.onServerWorkerTaskCompleted(taskResult);
    }

    @Override
    public void onServerWorkerTaskStarted() {
        mUserFollowersView.onServerWorkerTaskStarted();
    }
}
