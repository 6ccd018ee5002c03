/*
 * Builds the data-entry step of the feed-post flow for sharing a custom preset: a preview card of
 * the preset, a description field, an optional YouTube link and an optional attached audio file.
 * Field values go to the "drum_pads_24_shared_preferences_create_feed_post" preferences file
 * through saveValuesBundle and come back through restoreValuesBundle. The Next button saves the
 * fields and then runs checkInputFields. A blank link navigates at once. Any other link is parsed,
 * its video id is extracted and its existence is checked on a background task, and only a found
 * video leads on to navigateToNextScreen. initLayout must run first, because every other method
 * uses the views and the fragment reference it sets.
 */
package com.calrozo.sellebex24base.fragments.shareCustomPreset;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.util.PresetCoverUtils;
import com.calrozo.sellebex24base.views.widgets.PresetCardView;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.YoutubeUtils;
import com.calrozo.myutillibrary.systemUtils.CachedTypeface;
import com.calrozo.myutillibrary.systemUtils.MyThreadPool;
import com.calrozo.myutillibrary.systemUtils.NetworkUtils;
import com.yelp.android.webimageview.WebImageView;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One step of the create-post flow, driven by CreateFeedPostFragment through the
 * CreateFeedPostSubmenu callbacks (initLayout, onPause, onDestroy, onBackPressed,
 * onGoingToBeReplaced).
 */
public class CreateFeedPostEnterDataSubmenu extends LinearLayout implements CreateFeedPostSubmenu{

    /**
     * Preference keys for the fields that saveValuesBundle writes and restoreValuesBundle reads
     * back from the same preferences file.
     */
    public final static String POST_DESCRIPTION_FIELD = "POST_DESCRIPTION_FIELD";
    public final static String POST_AUDIO_PREVIEW_FIELD = "POST_AUDIO_PREVIEW_FIELD";
    public final static String POST_VIDEO_PREVIEW_FIELD = "POST_VIDEO_PREVIEW_FIELD";
    public final static String POST_IS_PUBLIC_FILED = "POST_IS_PUBLIC_FILED";
    public final static String POST_CUSTOM_PRESET_DIRECTORY = "POST_CUSTOM_PRESET_DIRECTORY";
    public final static String POST_CUSTOM_PRESET_CONFIG_PATH = "POST_CUSTOM_PRESET_CONFIG_INFO_PATH";
    public final static String POST_CUSTOM_PRESET_CONFIG_INFO_SERIALIZED = "POST_CUSTOM_PRESET_CONFIG_INFO_PATH";
    public final static String PARAM_ALLOW_SHOW_FIRST_SCREEN = "PARAM_ALLOW_SHOW_FIRST_SCREEN";
    public final static String POST_VIDEO_PREVIEW_VIDEO_ID = "POST_VIDEO_PREVIEW_VIDEO_ID";
    /**
     * Written only by saveReadyToUploadState, always as true, when the user leaves this step
     * forward.
     */
    public final static String POST_CUSTOM_PRESET_READY_TO_UPLOAD = "POST_CUSTOM_PRESET_READY_TO_UPLOAD";

    PresetConfigInfo mPresetConfigInfo;

    /**
     * An empty string means no audio is attached; updateAttachedAudioState also treats a missing
     * or unreadable file as none.
     */
    String mAttachedAudioPath = "";

    String mCustomPresetDirectory;
    /**
     * Reset to "" by every initPresetConfig call.
     */
    String mCustomPresetConfigFilePath;
    /**
     * When true, back goes to submenu 1; when false, onBackPressed leaves the back press
     * unhandled.
     */
    boolean mAllowShowFirstScreen = true;
    /**
     * Cleared at the start of each checkInputFields and set to the extracted id before the
     * existence check runs.
     */
    private String mVideoPreviewId = "";
    /**
     * Stays null until initPresetConfig runs; onPresetCoverChanged writes the new cover into this
     * directory.
     */
    private File mPresetDirectory = null;

