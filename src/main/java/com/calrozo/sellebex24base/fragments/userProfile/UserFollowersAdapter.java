/*
 * Feeds a RecyclerView that lists a user's followers or followings, built from pages of
 * UserProfileData passed to mergeDataSet. Rows run in a fixed order: an optional empty-state row
 * at position 0 when showSuggestions is set, then one row per user, then a trailing progress-bar
 * row. mFirstItemPosition carries that shift through getItemCount, getItemViewType,
 * onBindViewHolder and setProgressBarVisible. Each user row has a follow button that sends a
 * request through the application's FirebaseLoginWorker, and the host reports the outcome with
 * updateFollowedState, which rebinds the rows. Tapping a row opens that user's profile and
 * rearranges the fragment back stack through MainActivity.
 */
package com.calrozo.sellebex24base.fragments.userProfile;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.workers.FirebaseLoginWorker;
import com.calrozo.myutillibrary.imageUtils.ImageProcessingUtils;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.yelp.android.webimageview.OnImageSetListener;
import com.yelp.android.webimageview.WebImageView;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

import java.util.ArrayList;

public class UserFollowersAdapter extends RecyclerView.Adapter<UserFollowersAdapter.ViewHolder> {

    private static final int VIEW_TYPE_REGULAR_ITEM = 1;
    private static final int VIEW_TYPE_BOTTOM_PROGRESS_BAR_ITEM = 2;
    private static final int VIEW_TYPE_EMPTY_STATE_ITEM = 3;

    /**
     * Starts true, so the trailing row shows a spinner until the host reports that no more pages
     * are coming.
     */
    private boolean mIsProgressBarVisible = true;
    private boolean mIsFollowers;
    private MainActivity mActivity;
    private FirebaseLoginWorker mFirebaseLoginWorker;
    /**
     * Null until the first page arrives; getItemCount and getItemViewType treat null as having no
     * user rows.
     */
    ArrayList<UserProfileData> mDataSet;
    private boolean mShowSuggestions;
    /**
     * Equals 1 when the empty-state row takes position 0 and 0 otherwise; subtracting it from a
     * position gives the index into mDataSet.
     */
    private int mFirstItemPosition = 0;

    /**
     * Read once at construction from LocalUserData; it picks which empty-state message is shown.
     */
    private boolean mHasFollowings = false;

    public UserFollowersAdapter(MainActivity activity, boolean isFollowers, boolean showSuggestions) {
        mActivity = activity;
        mIsFollowers = isFollowers;
        mShowSuggestions = showSuggestions;
        mFirstItemPosition =  showSuggestions ? 1 : 0;
        mHasFollowings = LocalUserData.getCountOfFollowings() != 0;
        mFirebaseLoginWorker = ((MainApplication)activity.getApplication()).getFirebaseLoginWorker();
    }

    /**
     * Keeps a reference to the given list rather than a copy, so later pages are appended to the
     * caller's list object.
     */
    private void setDataSet(ArrayList<UserProfileData> myDataset) {
        mDataSet = myDataset;
        notifyDataSetChanged();
    }

    /**
     * Insert a new data in the end of data set
     *
     * @param nextPostsPage new page of data to be appended in the end
     */
    public void mergeDataSet(ArrayList<UserProfileData> nextPostsPage) {
        // A null first page leaves mDataSet null, so the list keeps showing only the fixed rows.
        if (mDataSet == null) {
            setDataSet(nextPostsPage);
        } else {
            mDataSet.addAll(nextPostsPage);
            notifyDataSetChanged();
        }
    }

