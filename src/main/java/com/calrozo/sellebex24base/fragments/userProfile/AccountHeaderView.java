/*
 * Header view for the account screen. It shows the avatar, name, follower and following counts,
 * description, link and a progress bar. All four constructors inflate the same layout through
 * init. updateUserDataUi refills every field from LocalUserData each time it is called.
 * updateProgressBarState shows the bar while either the login worker or the activity's server
 * worker is busy.
 */
package com.calrozo.sellebex24base.fragments.userProfile;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.workers.FirebaseLoginWorker;
import com.calrozo.myutillibrary.imageUtils.ImageProcessingUtils;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.yelp.android.webimageview.OnImageSetListener;
import com.yelp.android.webimageview.WebImageView;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

public class AccountHeaderView extends LinearLayout {

    private WebImageView mAvatar;
    private TextView mUserName;
    private TextView mUserFollowing;
    private TextView mDescriptionText;
    private TextView mLink;

    private ProgressBar mProgressBar;

    public AccountHeaderView(Context context) {
        super(context);
        init(context);
    }

    public AccountHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AccountHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public AccountHeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.user_account_header, this);
        mAvatar = (WebImageView) findViewById(R.id.firebase_signed_in_user_avatar);
        mUserName = (TextView) findViewById(R.id.firebase_signed_in_user_name);
        mUserFollowing = (TextView) findViewById(R.id.firebase_signed_in_user_followers);
        mDescriptionText = (TextView) findViewById(R.id.firebase_signed_in_user_info_text);
        mLink = (TextView) findViewById(R.id.firebase_signed_in_user_active_link);

        mProgressBar = (ProgressBar) findViewById(R.id.firebase_signed_in_user_progress_bar);
        // Tints the progress bar white through MiscUtils, which by its name applies only before
        // Lollipop.
        MiscUtils.tintProgressBarPreLollipop(mProgressBar, getResources().getColor(R.color.ldp_white));
    }

    public void updateUserDataUi(final MainActivity mainActivity) {
        // The loaded bitmap is cropped to a circle and set through runOnUiThread, so the view is
        // touched on the UI thread whichever thread delivers the callback.
        mAvatar.setImageUrl(LocalUserData.getAvatarUrl(), new OnImageSetListener() {
            @Override
            public void onImageSet(final Bitmap bitmap) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAvatar.setImageBitmap(ImageProcessingUtils.makeCircleBitmap(bitmap), true);
                    }
                });
            }
        });
        mUserName.setText(LocalUserData.getName());
        mUserFollowing.setText(getResources().getString(R.string.user_account_posts_label, LocalUserData.getCountOfFollowers(), LocalUserData.getCountOfFollowings()));
        mDescriptionText.setText(LocalUserData.getDescription());
        mLink.setText(LocalUserData.getLink());

        // The whole counts text acts as two touch targets: the left half means followers and the
        // right half means followings. For example, with a width of 300 and a touch at x = 120,
        // isFollowers is true. Each update installs a new listener that replaces the previous one.
        mUserFollowing.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    boolean isFollowers = ((event.getX() < v.getWidth() / 2));
                    // With zero followers, the left half opens nothing. The right half still opens
                    // the screen even with zero followings.
                    if (isFollowers && LocalUserData.getCountOfFollowers() == 0) {
                        // Don't open the follow info screen when there are no followers.
                        return false;
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("internalUserId", "");
                        bundle.putBoolean("isFollower", isFollowers);
                        mainActivity.replaceFragment(23, false, bundle);
                    }
                }
                // performClick on ACTION_UP keeps the view's click handling and accessibility
                // behaviour. Returning false leaves the event unconsumed.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                return false;
            }
        });
    }

    public void updateProgressBarState(FirebaseLoginWorker firebaseLoginWorker, MainActivity mainActivity) {
        // The bar is visible if either the login worker or the activity's server task is busy, and
        // hidden only when both are idle.
        if (firebaseLoginWorker.isBusy() || mainActivity.isServerWorkerTaskInProgress()) {
            mProgressBar.setVisibility(VISIBLE);
        } else {
            mProgressBar.setVisibility(GONE);
        }
    }
}
