/*
 * Binds one video preview row. The constructor finds the frame image and three text views under
 * the given root, and the setters fill them. getDefaultOnClickListenerForVideoId builds a play
 * handler that logs the video to Google Analytics and opens it in the YouTube player or through a
 * browser intent. recycle clears every view field the other methods use, so it must be the last
 * call. The two size helpers give a 16:9 box from the screen width minus margins.
 */
package com.calrozo.sellebex24base.videoFeed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeIntents;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.androidViews.GrowImageView;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.myutillibrary.otherUtils.YoutubeUtils;

public class VideoFeedLayout {

    private TextView mTvTitle;
    private TextView mTvViews;
    private TextView mTvDescription;
    private ImageView mVideoFrame;

    private Bitmap mPreviewBitmap = null;

    private LinearLayout mRootView = null;

    public VideoFeedLayout(LinearLayout rootView) {
        mVideoFrame = null;

        mRootView = rootView;

        // The frame must be a GrowImageView in the layout, or the cast throws; its 16:9 lock
        // matches getVideoFrameHeight.
        mVideoFrame = (ImageView) rootView.findViewById(R.id.video_preview_frame);
        ((GrowImageView) mVideoFrame).setMaintainAspectRatio16To9(true);

        mTvTitle = (TextView) rootView.findViewById(R.id.youtube_video_preview_title);
        mTvViews = (TextView) rootView.findViewById(R.id.youtube_video_preview_views);
        mTvDescription = (TextView) rootView.findViewById(R.id.youtube_video_preview_description);
    }

    /**
     * Resets to the default drawable only when a bitmap was set.
     */
    public void recycle() {
        if (mPreviewBitmap != null) {
            mVideoFrame.setImageResource(R.drawable.youtube_default_preview);
            mPreviewBitmap = null;
        }

        mVideoFrame = null;
        mTvTitle = null;
        mTvViews = null;
        mTvDescription = null;

        mRootView = null;
    }

    public void showBottomSpacer() {
        mRootView.findViewById(R.id.youtube_video_preview_bottom_spacer).setVisibility(View.VISIBLE);
    }

    public void setTextParams(String title, String views, String description) {
        mTvTitle.setText(title);
        // The title is always set, while a null views or description value keeps the text already
        // shown.
        if (views != null) mTvViews.setText(views);
        if (description != null) mTvDescription.setText(description);
    }

    /**
     * A null bitmap is ignored and the current image stays.
     */
    public void setPreviewBitmap(Bitmap previewBitmap) {
        if (previewBitmap != null) {
            if (mPreviewBitmap != null) {
                mPreviewBitmap = null;
            }

            mPreviewBitmap = previewBitmap;
            mVideoFrame.setImageBitmap(mPreviewBitmap);
        }
    }

    public void setPlayListener(View.OnClickListener onPlayButtonClickListener) {
        ImageButton playVideoButton = (ImageButton) mRootView.findViewById(R.id.preset_preview_video_play_button);
        playVideoButton.setOnClickListener(onPlayButtonClickListener);
    }

    /**
     * The activity must be a MainActivity, because the click casts it. If the id is not cached,
     * the title falls back to the id plus the preset name, e.g. "abc123 Trap".
     */
    public View.OnClickListener getDefaultOnClickListenerForVideoId(final Activity activity, final String videoId, final String presetName) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoFeedInfo lastVideoFeedInfo = ((MainActivity)activity).getVideoFeedWorker().getVideoFeedInfoFromCache(videoId);
                String videoTitle = videoId + " " + presetName;
                if (lastVideoFeedInfo != null) {
                    videoTitle =  lastVideoFeedInfo.getTitle();
                }

                Log.d("DP24", "Logging openVideo to google analytics. VideoTitle is: " + videoTitle);
                GoogleAnalyticsUtil.trackOpenVideo(activity, videoId, videoTitle);

                // If the standalone player intent cannot be started, the video URL is opened with
                // ACTION_VIEW instead.
                if (YouTubeIntents.canResolvePlayVideoIntent(activity)) {
                    // Starts at 0 ms with autoplay and lightbox mode both on.
                    Intent playerIntent = YouTubeStandalonePlayer.createVideoIntent(activity, Settings.LDP_YOUTUBE_API_KEY,
                            videoId, 0, true, true);
                    try {
                        activity.startActivity(playerIntent);
                    } catch (ActivityNotFoundException e) {
                        MiscUtils.log("Exception: " + e.getMessage(), true);

                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(YoutubeUtils.getYoutubeVideoUrl(videoId)));
                        activity.startActivity(intent);
                    }

                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(YoutubeUtils.getYoutubeVideoUrl(videoId)));
                    activity.startActivity(intent);

                    // A static flag limits the install hint to one toast per process.
                    if (!YoutubeUtils.mIsYouTubeMessageShown) {
                        ToastFactory.makeText(activity,
                                activity.getString(R.string.install_youtube), Toast.LENGTH_LONG).show();
                        YoutubeUtils.mIsYouTubeMessageShown = true;
                    }
                }
            }
        };
    }

    public int getVideoFrameWidth(Activity activity) {
        // Despite the name, the value is in pixels: two space_x2 margins.
        int videoFrameMarginDp = activity.getResources().getDimensionPixelSize(R.dimen.space_x2) * 2;
        return MiscUtils.getScreenWidthInPixels(activity) - videoFrameMarginDp;
    }

    public int getVideoFrameHeight(Activity activity) {
        int videoFrameMarginDp = activity.getResources().getDimensionPixelSize(R.dimen.space_x2) * 2;
        // For example, a width of 1080 px with a margin of 2×32 gives 1016 / 16 × 9 = 571.5, which
        // is truncated to 571.
        return (int) (((float)(MiscUtils.getScreenWidthInPixels(activity) - videoFrameMarginDp) / 16f) * 9f);
    }
}
