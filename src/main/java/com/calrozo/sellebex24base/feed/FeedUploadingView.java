/*
 * A LinearLayout that inflates the upload status card into itself and exposes setters for the
 * card's parts. All four constructors call init, which inflates the layout, caches the child views
 * and applies colour tints. setContainerStyle picks which of three blocks is shown: upload
 * progress, retry, or see new posts. It also sets whether the card draws as a raised light card or
 * as a transparent flat one. Callers then drive the progress value, task text and cover image
 * through the remaining setters.
 */
package com.calrozo.sellebex24base.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.calrozo.sellebex24base.R;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

public class FeedUploadingView extends LinearLayout{
    private CardView mFeedUploadingCard;
    private View mUploadingShareView;
    private View mErrorShareView;
    private View mSeeNewPosts;
    private Button mSeeNewPostsButton;
    private ProgressBar mProgressBar;
    private TextView mTaskTextView;
    private ImageView mPostUploadPresetCover;

    public FeedUploadingView(Context context) {
        super(context);
        init(context);
    }

    public FeedUploadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FeedUploadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public FeedUploadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context){
        // Inflating with this as the root attaches the layout's views as children, so the lookups
        // below only find them after this call.
        inflate(context, R.layout.feed_uploading_post_card, this);

        mFeedUploadingCard = (CardView)findViewById(R.id.feed_uploading_card);
        mUploadingShareView = findViewById(R.id.feed_uploading_post_progress_block);
        mErrorShareView = findViewById(R.id.feed_uploading_post_try_again_block);
        mSeeNewPosts = findViewById(R.id.feed_uploading_post_see_new);
        mSeeNewPostsButton = (Button)findViewById(R.id.feed_uploading_post_view_new_posts_button);
        mProgressBar = (ProgressBar)findViewById(R.id.feed_uploading_post_progress_bar);
        mTaskTextView = (TextView) findViewById(R.id.feed_upload_posting_task_text_view);
        mPostUploadPresetCover = (ImageView)findViewById(R.id.feed_uploading_post_cover);

        MiscUtils.tintProgressBarPreLollipop(mProgressBar, getResources().getColor(R.color.ldp_dp24_color_main));
        MiscUtils.setViewBackgroundTint(mSeeNewPostsButton, getResources().getColor(R.color.ldp_dp24_color_main_light));
        // The retry image is looked up only to tint it and is not kept in a field.
        MiscUtils.setViewBackgroundTint(findViewById(R.id.feed_uploading_post_retry_image), getResources().getColor(R.color.ldp_font_color_primary));
    }

    /**
     * Each flag toggles its own block between VISIBLE and GONE, so any combination can show at
     * once. For example, (true, false, false) shows only the progress block on a raised light
     * card.
     */
    public void setContainerStyle(boolean uploadingPreset, boolean errorVisible, boolean isSeeNewPostsPainted){
        if (isSeeNewPostsPainted){
            // With the see-new-posts block shown, the card is fully transparent (alpha 0) and has
            // zero elevation, so it draws neither a background nor a shadow.
            mFeedUploadingCard.setCardBackgroundColor(Color.argb(0, 0, 0, 0));
            mFeedUploadingCard.setCardElevation(0);
        }
        else{
            mFeedUploadingCard.setCardBackgroundColor(getResources().getColor(R.color.ldp_main_background_light));
            // The otherwise raised card uses the space dimension, converted to pixels, as its
            // elevation.
            mFeedUploadingCard.setCardElevation(getResources().getDimensionPixelSize(R.dimen.space));
        }
        mUploadingShareView.setVisibility(uploadingPreset? VISIBLE : GONE);
        mErrorShareView.setVisibility(errorVisible? VISIBLE : GONE);
        mSeeNewPosts.setVisibility(isSeeNewPostsPainted? VISIBLE : GONE);
    }

    /**
     * The card and the button share one listener, so the listener has to tell them apart by the
     * View it receives.
     */
    public void setOnClickListenerToAllViews(OnClickListener onClickListener) {
        mFeedUploadingCard.setOnClickListener(onClickListener);
        mSeeNewPostsButton.setOnClickListener(onClickListener);
    }

    /**
     * The value is read against the bar's maximum, which comes from the inflated layout.
     */
    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
    }

    public void setTaskText(String text) {
        mTaskTextView.setText(text);
    }

    /**
     * Expects a View visibility constant such as VISIBLE or GONE.
     */
    public void setPostsUploadCoverVisibility(int visibility) {
        mPostUploadPresetCover.setVisibility(visibility);
    }

    public void setPostsUploadCoverBitmap(Bitmap bitmap) {
        mPostUploadPresetCover.setImageBitmap(bitmap);
    }
}
