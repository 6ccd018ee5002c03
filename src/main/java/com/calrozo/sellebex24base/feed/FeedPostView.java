/*
 * Renders one feed post as a list item and handles what the user can do with it. inflateView finds
 * the child views once per instance. setPost attaches a post and a FeedPostController, and it must
 * come before updateDataViews, because nearly every later step reads the controller and the two
 * duration caches taken from it. updateDataViews fills the header, text, like and download row,
 * the video or cover image and the audio preview. Duration lookups run on MyThreadPool and report
 * back through the controller's handler, cache and invalidation listener. Like, report and delete
 * requests go through the main activity's mFeedStatsServerWorker, and a MediaPlayerAdapterHelper
 * drives the audio playback callbacks at the end.
 */
package com.calrozo.sellebex24base.feed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.fragments.shareCustomPreset.ShareCustomPresetFragment;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.views.adapters.MediaPlayerAdapterHelper;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.myutillibrary.imageUtils.ImageProcessingUtils;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.myutillibrary.otherUtils.ViewUtils;
import com.calrozo.myutillibrary.otherUtils.YoutubeUtils;
import com.calrozo.myutillibrary.systemUtils.MyThreadPool;
import com.calrozo.myutillibrary.systemUtils.NetworkUtils;
import com.calrozo.serverlogic.ServerErrorData;
import com.calrozo.serverlogic.ServerWorker;
import com.yelp.android.webimageview.OnImageSetListener;
import com.yelp.android.webimageview.WebImageView;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance can be bound to different posts in turn: each setPost plus updateDataViews
 * resets every section it touches, so nothing from an earlier post should survive a rebind.
 */
public class FeedPostView extends LinearLayout {

    protected View.OnClickListener mOnButtonMoreClickListener;
    /**
     * Set through setOnFeedPostDeleteListener and called only after the server confirms a delete
     * with isDeleted equal to 1; it may be null, which the delete callback checks.
     */
    protected OnFeedPostDeleteListener mOnFeedPostDeleteListener;

    /**
     * Callback that receives the id of a post the server has confirmed as deleted.
     */
    interface OnFeedPostDeleteListener{
        void onFeedPostDeleted(String postId);
    }

    /**
     * Every constructor ends in inflateView, so the child references are ready however the view is
     * created, from code or from a layout.
     */
    public FeedPostView(Context context) {
        super(context);
        inflateView(context);
    }

