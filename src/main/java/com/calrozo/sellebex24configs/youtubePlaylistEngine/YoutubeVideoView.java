/*
 * Displays a YouTube video card with a thumbnail, optional title, description and view count, and
 * opens the video when the play button is tapped. init inflates the layout into this view and
 * looks up the child views; in edit mode the lookup is skipped and the fields stay null. setParams
 * or setParamsForSimpleMode sets the text and the spacer visibility and attaches the click
 * listener. setImageUrl loads the thumbnail and sizes it to 16:9, and getBestThumbnailUrl chooses
 * which URL to pass to it.
 */
package com.calrozo.sellebex24configs.youtubePlaylistEngine;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeIntents;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.calrozo.sellebex24configs.R;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.TextUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.myutillibrary.otherUtils.YoutubeUtils;
import com.yelp.android.webimageview.WebImageView;

public class YoutubeVideoView extends LinearLayout {
    WebImageView mPreview;
    TextView mTitle;
    TextView mDescription;
    TextView mViews;
    View mPlayButton;
    View mTopMargin;
    View mBottomMargin;

    private String mPreviewUrl = null;
    private boolean mIsSizeSet = false;

    public YoutubeVideoView(Context context) {
        super(context);
        init(context);
    }

    public YoutubeVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public YoutubeVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public YoutubeVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // With this view as root, inflate attaches the layout's children and returns this view, so
        // the finds below search the inflated children.
        View inflateResult = inflate(context, R.layout.youtube_video, this);
        if (inflateResult != null && !inflateResult.isInEditMode()) {
            mPreview = (WebImageView) inflateResult.findViewById(R.id.new_youtube_video_thumbnail);
            mTitle = (TextView) inflateResult.findViewById(R.id.new_youtube_video_preview_title);
            mDescription = (TextView) inflateResult.findViewById(R.id.new_youtube_video_preview_description);
            mPlayButton = inflateResult.findViewById(R.id.new_youtube_video_play_button);
            mTopMargin = inflateResult.findViewById(R.id.new_youtube_video_top_spacer);
            mBottomMargin = inflateResult.findViewById(R.id.new_youtube_video_bottom_spacer);
            mViews = (TextView) inflateResult.findViewById(R.id.new_youtube_video_preview_views);
            // Shown while the remote thumbnail loads.
            mPreview.setLoadingDrawable(R.drawable.youtube_default_preview);
        }
    }

    public void setImageUrl(String url, Activity activity) {
        mPreview.setImageUrl(url);

        // Subtracts one space_x2 spacing for each side. Example: a 1080 px screen with 32 px
        // spacing gives a width of 1016 and a height of 1016 / 1.7777778 ≈ 571.5, which the cast
        // truncates to 571.
        int margins = activity.getResources().getDimensionPixelSize(R.dimen.space_x2) * 2;
        int screenWidth = MiscUtils.getScreenWidthInPixels(activity) - margins;
        float gWidth = screenWidth;
        // 16:9 preview
        float gHeight = gWidth / 1.7777778F;
        // The existing layout params are changed in place, so requestLayout is needed for the new
        // size to take effect.
        mPreview.getLayoutParams().width = screenWidth;
        mPreview.getLayoutParams().height = (int) gHeight;
        mPreview.requestLayout();
        mPreview.invalidate();
    }

    /**
     * Shows only the thumbnail and play button; the click listener still reads mTitle's text for
     * analytics, which here is whatever text was last set.
     */
    public void setParamsForSimpleMode(final Activity activity, final String videoId,
                                       boolean showTopMargin, boolean showBottomMargin) {
        if (!showTopMargin) {
            mTopMargin.setVisibility(GONE);
        } else {
            mTopMargin.setVisibility(VISIBLE);
        }
        if (!showBottomMargin) {
            mBottomMargin.setVisibility(GONE);
        } else {
            mBottomMargin.setVisibility(VISIBLE);
        }

        mViews.setVisibility(GONE);
        mTitle.setVisibility(GONE);
        mDescription.setVisibility(GONE);
        mPlayButton.setOnClickListener(getDefaultOnClickListenerForVideoId(activity, videoId));
    }

    /**
     * setParams does not touch mViews, so the view count stays at its current visibility until
     * this method shows it.
     */
    public void setViews(String views) {
        mViews.setText(views + " " + getContext().getString(R.string.youtube_views));
        mViews.setVisibility(VISIBLE);
    }

    public void setParams(final Activity activity, String title, String description,
                          final String videoId,
                          boolean showTopMargin,
                          boolean showBottomMargin) {
        mTitle.setText(title);
        mDescription.setText(TextUtils.truncateDescription(description, 400));

        mTitle.setVisibility(VISIBLE);
        mDescription.setVisibility(VISIBLE);

        if (!showTopMargin) {
            mTopMargin.setVisibility(GONE);
        } else {
            mTopMargin.setVisibility(VISIBLE);
        }
        if (!showBottomMargin) {
            mBottomMargin.setVisibility(GONE);
        } else {
            mBottomMargin.setVisibility(VISIBLE);
        }
        mPlayButton.setOnClickListener(getDefaultOnClickListenerForVideoId(activity, videoId));
    }

    public View.OnClickListener getDefaultOnClickListenerForVideoId(final Activity activity, final String videoId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The analytics event is sent on every tap before any launch attempt.
                GoogleAnalyticsUtil.trackOpenVideo(activity, videoId, mTitle.getText().toString());
                if (YouTubeIntents.canResolvePlayVideoIntent(activity)) {
                    // Passes a start time of 0, autoplay off and lightbox mode on to the
                    // standalone player.
                    Intent intent = YouTubeStandalonePlayer.createVideoIntent(activity, Settings.LDP_YOUTUBE_API_KEY, videoId, 0, false, true);
                    //If Youtube app is installed but got message that it is not, open link in web.
                    try
                    {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        MiscUtils.log("Exception: " + e.getMessage(), true);
                        Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse(YoutubeUtils.getYoutubeVideoUrl(videoId)));
                        activity.startActivity(intent2);
                    }
                } else {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(YoutubeUtils.getYoutubeVideoUrl(videoId)));
                    activity.startActivity(intent);
                    // A static flag on YoutubeUtils: once it is set here, later taps on any card
                    // skip the install prompt.
                    if (!YoutubeUtils.mIsYouTubeMessageShown) {
                        ToastFactory.makeText(activity, activity.getString(R.string.install_youtube), Toast.LENGTH_LONG).show();
                        YoutubeUtils.mIsYouTubeMessageShown = true;
                    }
                }
            }
        };
    }

    /**
     * Pick best thumbnail for preview, depending on screen width
     */
    public static String getBestThumbnailUrl(YoutubeVideoRealmObject localModel, Activity activity) {
        // Picks a thumbnail by screen width: up to 480 px uses hq, up to 800 px uses sd, otherwise
        // max, and each step falls through when that URL is null. Example: at 720 px with sd null,
        // max is used, then hq, and finally sd, which may itself be null.
        int screenWidth = MiscUtils.getScreenWidthInPixels(activity);
        if (screenWidth <= 480 && localModel.getHqThumbnail() != null) {
            return localModel.getHqThumbnail();
        } else if (screenWidth <= 800 && localModel.getSdThumbnail() != null) {
            return localModel.getSdThumbnail();
        } else if (localModel.getMaxThumbnail() != null) {
            return localModel.getMaxThumbnail();
        } else if (localModel.getHqThumbnail() != null) {
            return localModel.getHqThumbnail();
        } else {
            return localModel.getSdThumbnail();
        }
    }
}