    private WebImageView mPresetCardCoverImage;
    Button mButtonNext;
    TextInputLayout mEnterVideoLayout;
    TextInputEditText mEnterVideo;
    EditText mEnterDescription;
    TextView mAttachedAudioName;
    ProgressBar mProgressBar;
    private Toolbar mToolbar;
    View mAddAudioPreviewButton;
    ImageView mAddAudioPreviewImage;
    FrameLayout mPresetCard;
    PresetCardView mPresetCardView;
    private CreateFeedPostFragment mBaseFragment;
    /**
     * Kept so onDestroy can cancel a running existence check.
     */
    AsyncTask<Void, Void, Boolean> mNetworkRequest = null;
    /**
     * Runs the delayed attach-audio navigation; onPause and onDestroy drop any pending post.
     */
    private Handler mHandler = new Handler();

    public CreateFeedPostEnterDataSubmenu(Context context, boolean allowShowFirstScreen){
        super(context);
        mAllowShowFirstScreen = allowShowFirstScreen;
    }

    /**
     * Inflates the layout, looks up every view and wires the listeners. initPresetConfig,
     * restoreValuesBundle and the audio methods all use these views, so they fail if called before
     * this.
     */
    @Override
    public void initLayout(CreateFeedPostFragment baseFragment){

        mBaseFragment = baseFragment;

        // Configure main content
        inflate(getContext(), R.layout.feed_post_create_enter_data, this);

        // Set events for buttons in toolbar
        mToolbar = findViewById(R.id.create_feed_post_toolbar);
        // Tapping the toolbar acts as a back action to the previous fragment type, which the main
        // activity pops from its history.
        mToolbar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mBaseFragment.onBackPressed(mBaseFragment.getMainActivity().popPreviousFragmentType());
            }
        });

        mPresetCardCoverImage = findViewById(R.id.preset_list_cover_image);

        mEnterVideo = findViewById(R.id.create_feed_post_video_preview);
        mEnterVideoLayout = findViewById(R.id.create_feed_post_video_preview_layout);

        mEnterDescription = findViewById(R.id.create_feed_post_description);
        mEnterDescription.setTypeface(CachedTypeface.GetCachedTypeface(getContext()));

        manageEditTextHints();

        // Any edit clears the link error. The clear icon follows count, which is the number of
        // characters inserted by this edit, not the length of the whole field.
        mEnterVideo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int count) {
                mEnterVideoLayout.setErrorEnabled(false);

                if (count > 0){
                    mEnterVideo.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            getResources().getDrawable(R.drawable.ic_close_white_24dp),
                            null
                    );
                }
                else{
                    // With no end drawable, the touch listener below returns early, so taps no
                    // longer clear the field.
                    mEnterVideo.setCompoundDrawables(null,null,null,null);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mEnterVideo.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // getCompoundDrawables returns start, top, end and bottom in that order, so index
                // 2 is the clear icon on the right.
                if(mEnterVideo.getCompoundDrawables()[2] == null) {
                    return false;
                }
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // A release inside the icon's width from the field's right edge counts as a
                    // tap on the icon.
                    if(event.getRawX() >= (mEnterVideo.getRight() - mEnterVideo.getCompoundDrawables()[2].getBounds().width())) {
                        mEnterVideo.setText("");
                    }
                }

                // The field still takes every touch, so it can focus, place the cursor and select.
                return false;
            }
        });

        mPresetCard = findViewById(R.id.create_feed_post_preset_card);
        // The helper binds to the included card layout; initPresetConfig later fills it and hides
        // its extra controls.
        mPresetCardView = new PresetCardView();
        mPresetCardView.initFromLayout(mPresetCard);

        mButtonNext = findViewById(R.id.create_feed_post_next_button);
        MiscUtils.setViewBackgroundTint(
                mButtonNext,
                getResources().getColor(R.color.ldp_dp24_color_main)
        );

        mAttachedAudioName = findViewById(R.id.create_feed_post_add_audio_name);
        mProgressBar = findViewById(R.id.create_feed_post_progress_bar);
        mProgressBar.setVisibility(View.GONE);
        mAddAudioPreviewButton = findViewById(R.id.create_feed_post_add_audio_button);
        mAddAudioPreviewImage = findViewById(R.id.create_feed_post_add_audio_image);

        MiscUtils.setViewBackgroundTint(
                mAddAudioPreviewButton,
                getResources().getColor(R.color.ldp_main_background_light)
        );
        // Below API 21 the button gets a circle background drawable tinted by hand with the light
        // button state list.
        if (Build.VERSION.SDK_INT < 21) {
            Drawable dr = getResources().getDrawable(R.drawable.ripple_circle_background);
            dr = MiscUtils.tintDrawableCompat(dr,
                    getResources().getColorStateList(R.color.main_colors_buttons_state_list_tint_light));
            mAddAudioPreviewButton.setBackgroundDrawable(dr);
        }

        // The card underlay drops its margins and the card height is pinned to the preset picture
        // size, so the preview fits this screen.
        CardView card = mPresetCard.findViewById(R.id.preset_list_item_underlay);
        FrameLayout.LayoutParams cardParams = (FrameLayout.LayoutParams) card.getLayoutParams();
        cardParams.setMargins(0, 0, 0, 0);

        FrameLayout.LayoutParams linearLayoutParams =
                (FrameLayout.LayoutParams)mPresetCard.getLayoutParams();
        linearLayoutParams.height = getResources().getDimensionPixelSize(R.dimen.ldp_preset_picture_size);

        card.setCardBackgroundColor(getResources().getColor(R.color.ldp_main_background_lighter));

        // The fields are saved before validation, so they persist even when the link is then
        // rejected.
        mButtonNext.setOnClickListener(view -> {
            saveValuesBundle();
            checkInputFields();
        });
        // A tap on the cover area starts the activity that picks a new cover picture.
        findViewById(R.id.create_feed_post_cover_clickable_overlay).setOnClickListener(view -> {
            PresetCoverUtils.INSTANCE.startLoadPresetCoverBitmapActivity(mBaseFragment.getMainActivity());
        });
    }

    private void navigateToNextScreen(){
        // A finished share is reset, so the next feed layout starts this one. Marked ready before
        // either navigation branch runs.
        mBaseFragment.getMainActivity().getShareCustomPresetWorker().reset();
        saveReadyToUploadState();

        SharedPreferences prefs =
                mBaseFragment.getMainActivity().getSharedPreferences(
                        "drum_pads_24_shared_preferences_create_feed_post",
                        Context.MODE_PRIVATE);
        // Reads a flag from the same preferences file to pick which fragment type replaces this
        // flow.
        boolean load_tutorial = prefs.getBoolean(
                "CreateFeedPostFragment_SP_IS_STARTED_FROM_ACCOUNT_MENU",
                false
        );

        if(load_tutorial){
            mBaseFragment.getMainActivity().replaceFragment(
                    3,
                    false
            );
        }
        else{
            mBaseFragment.getMainActivity().replaceFragment(
                    19,
                    false,
                    null
            );
        }
    }

    /**
     * Waits 300 ms and then opens submenu 3. onPause and onDestroy cancel the post, so no
     * navigation fires after the view is paused.
     */
    private View.OnClickListener onClickAttachAudioListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBaseFragment.navigateToSubmenu(3, false);
                }
            }, 300);
        }
    };

    /**
     * Clearing the path makes updateAttachedAudioState switch the button back to the attach icon
     * and listener.
     */
    private View.OnClickListener onClickDetachAudioListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mAttachedAudioPath = "";
            updateAttachedAudioState();
        }
    };

    /**
     * Binds this step to a preset. It stores the directory and config, sets the author name from
     * local user data, fills the preview card and hides its more button, new label and tags. It
     * returns whether ShareAndFeedUtils reports the preset as already shared.
     */
    public boolean initPresetConfig(File presetDirectory, PresetConfigInfo presetConfigInfo){
        mPresetDirectory = presetDirectory;
        mCustomPresetDirectory = presetDirectory.getAbsolutePath();
        mCustomPresetConfigFilePath = "";
        mPresetConfigInfo = presetConfigInfo;

        ShareAndFeedUtils.fixCreatedBy(mPresetConfigInfo, LocalUserData.getName());

        mPresetCardView.fillBasedOnCustomConfigInfo(
                mBaseFragment.getContext(),
                presetDirectory,
                mPresetConfigInfo
        );

        mPresetCardView.mButtonMore.setVisibility(View.GONE);
        mPresetCardView.mNewLabel.setVisibility(View.GONE);
        mPresetCardView.mTagContainer.setVisibility(View.GONE);

        updateAttachedAudioState();

        if (ShareAndFeedUtils.checkIfPresetAlreadyShared(mPresetConfigInfo)) {
            return true;
        }

        return false;
    }

    /**
     * Called with the file chosen in the audio submenu; the button and label refresh at once.
     */
    public void setAttachedAudioPath(String attachedAudioPath){
        mAttachedAudioPath = attachedAudioPath;

        updateAttachedAudioState();
    }

    /**
     * Flips the audio button between attach and detach. An empty path gives new File(""), which
     * does not exist, so it takes the attach branch just as a missing or unreadable file does.
     */
    private void updateAttachedAudioState(){
        File file = new File(mAttachedAudioPath);

        MiscUtils.log("[FEED POST ENTER DATA] Inside updateAttachedAudioState. Path: " + mAttachedAudioPath +
                        ", exists? " + file.exists() +
                        ", isFile? " + file.isFile() +
                        ", canRead? " + file.canRead(),
                false);

        // If a check fails, the file is treated as absent: the add icon and label are shown and
        // the path string is left unchanged.
        if (!file.exists() || !file.isFile()
                || !file.canRead() || mAttachedAudioPath.length() <=0 ) {
            mAddAudioPreviewImage.setImageResource(R.drawable.ic_add_circle_outline_white_24dp);
            mAddAudioPreviewButton.setOnClickListener(onClickAttachAudioListener);

            mAttachedAudioName.setText(
                    getResources().getString(R.string.feed_create_post_attach_audio_label)
            );
        }
        else {
            mAddAudioPreviewImage.setImageResource(R.drawable.ic_highlight_off_white_24dp);
            mAddAudioPreviewButton.setOnClickListener(onClickDetachAudioListener);

            mAttachedAudioName.setText(
                    MiscUtils.getFileNameWithoutExtension(mAttachedAudioPath)
            );
        }
    }

    /**
     * Hides the link hint while the field has focus. On blur the hint comes back only if the field
     * is empty, so it never overlaps typed text.
     */
    private void manageEditTextHints(){
        final String enterVideoHint = mEnterVideoLayout.getHint().toString();

        mEnterVideo.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if (b) {
                    mEnterVideoLayout.setHint(null);
                } else if (mEnterVideo.getText().toString().length() == 0) {
                    mEnterVideoLayout.setHint(enterVideoHint);
                }
            }
        });
    }

    /**
     * Saves first, then runs the same cleanup as onDestroy: pending posts are dropped and the
     * network task is cancelled.
     */
    @Override
    public void onGoingToBeReplaced() {
        saveValuesBundle();
        onDestroy();
    }

    /**
     * Saves the fields and drops the pending attach navigation; a running existence check keeps
     * going.
     */
    @Override
    public void onPause() {
        saveValuesBundle();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);

        // cancel(true) may interrupt the worker thread, and a cancelled AsyncTask calls
        // onCancelled in place of onPostExecute, so no navigation follows.
        if (mNetworkRequest != null) {
            mNetworkRequest.cancel(true);
        }
    }

    /**
     * Returns true when it handled the back press by showing submenu 1; false leaves the back
     * press to the caller.
     */
    @Override
    public boolean onBackPressed() {
        if (mAllowShowFirstScreen) {
            mBaseFragment.navigateToSubmenu(1, true);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Uses apply, so the flag is written to disk in the background while navigation goes on.
     */
    private void saveReadyToUploadState(){
        SharedPreferences prefs =
                mBaseFragment.getMainActivity().getSharedPreferences(
                        "drum_pads_24_shared_preferences_create_feed_post",
                        Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(
                POST_CUSTOM_PRESET_READY_TO_UPLOAD,
                true
        );
        editor.apply();
    }

    /**
     * Persists every field with apply. POST_IS_PUBLIC_FILED is always stored as true, and the
     * preset config is stored in serialized form.
     */
    private void saveValuesBundle(){
        SharedPreferences prefs =
                mBaseFragment.getMainActivity().getSharedPreferences(
                        "drum_pads_24_shared_preferences_create_feed_post",
                        Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(
                POST_DESCRIPTION_FIELD,
                mEnterDescription.getText().toString()
        );
        editor.putString(
                POST_AUDIO_PREVIEW_FIELD,
                mAttachedAudioPath
        );
        editor.putString(
                POST_VIDEO_PREVIEW_FIELD,
                mEnterVideo.getText().toString()
        );
        editor.putString(
                POST_VIDEO_PREVIEW_VIDEO_ID,
                mVideoPreviewId
        );
        editor.putBoolean(
                POST_IS_PUBLIC_FILED,
                true
        );
        editor.putString(
                POST_CUSTOM_PRESET_DIRECTORY,
                mCustomPresetDirectory
        );
        editor.putString(
                POST_CUSTOM_PRESET_CONFIG_PATH,
                mCustomPresetConfigFilePath
        );
        editor.putString(
                POST_CUSTOM_PRESET_CONFIG_INFO_SERIALIZED,
                ShareAndFeedUtils.serializeCustomPresetConfigInfo(mPresetConfigInfo)
        );
        editor.putBoolean(
                PARAM_ALLOW_SHOW_FIRST_SCREEN,
                mAllowShowFirstScreen
        );
        editor.apply();
    }

    /**
     * Reloads the saved fields into the views and state, with "" or true as defaults. It ends with
     * initPresetConfig, which redraws the card and the audio button from the restored values; the
     * already-shared result is not used.
     */
    public void restoreValuesBundle(){
        SharedPreferences prefs =
                mBaseFragment.getMainActivity().getSharedPreferences(
                        "drum_pads_24_shared_preferences_create_feed_post",
                        Context.MODE_PRIVATE);
        mEnterDescription.setText(prefs.getString(
                POST_DESCRIPTION_FIELD,
                ""
        ));
        mEnterVideo.setText(prefs.getString(
                POST_VIDEO_PREVIEW_FIELD,
                ""
        ));
        mVideoPreviewId = prefs.getString(
                POST_VIDEO_PREVIEW_VIDEO_ID,
                ""
        );
        mAttachedAudioPath = prefs.getString(
                POST_AUDIO_PREVIEW_FIELD,
                ""
        );

        mCustomPresetDirectory = prefs.getString(
                POST_CUSTOM_PRESET_DIRECTORY,
                ""
        );

        mCustomPresetConfigFilePath = prefs.getString(
                POST_CUSTOM_PRESET_CONFIG_PATH,
                ""
        );

        mPresetConfigInfo = ShareAndFeedUtils.deserializeCustomPresetConfigInfo(
                prefs.getString(
                        POST_CUSTOM_PRESET_CONFIG_PATH,
                        ""
                )
        );

        mAllowShowFirstScreen = prefs.getBoolean(
                PARAM_ALLOW_SHOW_FIRST_SCREEN,
                true
        );

        initPresetConfig(new File(mCustomPresetDirectory), mPresetConfigInfo);
    }

    private void checkInputFields(){
        mVideoPreviewId = "";

        String videoUri = mEnterVideo.getText().toString();

        // A blank or whitespace-only link is optional, so no check runs and mVideoPreviewId stays
        // "".
        if(videoUri.trim().equals("")){
            navigateToNextScreen();
            return;
        }

        Uri uri = Uri.parse(videoUri);
        if (uri == null || uri.getHost() == null){
            videoUri = "https://" + videoUri;
            uri = Uri.parse(videoUri);
            if (uri == null || uri.getHost() == null) {
                mEnterVideoLayout.setError(getResources().getString(R.string.feed_create_post_youtube_link_format));
                mEnterVideoLayout.setErrorEnabled(true);
                return;
            }
        }

        final String id = uri.getQueryParameter("v");
        MiscUtils.log("[CreateFeedPostEnterDataSubmenu] video uri params. Scheme: " + uri.getScheme() + ", hots: " +
                        uri.getHost() + ", param: " + uri.getQueryParameter("v"),
                true);
        if(!uri.getHost().contains("youtube.com") && !uri.getHost().contains("youtu.be")){
            mEnterVideoLayout.setError(getResources().getString(R.string.feed_create_post_youtube_link_format));
            mEnterVideoLayout.setErrorEnabled(true);
            return;
        }

        String finalUri;

        if(id == null){

            // With no v parameter, the id is taken after the last slash of the full text. For
            // "youtu.be/" that index equals the length, so the link is rejected as empty.
            int lastSlashPos = videoUri.lastIndexOf("/") + 1;

            if(lastSlashPos >= videoUri.length()){
                mEnterVideoLayout.setError(getResources().getString(R.string.feed_create_post_youtube_link_format));
                mEnterVideoLayout.setErrorEnabled(true);
                return;
            }

            finalUri = videoUri.substring(lastSlashPos, videoUri.length());
        }
        else{
            finalUri = id;
        }

        mVideoPreviewId = finalUri;

        // The worker stores the result in a volatile field, and onPostExecute reads it on the UI
        // thread; the Boolean returned to onPostExecute is not used.
        mNetworkRequest = new AsyncTask<Void, Void, Boolean>() {

            volatile boolean mDoesExist = false;

            @Override
            protected Boolean doInBackground(Void... arg0) {
                mDoesExist = youtubeVideoExists(mVideoPreviewId);
                return null;
            }

            @Override
            protected void onPostExecute(Boolean b) {
                super.onPostExecute(b);

                setNetworkOperationDoneState();

                if(mDoesExist){
                    // Saves a second time so the stored bundle holds the id extracted above.
                    saveValuesBundle();
                    navigateToNextScreen();
                }
                else{
                    mEnterVideoLayout.setError(getResources().getString(R.string.feed_create_post_youtube_video_doesnt_exist));
                    mEnterVideoLayout.setErrorEnabled(true);
                }
            }

        };
        // Locks the inputs and swaps Next for the progress bar before the task starts;
        // onPostExecute restores them.
        setNetworkOperationInProgressState();
        MyThreadPool.executeAsyncTaskParallel(mNetworkRequest, 2);

    }

    /**
     * Makes a blocking HTTP GET to the YouTube videos request built from the id and API key, so it
     * runs from doInBackground.
     */
    public boolean youtubeVideoExists(String youtubeVideoId){

        NetworkUtils networkUtils = new NetworkUtils();
        String uri = YoutubeUtils.getYoutubeVideoIdRequestString(youtubeVideoId, Settings.LDP_YOUTUBE_API_KEY);
        String response = networkUtils.sendHttpGet(uri);

        // No response counts as not found.
        if(response == null){
            MiscUtils.log("[FEED ADAPTER] youtube config is null", true);
            return false;
        }

        boolean isEmpty = true;
        try{
            JSONObject obj = new JSONObject(response);
            JSONArray array = obj.getJSONArray("items");
            // isNull(0) is true when "items" is empty or its first entry is null, so an unknown id
            // returns false.
            isEmpty = array.isNull(0);
        } catch(JSONException ex){
            ex.printStackTrace();
            MiscUtils.log("[FEED ADAPTER] Error parsing youtube response: " + ex.toString(), true);
            return false;
        }

        return !isEmpty;
    }

    /**
     * The shown image changes only when replacePresetCover reports success, so the preview never
     * shows a cover that was not saved.
     */
    public void onPresetCoverChanged(Bitmap coverPicture) {
        if (PresetCoverUtils.INSTANCE.replacePresetCover(mPresetDirectory, coverPicture)) {
            mPresetCardCoverImage.setImageBitmap(coverPicture, true);
        }
    }

    /**
     * Disables input while the check runs, so a second Next tap cannot start another task.
     */
    private void setNetworkOperationInProgressState(){
        mButtonNext.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        mEnterVideoLayout.setEnabled(false);
        mEnterDescription.setEnabled(false);
        mAddAudioPreviewButton.setEnabled(false);
    }

    /**
     * Undoes setNetworkOperationInProgressState whatever the result, before the result is acted
     * on.
     */
    private void setNetworkOperationDoneState(){
        mButtonNext.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);

        mEnterVideoLayout.setEnabled(true);
        mEnterDescription.setEnabled(true);
        mAddAudioPreviewButton.setEnabled(true);
    }
}
