/*
 * Builds the header shown above another user's profile: it inflates its own layout, then
 * displayUserData fills the avatar, name, follower counts, description and link from a
 * UserProfileData and decides whether the follow controls appear. The owner must call
 * setOnFollowClickListener before displayUserData, because the follow button's click handler is
 * installed only there. A Handler shared by updateProgressBarState and onDestroy delays showing
 * the progress bar, and onDestroy clears it so no delayed show runs after teardown. The view casts
 * its context to MainActivity for the soft-logout check and navigation, so it must be hosted by
 * that activity.
 */
package com.calrozo.sellebex24base.fragments.userProfile;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.myutillibrary.imageUtils.ImageProcessingUtils;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.yelp.android.webimageview.OnImageSetListener;
import com.yelp.android.webimageview.WebImageView;

public class ForeignUserProfileHeader extends LinearLayout {

    private WebImageView mAvatar;
    private TextView mUserName;
    private TextView mUserFollowing;
    private TextView mDescriptionText;
    private TextView mLink;
    private TextView mFollowButton;
    private ProgressBar mProgressBar;
    /**
     * Created on the constructing thread; it queues the delayed progress-bar show and is emptied
     * by updateProgressBarState(false) and onDestroy.
     */
    private Handler mHandler;
    private FrameLayout mFollowButtonContainer;
    private OnFollowClickListener mOnFollowClickListener;

    /**
     * Callback for a follow tap; displayUserData's click handler invokes it only when the activity
     * is not in soft-logout state.
     */
    interface OnFollowClickListener {
        void onFollowButtonClicked();
    }

    /**
     * Every constructor creates the Handler before calling init, so all fields are ready whichever
     * constructor the layout inflater picks.
     */
    public ForeignUserProfileHeader(Context context) {
        super(context);
        mHandler = new Handler();
        init(context);
    }

    public ForeignUserProfileHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandler = new Handler();
        init(context);
    }

    public ForeignUserProfileHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mHandler = new Handler();
        init(context);
    }

    public ForeignUserProfileHeader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mHandler = new Handler();
        init(context);
    }

    private void init(final Context context) {
        inflate(context, R.layout.foreign_user_profile_header, this);

        mAvatar = (WebImageView) findViewById(R.id.foreign_user_profile_avatar);
        mUserName = (TextView) findViewById(R.id.foreign_user_profile_name);
        mUserFollowing = (TextView) findViewById(R.id.foreign_user_profile_followers);
        mDescriptionText = (TextView) findViewById(R.id.foreign_user_profile_info_text);
        mLink = (TextView) findViewById(R.id.foreign_user_profile_active_link);
        mFollowButton = (TextView) findViewById(R.id.foreign_user_profile_follow_button);
        mProgressBar = (ProgressBar) findViewById(R.id.foreign_user_profile_progress_bar);
        mFollowButtonContainer = (FrameLayout) findViewById(R.id.foreign_user_profile_follow_button_container);

        MiscUtils.tintProgressBarPreLollipop(mProgressBar, getResources().getColor(R.color.ldp_white));
    }

    public void setOnUserFollowingsTouchListener(View.OnTouchListener listener) {
        mUserFollowing.setOnTouchListener(listener);
    }

    public void setOnFollowClickListener(OnFollowClickListener onFollowClickListener) {
        mOnFollowClickListener = onFollowClickListener;
    }

    public void displayUserData(UserProfileData data, boolean isCurrentUser) {
        // The loaded bitmap is cropped to a circle inside runOnUiThread before it touches the
        // view, which requires the context to be an Activity.
        mAvatar.setImageUrl(data.userAvatarUrl, new OnImageSetListener() {
            @Override
            public void onImageSet(final Bitmap image) {
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAvatar.setImageBitmap(ImageProcessingUtils.makeCircleBitmap(image), true);
                    }
                });
            }
        });
        mUserName.setText(data.userName);
        // The format string receives the followers count first and the followings count second.
        mUserFollowing.setText(getResources().getString(R.string.user_account_posts_label,
                data.countOfFollowers, data.countOfFollowings));
        // For the current user the counts line is hidden with INVISIBLE, which keeps its space,
        // and the follow button text is left unchanged.
        if (isCurrentUser) {
            mUserFollowing.setVisibility(View.INVISIBLE);
        } else {
            // A soft-logged-out user always sees the plain follow caption, even when
            // data.isFollower is true.
            if (data.isFollower && !((MainActivity) getContext()).isSoftLogout()) {
                mFollowButton.setText(R.string.user_profile_caption_you_are_following);
            } else {
                mFollowButton.setText(R.string.user_account_button_follow);
            }
            mUserFollowing.setVisibility(View.VISIBLE);
        }
        mDescriptionText.setText(data.userDescription);
        mLink.setText(data.userLink);

        setBottomMarginVisibility(isCurrentUser);
        // The whole follow button container is hidden on the user's own profile but keeps its
        // layout space.
        mFollowButtonContainer.setVisibility(isCurrentUser ? View.INVISIBLE : View.VISIBLE);

        // With no listener set, any earlier click handler is removed, so taps on the button do
        // nothing.
        if (mOnFollowClickListener != null) {
            mFollowButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In soft-logout state a tap opens fragment type 3 instead of reaching the
                    // follow listener.
                    if (((MainActivity) getContext()).isSoftLogout())
                        ((MainActivity) getContext()).replaceFragment(3, false);
                    else
                        mOnFollowClickListener.onFollowButtonClicked();
                }
            });
        } else {
            mFollowButton.setOnClickListener(null);
        }
    }

    /**
     * Showing is delayed by 2000 ms, so requests that finish sooner never flash the bar. Hiding
     * removes every pending message on the handler, which also cancels queued shows. Each true
     * call queues another show, and a single false call cancels all of them.
     */
    public void updateProgressBarState(boolean needShow) {
        if (needShow) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    mProgressBar.setVisibility(VISIBLE);
                }
            }, 2000L);
        } else {
            mHandler.removeCallbacksAndMessages(null);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     *
     * @param inProgress make the follow button translucent and unclickable while in progress
     */
    public void updateFollowProgressState(boolean inProgress) {
        // Dims the button to 60% opacity while a follow request is pending and disables it, so a
        // second tap cannot start another request.
        mFollowButton.setAlpha(inProgress ? 0.6f : 1f);

        mFollowButton.setClickable(!inProgress);
        mFollowButton.setEnabled(!inProgress);
    }

    public void setBottomMarginVisibility(boolean isVisible) {
        findViewById(R.id.foreign_user_profile_margin_bottom)
                .setVisibility(View.GONE);
    }

    /**
     * Drops any queued show so no runnable touches the progress bar after the host is destroyed.
     */
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