    public FeedPostView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateView(context);
    }

    public FeedPostView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateView(context);
    }

    public FeedPostView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflateView(context);
    }

    /**
     * cache map for audio preview durations
     */
    protected HashMap<String, String> mAudioDurationsCache;
    /**
     * Refers to the map returned by the controller's getYoutubeVideoDurations().getCache() in
     * setPost; request runnables write formatted durations into it by post id, and
     * setupYoutubeDuration reads them. mAudioDurationsCache above works the same way for audio
     * previews.
     */
    protected HashMap<String, String> mYoutubeDurationsCache;

    protected LinearLayout mButtonMore;
    protected WebImageView mUserAvatar;
    protected TextView mUserName;
    protected TextView mCreationDate;
    protected TextView mPostDescription;

    protected FrameLayout mFeedPreviewBlock;
    protected WebImageView mFeedPreviewImage;
    protected WebImageView mFeedCoverImage;

    protected LinearLayout mPresetPreviewInfoBlock;

    protected ImageView mPlayVideoButton;
    protected LinearLayout mVideoDurationContainer;
    protected TextView mVideoDuration;
    protected ProgressBar mProgressBarVideoDuration;

    protected FrameLayout mAudioPreviewProgressContainer;
    protected View mAudioProgressBackground;
    protected View mAudioProgressForeground;
    protected ImageView mAudioPlayButton;
    protected ProgressBar mProgressBarAudioPreview;
    protected TextView mAudioPreviewDuration;
    protected TextView mPresetName;
    protected TextView mAudioPreviewPlaybackTime;

    protected Button mDownloadPresetButton;
    protected LinearLayout mLikeButton;
    protected TextView mLikesCount;
    protected ImageView mLikeButtonIcon;
    protected ImageView mDownloadCounterIcon;
    protected TextView mDownloadsCounter;
    protected View mUserHeaderView;

    /**
     * Set only by setPost; getMainActivity, getHandler, isRecycled and the duration helpers all
     * come from it, so binding without setPost fails on the first dereference.
     */
    protected FeedPostController mFeedPostController;

    /**
     * Once true, setupMainViews no longer installs its default download handler, so a listener
     * from setDownloadPresetButtonClickListener survives every rebind; nothing in this class
     * resets it to false.
     */
    protected boolean mHasDownloadButtonCustomClickListener = false;

    /**
     * Async callbacks read this field when they run, not when they were created, so they see
     * whatever post is bound at that moment; the like callback compares ids for that reason.
     */
    protected FeedPost mPost;

    /**
     * inflate with this as the root attaches the layout's children to this LinearLayout, and each
     * findViewById cast assumes that the layout holds a view of that type under that id.
     */
    private void inflateView(Context context){

        inflate(context, R.layout.feed_post_item_content, this);

        mUserAvatar = (WebImageView)findViewById(R.id.feed_post_user_avatar);
        mUserName = (TextView)findViewById(R.id.feed_post_user_name);
        mCreationDate = (TextView)findViewById(R.id.feed_post_creation_date);
        mButtonMore = (LinearLayout)findViewById(R.id.feed_button_more);
        mPostDescription = (TextView)findViewById(R.id.feed_post_description);

        mFeedPreviewBlock = (FrameLayout)findViewById(R.id.feed_post_preview_block);
        mFeedPreviewImage = (WebImageView)findViewById(R.id.feed_post_preview_image);
        mFeedCoverImage = (WebImageView)findViewById(R.id.feed_post_cover_image);
        mPlayVideoButton = (ImageView)findViewById(R.id.feed_post_play_video_button);
        mVideoDurationContainer = (LinearLayout)findViewById(R.id.feed_post_video_duration_layout);
        mVideoDuration = (TextView)findViewById(R.id.feed_post_item_video_duration);
        mProgressBarVideoDuration = (ProgressBar)findViewById(R.id.feed_post_item_video_duration_progress_bar);

        mPresetPreviewInfoBlock = (LinearLayout)findViewById(R.id.feed_post_preset_info_block);

        mAudioPreviewProgressContainer = (FrameLayout)findViewById(R.id.feed_post_audio_preview_progress_container);
        mAudioProgressForeground = findViewById(R.id.feed_post_audio_preview_progress_foreground);
        mAudioProgressBackground = findViewById(R.id.feed_post_audio_preview_progress_background);
        mAudioPlayButton = (ImageView)findViewById(R.id.feed_post_play_audio_button);
        mProgressBarAudioPreview = (ProgressBar)findViewById(R.id.feed_post_audio_loading_progress_bar);
        mPresetName = (TextView)findViewById(R.id.feed_post_preset_name);
        mAudioPreviewDuration = (TextView)findViewById(R.id.feed_post_audio_preview_duration);
        mAudioPreviewPlaybackTime = (TextView)findViewById(R.id.feed_post_audio_preview_playback_time);
        mDownloadPresetButton = (Button)findViewById(R.id.feed_download_preset_button);
        mLikeButton = (LinearLayout)findViewById(R.id.feed_post_item_likes_container);
        mLikesCount = (TextView)findViewById(R.id.feed_post_item_likes_counter);
        mLikeButtonIcon = (ImageView)findViewById(R.id.feed_post_item_likes_icon);
        mDownloadCounterIcon = (ImageView)findViewById(R.id.feed_post_item_downloads_icon);
        mDownloadsCounter = (TextView)findViewById(R.id.feed_post_item_downloads_counter);
        mUserHeaderView = findViewById(R.id.feed_post_user_header);

        // The tints are applied once here, not on each bind, because they do not depend on the
        // post.
        MiscUtils.setViewBackgroundTint(mDownloadPresetButton,
                getResources().getColor(R.color.ldp_dp24_color_main_light));
        MiscUtils.tintDrawableCompat(mVideoDurationContainer.getBackground(),
                getResources().getColor(R.color.ldp_feed_video_preview_background));
    }

    public void setOnFeedPostDeleteListener(OnFeedPostDeleteListener listener){
        mOnFeedPostDeleteListener = listener;
    }

    /**
     * Only stores the references and re-reads the caches; no child view is refreshed until
     * updateDataViews runs. The More button is shown here and hidden again by updateDataViews when
     * the post has no preset name.
     */
    public void setPost(FeedPost post, FeedPostController controller){
        mPost = post;
        mFeedPostController = controller;
        mAudioDurationsCache = mFeedPostController.getAudioPreviewDurations().getCache();
        mYoutubeDurationsCache = mFeedPostController.getYoutubeVideoDurations().getCache();
        mButtonMore.setVisibility(VISIBLE);
    }

    /**
     * The flag set here stops setupMainViews from replacing this listener with its default
     * fragment navigation.
     */
    public void setDownloadPresetButtonClickListener(View.OnClickListener listener){
        mDownloadPresetButton.setOnClickListener(listener);
        mHasDownloadButtonCustomClickListener = true;
    }

    public FeedPost getPost(){
        return mPost;
    }

    /**
     * Text fields are filled first, then setupMainViews, setupVideoPreview, setupAudioPreview and
     * setupUserHeaderView run in that order; mainPlayer is only passed on to the audio section.
     */
    public void updateDataViews(final MediaPlayerAdapterHelper<String> mainPlayer){

        // getDateAgo returns an empty string when createdDate is null, so the date label is
        // blanked rather than left showing an earlier post's date.
        mCreationDate.setText(getDateAgo(mPost.createdDate, mCreationDate.getResources()));

        // The header falls back to createdBy when authorName is null or empty; setupUserHeaderView
        // applies the same fallback to the name it passes on.
        if(mPost.authorName != null && !mPost.authorName.isEmpty())
            mUserName.setText(mPost.authorName);
        else
            mUserName.setText(mPost.createdBy);

        // reset runs before any new URL is given, so a post with a null or empty authorAvatar gets
        // no URL at all and keeps the avatar as reset left it.
        mUserAvatar.reset();
        if(mPost.authorAvatar != null && !mPost.authorAvatar.isEmpty())
            mUserAvatar.setImageUrl(mPost.authorAvatar, new OnImageSetListener() {
                @Override
                public void onImageSet(final Bitmap bitmap) {
                    // The loaded bitmap is cut to a circle and set on the UI thread of the
                    // activity that holds the avatar view, rather than in the listener's own
                    // thread.
                    MiscUtils.runOnUiThread(ViewUtils.getActivity(mUserAvatar), new Runnable() {
                        @Override
                        public void run() {
                            mUserAvatar.setImageBitmap(ImageProcessingUtils.makeCircleBitmap(bitmap));
                        }
                    });
                }
                    });


        // A null or empty postText hides the description with GONE, so it takes no space in the
        // item.
        if(mPost.postText != null && mPost.postText.length() > 0) {
            mPostDescription.setText(mPost.postText);
            mPostDescription.setVisibility(View.VISIBLE);
        } else
            mPostDescription.setVisibility(View.GONE);

        // Any non-null presetName counts, even an empty one; the same flag decides the download
        // row in setupMainViews and whether the More menu is offered.
        boolean isMultipost = (mPost.presetName != null);

        setupMainViews(isMultipost);
        setupVideoPreview();
        setupAudioPreview(mainPlayer);
        setupUserHeaderView(mPost);

        // The popup is built anew on each click, so the delete item's visibility always reflects
        // mPost as bound at click time.
        if(isMultipost) {
            mButtonMore.setVisibility(View.VISIBLE);
            mButtonMore.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    PopupMenu popup = new PopupMenu(getContext(), mButtonMore);
                    popup.getMenuInflater().inflate(R.menu.feed_list_popup_menu, popup.getMenu());
                    // Delete is offered only for posts created by the current user; share and
                    // report stay visible.
                    popup.getMenu().findItem(R.id.feed_popup_menu_delete).setVisible(mPost.isCreatedByUser);

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            // Share passes the post's deep link and preset name to
                            // ShareCustomPresetFragment.shareLink with the main activity.
                            if (item.getItemId() == R.id.feed_popup_menu_share) {
                                ShareCustomPresetFragment.shareLink(mFeedPostController.getMainActivity(), mPost.deepLink, mPost.presetName);
                                return true;
                            } else if (item.getItemId() == R.id.feed_popup_menu_report) {
                                // Report and delete both ask for confirmation first; the negative
                                // button has no listener, so it only closes the dialog, and
                                // mPost.id is read when the positive button is pressed.
                                new AlertDialog.Builder(mPostDescription.getContext())
                                        .setPositiveButton(R.string.feed_post_dialog_yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                sendReportForPost(mPost.id);
                                            }
                                        })
                                        .setNegativeButton(R.string.feed_post_dialog_no, null)
                                        .setMessage(R.string.feed_report_post_dialog_text)
                                        .show();
                                return true;
                            } else if (item.getItemId() == R.id.feed_popup_menu_delete) {
                                new AlertDialog.Builder(mPostDescription.getContext())
                                        .setPositiveButton(R.string.feed_post_dialog_yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                sendDeletePostRequest(mPost.id);
                                            }
                                        })
                                        .setNegativeButton(R.string.feed_post_dialog_no, null)
                                        .setMessage(R.string.feed_delete_post_dialog_text)
                                        .show();
                                return true;
                            }

                            // Returning false for any other item leaves the click unhandled by
                            // this listener.
                            return false;
                        }
                    });

                    popup.show();
                }
            });
        } else {
            mButtonMore.setVisibility(View.GONE);
        }
    }

    /**
     * The click handler casts the view's context to MainActivity, so this view must live inside
     * that activity. The user's own posts go straight to fragment 3, and any other author's go to
     * fragment 22 with a bundle describing the author.
     */
    private void setupUserHeaderView(final FeedPost post) {
        mUserHeaderView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                MainActivity activity = (MainActivity) getContext();

                if (mPost.isCreatedByUser) {
                    activity.replaceFragment(3, false);
                    return;
                }

                Bundle args = new Bundle();

                // The bundle keys are plain string literals, so the receiving fragment must read
                // exactly these names.
                args.putString("FeedConstants_PARAM_INTERNAL_USER_ID", post.internalUserId);
                String authorName = post.authorName;
                // Same fallback as the header: e.g. a null authorName with createdBy set passes
                // createdBy as the author name.
                if (authorName == null || authorName.isEmpty()) {
                    authorName = post.createdBy;
                }
                args.putString("FeedConstants_PARAM_POST_AUTHOR_NAME", authorName);
                args.putString("FeedConstants_PARAM_POST_AVATAR_URL", post.authorAvatar);
                activity.replaceFragment(22, false, args);
            }
        });

    }

    /**
     * Runs server task 5 with the logged-in user id and the post id as arguments. On success, only
     * an isDeleted value of 1 counts: a toast is shown, the post is removed from feed workers 2
     * and 1, and the delete listener is told. Any other value does nothing, a missing key is
     * logged and ignored, and a failure is only logged, so the user sees nothing in either case.
     */
    private void sendDeletePostRequest(final String postId){

        String userId = mFeedPostController.getMainActivity().getCurrentlyLoggedInUserId();

        mFeedPostController.getMainActivity().mFeedStatsServerWorker.runTask(
                5,
                new ServerWorker.OnTaskCompletedListener() {
                    @Override
                    public void onTaskSuccess(JSONObject resultJson) {

                        MiscUtils.log("[FEED POST] Result of delete post request: " + resultJson, true);

                        int isDeleted;
                        try {
                            isDeleted = resultJson.getInt("isDeleted");
                        } catch (JSONException e) {
                            MiscUtils.log("[FEED POST] Malformed JSON returned for like request", true);
                            return;
                        }

                        if(isDeleted == 1) {
                            ToastFactory.makeText(
                                    getContext(),
                                    getResources().getString(R.string.feed_post_deleted),
                                    1).show();

                            // The post is removed from both feed workers before the listener runs,
                            // so a listener that reloads the list no longer finds it.
                            mFeedPostController.getMainActivity().getFeedWorker(2).deletePostById(postId);
                            mFeedPostController.getMainActivity().getFeedWorker(1).deletePostById(postId);
                            if(mOnFeedPostDeleteListener != null)
                                mOnFeedPostDeleteListener.onFeedPostDeleted(postId);
                        }

                    }

                    @Override
                    public void onTaskFailed(String errorMessage, ServerErrorData errorData) {
                        MiscUtils.log("Failed to delete post " + postId + ", error: " + errorMessage, true);
                    }
                },
                userId, postId);
    }

    /**
     * Runs server task 3 with the user id and post id. Success needs an integer reportId in the
     * response: it is logged and a confirmation toast is shown. A response without it is logged
     * and ignored, and a failure is only logged, with no message to the user.
     */
    private void sendReportForPost(final String postId){

        String userId = mFeedPostController.getMainActivity().getCurrentlyLoggedInUserId();

        mFeedPostController.getMainActivity().mFeedStatsServerWorker.runTask(
                3,
                new ServerWorker.OnTaskCompletedListener() {
            @Override
            public void onTaskSuccess(JSONObject resultJson) {

                MiscUtils.log("[FEED POST] Result of report request: " + resultJson, true);

                int reportId;
                try {
                    reportId = resultJson.getInt("reportId");
                } catch (JSONException e) {
                    MiscUtils.log("[FEED POST] Malformed JSON returned for like request", true);
                    return;
                }

                MiscUtils.log("[FEED POST] report for post " + postId + " was sent. Report id: " + reportId, false);
                ToastFactory.makeText(
                            getContext(),
                        getResources().getString(R.string.feed_report_post_sent),
                        1).show();

            }

            @Override
            public void onTaskFailed(String errorMessage, ServerErrorData errorData) {
                MiscUtils.log("Failed to report post " + postId + ", error: " + errorMessage, true);
            }
        },
        userId, postId);
    }

    public void setOnButtonMoreClickListener(View.OnClickListener listener){
        mOnButtonMoreClickListener = listener;
    }

    /**
     * createdDate holds whole seconds as a decimal string, e.g. "90" becomes 90000 ms. A
     * non-numeric string makes Long.parseLong throw NumberFormatException, which nothing here
     * catches. The result comes from a cascade: years, then months, then days, hours, minutes or
     * seconds.
     */
    private String getDateAgo(String createdDate, Resources res){

        if(createdDate == null) {
            return "";
        }

        long timeMilliseconds = Long.parseLong(createdDate) * 1000;
        long now = System.currentTimeMillis();
        Calendar calendarNow = Calendar.getInstance();
        calendarNow.setTimeInMillis(now);
        Calendar calendarCreated = Calendar.getInstance();
        calendarCreated.setTimeInMillis(timeMilliseconds);
        return getYearDiff(res, calendarNow, calendarCreated);
    }

    /**
     * Compares calendar fields, not elapsed time. A yearDiff of 3 shows "2", and a yearDiff of 2
     * shows "1". A yearDiff of 1 shows "1" only when the current month is not earlier than the
     * created month; any other case falls through to getMonthDiff.
     */
    private String getYearDiff(Resources res, Calendar calendarNow, Calendar calendarCreated){

        // YEAR
        int yearDiff = calendarNow.get(Calendar.YEAR) - calendarCreated.get(Calendar.YEAR);
        // Needed so that a one-year calendar gap only counts as a year when the current month is
        // not earlier than the created month.
        int monthDiff = calendarNow.get(Calendar.MONTH) - calendarCreated.get(Calendar.MONTH);
        // two or more years ago
        if(yearDiff >= 2)
            return res.getString(R.string.formatted_date_year, "" + (yearDiff - 1));
        // one year ago. can be less and more than 1 year
        else if(yearDiff == 1 && monthDiff >= 0)
            return res.getString(R.string.formatted_date_year, "1");
        else
            return getMonthDiff(res, calendarNow, calendarCreated);
    }

    /**
     * Calendar.MONTH counts from 0 for January. A monthDiff of 2 or more within the same year
     * shows monthDiff - 1. A negative monthDiff means the post was made in a later month of the
     * previous year.
     */
    private String getMonthDiff(Resources res, Calendar calendarNow, Calendar calendarCreated){

        // MONTH
        int monthDiff = calendarNow.get(Calendar.MONTH) - calendarCreated.get(Calendar.MONTH);
        // Day of month difference, used only to decide whether a one-month gap has really passed a
        // full month.
        int dayDiff = calendarNow.get(Calendar.DATE) - calendarCreated.get(Calendar.DATE);
        // Used only in the year-wrap cases below, where monthDiff is negative.
        int monthDiffAbs = Math.abs(monthDiff);
        // Months across the year boundary: created in November (10), now in February (1) gives
        // monthDiff -9, so 12 - 9 = 3 and "2" is shown.
        int monthsBeforeEndYear = 12 - monthDiffAbs;
        // two or more months in same year
        // if(monthDiff < 0) means, that calendarCreated
        // is in a later month of the previous year.
        if(monthDiff >= 2)
            return res.getString(R.string.formatted_date_month, "" + (monthDiff - 1));
        else if(monthsBeforeEndYear >= 2 && monthDiff < 0)
            return res.getString(R.string.formatted_date_month, "" + (monthsBeforeEndYear - 1));
        else if(monthDiff == 1 || (monthsBeforeEndYear == 1 && monthDiff < 0)) {
            // check diff in days
            if(dayDiff >= 0){
                // A one-month gap counts as a month only when the day of month has been reached.
                // Created on the 20th and now on the 10th of the next month gives dayDiff -10, so
                // the elapsed days are shown instead.
                return res.getString(R.string.formatted_date_month, "1");
            } else
                return getDayHourMinSecDiff(res, calendarNow, calendarCreated);
        }
        else
            return getDayHourMinSecDiff(res, calendarNow, calendarCreated);
    }

    /**
     * Uses real elapsed milliseconds with truncating integer division, and the largest non-zero
     * unit wins. E.g. 90061 s gives 1501 min, 25 h and 1 day, so "1" day is shown; 3599 s gives 59
     * min. A created time in the future leaves every unit at or below zero, so the negative
     * seconds value is shown.
     */
    private String getDayHourMinSecDiff(Resources res, Calendar calendarNow, Calendar calendarCreated){

        // DAY HOUR MIN SEC
        long timeNow = calendarNow.getTimeInMillis();
        long timePast = calendarCreated.getTimeInMillis();
        long timeDeltaSeconds = (timeNow - timePast)/1000;
        long timeDeltaMinutes = timeDeltaSeconds/60;
        long timeDeltaHours = timeDeltaMinutes/60;
        long timeDeltaDays = timeDeltaHours/24;

        if(timeDeltaDays > 0){
            return res.getString(R.string.formatted_date_day, "" + timeDeltaDays);
        } else if(timeDeltaHours > 0){
            return res.getString(R.string.formatted_date_hour, "" + timeDeltaHours);
        } else if(timeDeltaMinutes > 0){
            return res.getString(R.string.formatted_date_minute, "" + timeDeltaMinutes);
        } else {
            return res.getString(R.string.formatted_date_second, "" + timeDeltaSeconds);
        }
    }

    /**
     * Resets the audio button and spinner, shows the preset info block, fills the likes count and
     * tints the like button. It then sets up the download row when the post has a preset name, and
     * sets up likes according to the soft-logout state and whether the current user has liked the
     * post.
     */
    private void setupMainViews(boolean isCustomPreset){

        mProgressBarAudioPreview.setVisibility(View.GONE);
        mAudioPlayButton.setVisibility(View.VISIBLE);
        mPresetPreviewInfoBlock.setVisibility(View.VISIBLE);

        mLikesCount.setText("" + mPost.countOfLikes);

        MiscUtils.setViewBackgroundTint(mLikeButton, getResources().getColor(R.color.ldp_main_background_light));
        // Below Lollipop the like button's background is replaced with the
        // ripple_circle_background drawable, tinted with the light button state list.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable rippleDrawable = getResources().getDrawable(R.drawable.ripple_circle_background);
            rippleDrawable = MiscUtils.tintDrawableCompat(rippleDrawable,
                    getResources().getColorStateList(R.color.main_colors_buttons_state_list_tint_light));
            mLikeButton.setBackgroundDrawable(rippleDrawable);
        }

        if(isCustomPreset){
            mPresetName.setText(mPost.presetName);
            mDownloadsCounter.setVisibility(View.VISIBLE);
            mDownloadCounterIcon.setVisibility(View.VISIBLE);
            mDownloadPresetButton.setVisibility(View.VISIBLE);

            // The default handler is installed only when no custom listener was given, so it never
            // overwrites setDownloadPresetButtonClickListener.
            if(!mHasDownloadButtonCustomClickListener) {
                mDownloadPresetButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The feed worker pool is told the user left by downloading a preset
                        // before fragment 18 replaces the current one.
                        mFeedPostController.getMainActivity().getFeedWorkerPool().setUserLeftByDownloadingPreset();

                        Bundle fragmentArgs = new Bundle();
                        // The preset id and name come from the post, and the author_name argument
                        // uses createdBy, not the display-name fallback used in the header.
                        fragmentArgs.putString("custom_preset_id", mPost.customPresetId);
                        fragmentArgs.putString("custom_preset_name", mPost.presetName);
                        fragmentArgs.putString("author_name", mPost.createdBy);
                        mFeedPostController.getMainActivity().replaceFragment(18, false, fragmentArgs);
                    }
                });
            }

            // The download count is written only in this branch; in the other branch the counter
            // is hidden instead.
            mDownloadsCounter.setText("" + mPost.countOfDownloads);
        } else {
            mDownloadPresetButton.setVisibility(View.GONE);
            mDownloadsCounter.setVisibility(View.GONE);
            mDownloadCounterIcon.setVisibility(View.GONE);
        }

        // Likes are offered only when the activity is not soft-logged-out; otherwise the button is
        // disabled and its listener cleared, so a reused view cannot keep a handler from an
        // earlier bind.
        if (!mFeedPostController.getMainActivity().isSoftLogout()) {

            mLikeButton.setEnabled(true);
            mLikeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    MiscUtils.log("[FEED ADAPTER] Started task to register user like for post: " +
                            mPost.id, false);

                    // The post id is captured at click time, because by the time the server
                    // answers the view may be bound to a different post.
                    final String postId = mPost.id;
                    mFeedPostController.getMainActivity().mFeedStatsServerWorker.runTask(
                            2,
                            new ServerWorker.OnTaskCompletedListener() {
                                @Override
                                public void onTaskSuccess(JSONObject resultJson) {

                                    if (mFeedPostController.isRecycled()) {
                                        // the view may have been reset before the server responded
                                        return;
                                    }

                                    MiscUtils.log("[FEED ADAPTER] Result of like request: " + resultJson, true);

                                    int countOfLikes;
                                    boolean isLikedByUser;
                                    try {
                                        countOfLikes = resultJson.getInt("countOfLikes");
                                        isLikedByUser = (resultJson.getInt("isLikedByUser") == 1);

                                        // mPost is updated only if the view still shows the liked
                                        // post; the update is still sent to every feed worker by
                                        // the captured id, so other copies of the post stay in
                                        // step either way.
                                        if(mPost != null && mPost.id.equals(postId)) {
                                            mPost.countOfLikes = countOfLikes;
                                            mPost.isLikedByCurrentUser = isLikedByUser;
                                        }

                                    } catch (JSONException e) {
                                        MiscUtils.log("[FEED ADAPTER] Malformed JSON returned for like request", true);
                                        return;
                                    }
                                    // Copies into final locals so the anonymous
                                    // ActionForFeedWorker can capture the parsed values.
                                    final int finalCountOfLikes = countOfLikes;
                                    final boolean finalIsLikedByUser = isLikedByUser;
                                    MainApplication app = (MainApplication) mFeedPostController.getMainActivity().getApplication();
                                    // runActionForAllFeedWorkers passes each worker the post id,
                                    // the liked flag and the new count through onPostLikesUpdated.
                                    app.getFeedWorkersPool().runActionForAllFeedWorkers(new FeedWorkersPool.ActionForFeedWorker() {
                                        @Override
                                        public void runAction(FeedWorker worker) {
                                            worker.onPostLikesUpdated(postId, finalIsLikedByUser, finalCountOfLikes);
                                        }
                                    });
                                }

                                @Override
                                public void onTaskFailed(String errorMessage, ServerErrorData errorData) {
                                    MiscUtils.log("Failed to like post " + postId + ", error: " + errorMessage, true);
                                }
                            },
                            mFeedPostController.getMainActivity().getCurrentlyLoggedInUserId(),
                            mPost.id
                    );
                }
            });
        } else {
            // disable like button
            mLikeButton.setEnabled(false);
            mLikeButton.setOnClickListener(null);
        }

        // A liked post shows the heart color at full alpha; otherwise the filter is cleared and
        // alpha drops to 0.54, so a reused view never keeps a previous post's heart.
        if(mPost.isLikedByCurrentUser){
            mLikeButtonIcon.setColorFilter(
                    mLikeButtonIcon.getResources().getColor(R.color.ldp_like_heart_color));
            mLikeButtonIcon.setAlpha(1f);
        } else {
            mLikeButtonIcon.setColorFilter(null);
            mLikeButtonIcon.setAlpha(0.54f);
        }
    }

    /**
     * The progress bar container is hidden and the duration text cleared on every bind. A post
     * without audioPreview hides the button, duration and playback time. A post with audioPreview
     * gets a fresh play button whose click passes the URL, this view and the post id to the
     * helper.
     */
    private void setupAudioPreview(final MediaPlayerAdapterHelper<String> mediaPlayerAdapterHelper){

        mAudioPreviewProgressContainer.setVisibility(View.INVISIBLE);
        mAudioPreviewDuration.setText("");

        if(mPost.audioPreview != null) {

            // A width of 0 on the foreground clears any progress drawn for a previous post or
            // playback.
            mAudioProgressForeground.getLayoutParams().width = 0;
            mAudioProgressForeground.requestLayout();
            mAudioProgressForeground.invalidate();

            mAudioPlayButton.setVisibility(View.VISIBLE);
            mAudioPlayButton.setImageResource(R.drawable.btn_preview_play);

            mProgressBarAudioPreview.setVisibility(View.GONE);
            // mPost.audioPreview is read on click, so the URL played is the one bound at that
            // moment.
            mAudioPlayButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mediaPlayerAdapterHelper.onPlayButtonClick(getContext(), mPost.audioPreview, FeedPostView.this, mPost.id);
                }
            });

            setupAudioDuration();
        }
        else {
            mAudioPlayButton.setVisibility(View.GONE);
            mAudioPreviewDuration.setVisibility(View.GONE);
            mAudioPreviewPlaybackTime.setVisibility(View.GONE);
        }
    }

    /**
     * Both images are reset to placeholders with no bitmap, then one of two branches runs. A video
     * post shows a YouTube thumbnail and its duration and is tagged "video" plus the id. Any other
     * post shows the preset cover, tagged with the bare id, and createAndSetBgImageFromCover
     * checks that tag before drawing the background.
     */
    private void setupVideoPreview(){

        mFeedPreviewImage.setBackgroundResource(R.color.ldp_feed_post_placeholder_color);
        mFeedPreviewImage.setImageBitmap(null);

        mFeedCoverImage.setBackgroundResource(R.color.ldp_feed_cover_placeholder_color);
        mFeedCoverImage.setImageBitmap(null);
        mFeedCoverImage.reset();

        mFeedPreviewImage.reset();

        if(mPost.videoPreview != null) {

            mFeedPreviewImage.setBackgroundResource(R.drawable.video_place_holder);
            mFeedPreviewBlock.setVisibility(View.VISIBLE);
            mVideoDurationContainer.setVisibility(View.VISIBLE);
            mFeedCoverImage.setVisibility(View.GONE);
            mPlayVideoButton.setVisibility(View.VISIBLE);

            mFeedPreviewImage.setTag("video" + mPost.id);

            // The thumbnail URL is picked by YoutubeUtils from the video link and the screen width
            // in pixels.
            String videoPreviewUrl = YoutubeUtils.getYoutubeBestMatchingPreview(mPost.videoPreview, MiscUtils.getScreenWidthInPixels(mFeedPostController.getMainActivity()));
            mFeedPreviewImage.setImageUrl(videoPreviewUrl, new OnImageSetListener() {
                @Override
                public void onImageSet(final Bitmap image) {

                    // A callback arriving after the controller reports recycled is dropped, so it
                    // cannot write into a view reused for another post.
                    if (mFeedPostController.isRecycled())
                        return;

                    // The height is set on the handler thread from the view's current width,
                    // keeping the thumbnail's aspect ratio: a 1080 px wide view with a 480 by 360
                    // image gets height 1080 * 360 / 480 = 810.
                    mFeedPostController.getHandler().post(new Runnable() {
                        @Override
                        public void run() {

                            // set aspect ratio equal to youtube preview aspect ratio
                            int newHeight = (int) ((float) mFeedPreviewImage.getWidth() * image.getHeight() / image.getWidth());
                            mFeedPreviewImage.getLayoutParams().height = newHeight;
                            mFeedPreviewImage.requestLayout();

                            mFeedPreviewImage.setImageBitmap(image, true);
                        }
                    });

                }
            });

            // Tapping the thumbnail asks YoutubeUtils to play the video with
            // Settings.LDP_YOUTUBE_API_KEY, passing the install_youtube string as its message.
            mFeedPreviewImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    YoutubeUtils.tryPlayYoutubeVideo(mFeedPostController.getMainActivity(), mPost.videoPreview, Settings.LDP_YOUTUBE_API_KEY,
                            getContext().getString(R.string.install_youtube));
                }
            });

            setupYoutubeDuration();
        }
        else {

            // The default height is restored because the video branch may have resized this same
            // view for an earlier post.
            mFeedPreviewImage.setBackgroundResource(R.color.ldp_feed_post_placeholder_color);

            mFeedPreviewImage.getLayoutParams().height =
                    getResources().getDimensionPixelSize(R.dimen.feed_video_preview_default_height);
            mFeedPreviewImage.requestLayout();

            mVideoDurationContainer.setVisibility(View.GONE);
            mPlayVideoButton.setVisibility(View.GONE);

            // Clearing the listener stops a reused view from still opening an earlier post's
            // video.
            mFeedPreviewImage.setOnClickListener(null);

            mFeedCoverImage.setVisibility(View.VISIBLE);

            // createAndSetBgImageFromCover draws the background only while this tag equals
            // mPost.id, so a video tag or another post's id blocks it.
            mFeedPreviewImage.setTag(mPost.id);

            // The binding thread's id is captured so that a callback arriving on that same thread
            // updates at once, while any other thread goes through the controller's handler.
            final long uiThreadId = Thread.currentThread().getId();
            mFeedCoverImage.setImageUrl(mPost.presetCover, new OnImageSetListener() {
                @Override
                public void onImageSet(final Bitmap bitmap) {

                    if(mFeedPostController.isRecycled())
                        return;

                    if (Thread.currentThread().getId() == uiThreadId) {
                        createAndSetBgImageFromCover(bitmap);
                    } else {
                        mFeedPostController.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                createAndSetBgImageFromCover(bitmap);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * The cover bitmap is set before the checks, so only the derived background is skipped when
     * the view is recycled or its tag belongs to something else. A null tag passes the tag check.
     * The background is built from the cover's top-left pixel with 0.5f as the first argument.
     */
    private void createAndSetBgImageFromCover(Bitmap bitmap){
        mFeedCoverImage.setImageBitmap(bitmap, true);

        if(mFeedPostController.isRecycled())
            return;

        if(mFeedPreviewImage.getTag() != null
                && !mFeedPreviewImage.getTag().equals(mPost.id)) {
            return;
        }

        Bitmap newBgBitmap = ImageProcessingUtils.createBackgroudFilledBitmapFromLeftTopPixel(0.5f, bitmap);
        mFeedPreviewImage.setImageBitmap(newBgBitmap, true);
    }

    /**
     * A cached duration is shown, but the label is made visible only while the playback time is
     * not, so it stays hidden during playback. Without a cached value, a request is created unless
     * one is already running for this post id. The runnable is stored in the controller's requests
     * map under that id and queued with 2 as its second argument; the map entry is removed on the
     * handler when the lookup finishes.
     */
    private void setupAudioDuration(){

        if(mPost.audioPreview == null)
            return;

        if(mAudioDurationsCache.get(mPost.id) != null) {
            if(mAudioPreviewPlaybackTime.getVisibility() != View.VISIBLE) {
                mAudioPreviewDuration.setVisibility(View.VISIBLE);
            }
            mAudioPreviewDuration.setText(mAudioDurationsCache.get(mPost.id));
        } else {

            if(!mFeedPostController.getAudioPreviewDurations().hasRunningRequest(mPost.id)) {
                Runnable durationRequest = generateAudioPreviewDurationRequest(mPost.id,
                        mPost.audioPreview);
                mFeedPostController.getAudioPreviewDurations().getRequests()
                        .put(mPost.id, durationRequest);
                MyThreadPool.addTask(durationRequest, 2);
            }
        }
    }

    /**
     * Same pattern as setupAudioDuration, except that while no value is cached the text is hidden
     * and the spinner shown, even when a request for this post is already running.
     */
    private void setupYoutubeDuration(){

        if(mPost.videoPreview == null)
            return;

        if(mYoutubeDurationsCache.get(mPost.id) != null) {
            mVideoDuration.setVisibility(View.VISIBLE);
            mProgressBarVideoDuration.setVisibility(View.GONE);
            mVideoDuration.setText(mYoutubeDurationsCache.get(mPost.id));
        } else {

            if(!mFeedPostController.getYoutubeVideoDurations().hasRunningRequest(mPost.id)) {
                Runnable durationRequest = generateYoutubeViewsRequest(mPost.id,
                        mPost.videoPreview);
                mFeedPostController.getYoutubeVideoDurations().getRequests().put(mPost.id, durationRequest);
                MyThreadPool.addTask(durationRequest, 2);
            }
            mVideoDuration.setVisibility(View.GONE);
            mProgressBarVideoDuration.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on a pool thread. The duration metadata is read in milliseconds and formatted: 3725000
     * ms gives 3725 s, 1 hour, 2 minutes and 5 s, so "1:02:05"; 65000 ms gives "01:05". Minutes
     * are zero-padded even after an hour part. Any exception, including a missing duration that
     * fails to parse, leaves msTimeString null.
     */
    private Runnable generateAudioPreviewDurationRequest(final String postId, final String audioLink){
        return
                new FeedAdapter.FeedAdapterRunnable() {
                    @Override
                    public void run() {

                        String msTimeString = null;

                        try {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            HashMap<String, String> requestHeaders = new HashMap<>();
                            retriever.setDataSource(audioLink, requestHeaders);
                            String durationMsString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            long durationMS = Long.parseLong(durationMsString);

                            long seconds = durationMS / 1000;
                            long hours = (seconds / 3600);
                            if(hours > 0) seconds = seconds - (hours * 3600);
                            long minutes = (seconds / 60);
                            if(minutes > 0) seconds = seconds - minutes * 60;
                            String minutesStr = "";
                            if(hours > 0)
                                minutesStr = hours + ":";
                            if(minutes < 10) minutesStr += "0";
                            minutesStr += minutes + ":";
                            String secondsStr = "";
                            if(seconds < 10) secondsStr += "0";
                            secondsStr += seconds;

                            msTimeString = minutesStr + secondsStr;

                        } catch (Exception e) {
                            MiscUtils.log("Failed to get audio preview duration. Error: " + e.toString(), true);
                        }

                        // The cancel check and the posting to the handler happen while holding the
                        // controller's mutex. A cancelled request, or one finishing with no main
                        // activity, returns before posting anything.
                        synchronized (mFeedPostController.getMutex()) {
                            if (isCancelled)
                                return;

                            if(mFeedPostController.getMainActivity() == null) {
                                return;
                            }

                            if(msTimeString != null) {
                                final String stringValue = msTimeString;
                                mFeedPostController.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (mFeedPostController.isRecycled())
                                            return;

                                        // On success the request entry is removed, the value
                                        // cached by post id, and the invalidation listener told
                                        // which post id changed, all on the handler thread.
                                        mFeedPostController.getAudioPreviewDurations().getRequests().remove(postId);
                                        mAudioDurationsCache.put(postId, stringValue);
                                        mFeedPostController.getOnFeedPostItemInvalidatedListener().onInvalidated(postId);
                                    }
                                });
                            } else {
                                mFeedPostController.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (mFeedPostController.isRecycled())
                                            return;

                                    // Nothing is cached on failure, so the next bind of this post
                                    // retries the lookup. The post is not rebound for it, which
                                    // would retry at once, again and again.
                                    mFeedPostController.getAudioPreviewDurations().getRequests().remove(postId);
                                    }
                                });
                            }
                        }
                    }
                };
    }

    /**
     * Same flow as the audio request, but the value comes from runYoutubeRequestAsync, and results
     * are posted only when the controller still has a handler; a cancelled request posts nothing.
     */
    private Runnable generateYoutubeViewsRequest(final String postId, final String youtubeLink){
        return
                new FeedAdapter.FeedAdapterRunnable() {
                    @Override
                    public void run() {

                        final String value = runYoutubeRequestAsync(youtubeLink);

                        synchronized (mFeedPostController.getMutex()) {

                            if(isCancelled)
                                return;

                            if(mFeedPostController.getHandler() != null) {
                                if (value != null) {
                                    mFeedPostController.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (mFeedPostController.isRecycled())
                                                return;

                                            mFeedPostController.getYoutubeVideoDurations().getRequests().remove(postId);
                                            mYoutubeDurationsCache.put(postId, value);
                                            mFeedPostController.getOnFeedPostItemInvalidatedListener().onInvalidated(postId);
                                        }
                                    });
                                } else {
                                    mFeedPostController.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (mFeedPostController.isRecycled())
                                                return;

                                            // Not rebound, as for a failed audio duration.
                                            mFeedPostController.getYoutubeVideoDurations().getRequests().remove(postId);
                                        }
                                    });
                                }
                            }
                        }
                    }
                };
    }

    /**
     * Blocks the calling thread on an HTTP GET, so it is called only from the pool runnable. The
     * response's items[0].contentDetails.duration is a YouTube duration string, converted to
     * milliseconds, cast to int and formatted. A null response, an empty items array or a parse
     * error all return null.
     */
    private String runYoutubeRequestAsync(String youtubeLink){
        NetworkUtils utils = new NetworkUtils();
        String youtubeConfig = utils.sendHttpGet(
                YoutubeUtils.getYoutubeVideoContentDetailsRequestString(youtubeLink,Settings.LDP_YOUTUBE_API_KEY));
        if(youtubeConfig == null) {
            MiscUtils.log("[FEED ADAPTER] youtube config is null", true);
            return null;
        }

        try {
            return MiscUtils.msToMinSecTime(
                    (int)YoutubeUtils.youtubeTimeStampToMilliseconds(
                            (new JSONObject(youtubeConfig))
                                    .getJSONArray("items")
                                    .getJSONObject(0)
                                    .getJSONObject("contentDetails")
                                    .getString("duration")));
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            MiscUtils.log("[FEED ADAPTER] Error parsing youtube response: " + e.toString(), true);
        }
        return null;
    }

    /**
     * While playing, the pause icon and the progress container are shown; otherwise the play icon
     * returns and the container is hidden but keeps its space.
     */
    public void onPlayingHolderBind(boolean playing) {
        if(playing){
            mAudioPlayButton.setImageResource(R.drawable.btn_preview_pause);
            mAudioPreviewProgressContainer.setVisibility(View.VISIBLE);
        } else {
            mAudioPlayButton.setImageResource(R.drawable.btn_preview_play);
            mAudioPreviewProgressContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The foreground width is the background width times the played fraction: a 400 px background
     * at 0.25 gives 100 px. The label shows time left, not time played.
     */
    public void onUpdateHolderWhilePlaying(MediaPlayerAdapterHelper mediaPlayerAdapterHelper) {

        float progress = (float) mAudioProgressBackground.getWidth() * mediaPlayerAdapterHelper.getMediaPlayerFraction();
        int width = (int) progress;
        mAudioProgressForeground.getLayoutParams().width = width;
        mAudioProgressForeground.requestLayout();
        mAudioProgressForeground.invalidate();

        mAudioPreviewPlaybackTime.setText(MiscUtils.msToMinSecTime(mediaPlayerAdapterHelper.getMediaPlayerTimeLeft()));
    }

    /**
     * The cached duration label gives way to the time-left label for as long as playback lasts.
     */
    public void onStartedToPlay() {

        mProgressBarAudioPreview.setVisibility(View.GONE);
        mAudioPlayButton.setVisibility(View.VISIBLE);
        mAudioPreviewProgressContainer.setVisibility(View.VISIBLE);
        mAudioPreviewPlaybackTime.setVisibility(View.VISIBLE);
        mAudioPreviewDuration.setVisibility(View.GONE);

        mAudioPlayButton.setImageResource(R.drawable.btn_preview_pause);
    }

    /**
     * The playback time is hidden before setupAudioDuration runs, because that method shows the
     * duration label only when the playback time is not visible.
     */
    public void onStoppedPlaying() {
        mAudioPlayButton.setImageResource(R.drawable.btn_preview_play);
        mAudioPreviewPlaybackTime.setVisibility(View.GONE);
        setupAudioDuration();
        mAudioPreviewProgressContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * The spinner and the play button swap places while the player prepares; onNotPrepared swaps
     * them back.
     */
    public void onStartedToPrepare() {
        mProgressBarAudioPreview.setVisibility(View.VISIBLE);
        mAudioPlayButton.setVisibility(View.GONE);
    }

    public void onNotPrepared() {
        mProgressBarAudioPreview.setVisibility(View.GONE);
        mAudioPlayButton.setVisibility(View.VISIBLE);
    }
}