    @Override
    public UserFollowersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout viewContainer;
        ViewHolder vh = null;
        // A view type other than the three constants leaves vh null.
        switch (viewType) {
            case VIEW_TYPE_REGULAR_ITEM:
                viewContainer = (LinearLayout) LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.user_followers_list_item, parent, false);
                vh = new ViewHolder(viewContainer, VIEW_TYPE_REGULAR_ITEM);
                break;
            case VIEW_TYPE_BOTTOM_PROGRESS_BAR_ITEM:
                viewContainer = (LinearLayout) LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.recycler_view_generic_last_item_with_progress_bar, parent, false);
                vh = new ViewHolder(viewContainer, VIEW_TYPE_BOTTOM_PROGRESS_BAR_ITEM);
                break;
            case VIEW_TYPE_EMPTY_STATE_ITEM:
                viewContainer = (LinearLayout) LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.user_profile_followings_empty, parent, false);
                vh = new ViewHolder(viewContainer, VIEW_TYPE_EMPTY_STATE_ITEM);
                break;
            default:
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // The empty-state row shows following_screen_no_posts when the local user follows anyone
        // and following_screen_no_followings otherwise; it has no data to bind.
        if (holder.mViewType == VIEW_TYPE_EMPTY_STATE_ITEM) {
            if (mHasFollowings)
                holder.mEmptyStateTitle.setText(holder.mEmptyStateTitle.getResources().
                        getString(R.string.following_screen_no_posts));
            else
                holder.mEmptyStateTitle.setText(holder.mEmptyStateTitle.getResources().
                        getString(R.string.following_screen_no_followings));
            return;
        }

        if (holder.mViewType == VIEW_TYPE_BOTTOM_PROGRESS_BAR_ITEM) {
            setupLastItemProgressBarVisibility(holder);
            return;
        }

        // positions are shifted by the empty state/suggest block, if shown
        if (position == mFirstItemPosition)
            holder.mTopMargin.setVisibility(View.VISIBLE);

        // Example: with the empty-state row shown, position 1 binds mDataSet index 0.
        holder.mData = mDataSet.get(position - mFirstItemPosition);

        holder.mName.setText(holder.mData.userName);

        // Set default image before user avatar is loaded
        holder.mAvatar.reset();
        // Holders are recycled, so resetting and setting the default avatar first stops the
        // previous user's picture from showing while the new URL loads.
        holder.mAvatar.setImageBitmap(BitmapFactory.decodeResource(
                mActivity.getResources(),
                R.drawable.user_default_avatar), true);
        // The loaded image is cropped to a circle and applied inside runOnUiThread, before it
        // touches the view.
        holder.mAvatar.setImageUrl(holder.mData.userAvatarUrl, new OnImageSetListener() {
            @Override
            public void onImageSet(final Bitmap image) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.mAvatar.setImageBitmap(ImageProcessingUtils.makeCircleBitmap(image));
                    }
                });
            }
        });

        // Setup follow button
        setupFollowButton(holder, holder.mData.isFollowing);

        holder.mViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                // The target fragment reads the user's id, name and avatar URL from these keys.
                args.putString("FeedConstants_PARAM_INTERNAL_USER_ID", holder.mData.internalUserId);
                args.putString("FeedConstants_PARAM_POST_AUTHOR_NAME", holder.mData.userName);
                args.putString("FeedConstants_PARAM_POST_AVATAR_URL", holder.mData.userAvatarUrl);
                // Opens fragment type 22 with the tapped user's data.
                mActivity.replaceFragment(22, false, args);

                // popPreviousFragmentType is then called again while it returns 22 or 23, and the
                // first other value is handed to returnFragmentToBackStack unless it is 0, so
                // consecutive entries of those two types are not put back on the back stack.
                int prevFragmentType = mActivity.popPreviousFragmentType();
                while (prevFragmentType == 23 || prevFragmentType == 22)
                    prevFragmentType = mActivity.popPreviousFragmentType();

                if (prevFragmentType != 0)
                    mActivity.returnFragmentToBackStack(prevFragmentType);
            }
        });
    }

    /**
     * Styles the button from followState and installs its click handler; this runs on every bind,
     * so the style always matches the row's current isFollowing value.
     */
    private void setupFollowButton(final ViewHolder holder, boolean followState) {
        Resources resources = holder.mFollowButton.getResources();
        if (followState) {
            holder.mFollowButton.setBackgroundResource(R.drawable.rounded_rectangle_button_stroke_body_font);
            holder.mFollowButton
                    .setText(resources
                            .getString(R.string.user_profile_caption_you_are_following));
            holder.mFollowButton.setTextColor(resources.getColor(R.color.ldp_font_color_body));
        }
        else {
            holder.mFollowButton.setBackgroundResource(R.drawable.rounded_rectangle_button_main_color_light);
            holder.mFollowButton
                    .setText(resources
                            .getString(R.string.user_account_button_follow));
            holder.mFollowButton.setTextColor(resources.getColor(R.color.ldp_font_color_primary_black));
        }
        holder.mFollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A soft-logged-out user is sent to fragment type 3 instead of following.
                if (mActivity.isSoftLogout())
                    mActivity.replaceFragment(3, false);
                else {
                    // While the login worker or another server task is busy, only a busy toast is
                    // shown and no request is sent.
                    if (mFirebaseLoginWorker.isBusy() || mActivity.isServerWorkerTaskInProgress()) {
                        ToastFactory.makeText(mActivity, mActivity.getResources().
                                getString(R.string.user_api_server_login_generic_busy_message), Toast.LENGTH_LONG).show();
                    } else {
                        // Dims the button to mark the request as pending; opacity returns to 1 at
                        // the next bind of this row, for example after updateFollowedState calls
                        // notifyDataSetChanged.
                        holder.mFollowButton.setAlpha(0.6f);
                        // Sends the local user's id and the row's internalUserId; the result
                        // arrives later through updateFollowedState, not here.
                        mFirebaseLoginWorker.followUser(LocalUserData.getId(), holder.mData.internalUserId);
                    }
                }
            }
        });

        // Each bind restores full opacity, which clears the pending dimming set by an earlier tap.
        holder.mFollowButton.setAlpha(1f);
    }

    /**
     * Searches for the first entry whose internalUserId equals userId, sets its isFollowing and
     * rebinds the whole list. Does nothing when no data has loaded or no entry matches.
     */
    public void updateFollowedState(String userId, boolean isFollowed) {
        if (mDataSet == null)
            return;

        for (int i = 0; i < mDataSet.size(); i++) {
            if (mDataSet.get(i).internalUserId.equals(userId)) {
                mDataSet.get(i).isFollowing = isFollowed;
                notifyDataSetChanged();
                return;
            }
        }
    }

    private void setupLastItemProgressBarVisibility(ViewHolder holder) {
        if (holder.mViewType != VIEW_TYPE_BOTTOM_PROGRESS_BAR_ITEM)
            return;
        holder.mLastItemProgressBar.setVisibility(mIsProgressBarVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Tells if the special last item in the list with progress bar is visible
     * @param isVisible whether to show it
     */
    public void setProgressBarVisible(boolean isVisible) {
        mIsProgressBarVisible = isVisible;
        if (mDataSet == null)
            return;
        // The progress row sits at the data size plus the shift; for example, 3 users with the
        // empty-state row put it at position 4. With no data yet only the flag changes, and it
        // takes effect at the next bind.
        notifyItemChanged(mDataSet.size() + mFirstItemPosition);
    }

    @Override
    public int getItemCount() {
        // Without data there is the progress row plus the optional empty-state row. With data
        // there is one row per user plus both fixed rows; for example, 3 users with suggestions
        // give 5 rows.
        if (mDataSet == null)
            return 1 + (mShowSuggestions ? 1 : 0);
        else
            return mDataSet.size() + 1 + (mShowSuggestions ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (mDataSet == null) {
            // With no data, position 0 is the empty-state row when it is enabled and the progress
            // row otherwise; position 1 exists only when the empty-state row is shown.
            switch (position) {
                case 0:
                    if (mShowSuggestions)
                        return VIEW_TYPE_EMPTY_STATE_ITEM;
                    else
                        return VIEW_TYPE_BOTTOM_PROGRESS_BAR_ITEM;
                case 1: return VIEW_TYPE_BOTTOM_PROGRESS_BAR_ITEM;
                default: return -1;
            }
        } else {
            if (position == 0 && mShowSuggestions)
                return VIEW_TYPE_EMPTY_STATE_ITEM;
            // The position just after the last user row is the progress row; every other position
            // is a user row.
            if (mDataSet.size() + mFirstItemPosition == position)
                return VIEW_TYPE_BOTTOM_PROGRESS_BAR_ITEM;
            else
                return VIEW_TYPE_REGULAR_ITEM;
        }
    }

    /**
     * Looks up only the views belonging to its own type, so fields for other types stay null;
     * onBindViewHolder checks mViewType before using any of them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView mName;
        WebImageView mAvatar;
        ProgressBar mLastItemProgressBar;
        LinearLayout mViewContainer;
        UserProfileData mData;
        TextView mFollowButton;
        View mTopMargin;
        TextView mEmptyStateTitle;
        int mViewType;

        public ViewHolder(LinearLayout v, int viewType) {
            super(v);
            switch(viewType) {
                case VIEW_TYPE_REGULAR_ITEM:
                    mViewContainer = v;
                    mName = (TextView) mViewContainer.findViewById(R.id.user_followers_list_item_name);
                    mAvatar = (WebImageView) mViewContainer.findViewById(R.id.user_followers_list_item_avatar);
                    mFollowButton = (TextView) mViewContainer.findViewById(R.id.user_followers_list_item_follow_button);
                    mTopMargin = mViewContainer.findViewById(R.id.user_followers_list_item_top_margin);
                    break;
                case VIEW_TYPE_BOTTOM_PROGRESS_BAR_ITEM:
                    mLastItemProgressBar = (ProgressBar) v.findViewById(R.id.generic_last_item_progress_bar);
                    // Tints the trailing spinner with the main color through the library helper.
                    MiscUtils.tintProgressBarPreLollipop(mLastItemProgressBar,
                            mActivity.getResources().getColor(R.color.ldp_dp24_color_main));
                    break;
                case VIEW_TYPE_EMPTY_STATE_ITEM:
                    mViewContainer = v;
                    mEmptyStateTitle = (TextView) mViewContainer.findViewById(R.id.user_profile_followings_empty_message);
                default:
                    break;
            }
            mViewType = viewType;
        }
    }
}
