/*
 * Shows a just-recorded WAV file in a dialog where the user can preview it, rename it, save it
 * into the records directory, cancel it (which deletes it) or share it. setFileParams must run
 * after the constructor: it loads the file into a MediaPlayer, wires the file-dependent views and
 * at once renames the temp file to the shown title. mTempFile always points at the current
 * location of the audio, and it is reassigned after each successful rename. The video share
 * buttons first save the audio, then build an MP4 from the cover image and the audio with
 * VideoRecorder. The MP4 path is cached in mGeneratedVideoPath, and a share intent is sent to apps
 * whose package name contains a keyword. mIsVideoRecorderWorking marks a running conversion, so
 * back press and teardown cancel it instead of saving.
 */
package com.calrozo.sellebex24base.views.dialogs;

import android.annotation.SuppressLint;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.eventListeners.OnAnyEventListener;
import com.calrozo.sellebex24base.eventListeners.OnBooleanClickListener;
import com.calrozo.sellebex24base.eventListeners.OnInputProvidedListener;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.util.BaseMiscUtils;
import com.calrozo.sellebex24base.views.adapters.RecordsAdapter;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.myutillibrary.imageUtils.ImageProcessingUtils;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.videorecorder.OnProgressListener;
import com.calrozo.videorecorder.VideoRecorder;
import com.yelp.android.webimageview.OnImageSetListener;
import com.yelp.android.webimageview.WebImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for save and share screen audio record
 */
public class SaveShareRecordDialog extends AbstractCustomDialog {

    /**
     * Its text is the title used as the WAV name on save and as the base name of any generated
     * MP4.
     */
    TextView mFileName;
    Button mButtonSave, mButtonCancel;
    String mRecordsDirectory, mVideoDirectory, mPresetName;
    MediaPlayer mMediaPlayer;
    Handler mHandler;
    FrameLayout mPlayButton;
    ImageView mPlayImage;
    /**
     * Used both for the blurred background and as the video frame; replaced when a remote cover
     * image finishes loading.
     */
    Bitmap mCoverImageBitmap;
    View mProgress;
    /**
     * Starts as the temporary recording and is reassigned to the renamed path after each
     * successful rename, so later shares and saves use the new location.
     */
    File mTempFile;

    View mShareYoutubeButton, mShareFacebookButton, mShareInstagramButton;

    private VideoRecorder mVideoRecorder;
    /**
     * Set just before a conversion starts and cleared by its first progress callback or by
     * cancelEncoding; onBackPressed and cancelEncoding branch on it.
     */
    private boolean mIsVideoRecorderWorking = false;
    /**
     * Assigned before conversion starts, so it is already non-null while converting; cleared on
     * conversion failure, on cancel and in setFileParams, so the next share builds a new video.
     */
    private String mGeneratedVideoPath = null;
    /**
     * Set only when the user confirms a new title in the rename dialog; dismiss fires
     * mOnDismissListener only when this is true.
     */
    private boolean mFileWasRenamed = false;
    private boolean mIsCalledFromRecordsMenu = false;

    private OnAnyEventListener mOnDismissListener;

    private String mShareDescription, mShareTag;

    /**
     * Dialog constructor
     * @param activity reference to a main activity instance
     * */
    public SaveShareRecordDialog(MainActivity activity) {
        // Only file-independent views are wired here; the cover, play button and progress bar are
        // set up in setFileParams.
        super(activity);
        inflate(activity, R.layout.dialog_save_record, this);

        mButtonSave = (Button) findViewById(R.id.dialog_save_record_button_done);
        mButtonSave.setOnClickListener(onSaveButtonClick);

        mButtonCancel = (Button) findViewById(R.id.dialog_save_record_button_cancel);
        mButtonCancel.setOnClickListener(mOnClickCancelListener);

        mFileName = (TextView)findViewById(R.id.dialog_save_record_track_title);

        mShareYoutubeButton = findViewById(R.id.dialog_save_record_share_youtube);
        mShareYoutubeButton.setOnClickListener(mShareOnYoutubeListener);

        mShareFacebookButton = findViewById(R.id.dialog_save_record_share_facebook);
        mShareFacebookButton.setOnClickListener(mShareOnFacebookListener);

        mShareInstagramButton = findViewById(R.id.dialog_save_record_share_instagram);
        mShareInstagramButton.setOnClickListener(mShareOnInstagramListener);

        // Kept local because nothing besides its click listener needs it.
        View mShareAudioButton = findViewById(R.id.dialog_save_record_share_audio);
        mShareAudioButton.setOnClickListener(mShareOnAudioListener);

        findViewById(R.id.dialog_container_save_record).setVisibility(VISIBLE);
    }

    /**
     * The listener runs at most once, because dismiss clears it after calling it.
     */
    public void setOnDismissListener(OnAnyEventListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    /**
     * Resets all per-file state, so one dialog instance can be reused for another recording; the
     * order matters because initMediaPlayer needs mTempFile, mPlayImage and mProgress to be
     * assigned first.
     */
    public void setFileParams(File initialFile,
                              String recordsDirectory,
                              String videoDirectory,
                              String fileName,
                              String presetName,
                              Bitmap coverImage,
                              String facebookDescription,
                              String tag,
                              String fileUrl,
                              boolean isCalledFromRecordsMenu) {
        mShareDescription = facebookDescription;
        mShareTag = tag;

        mFileWasRenamed = false;
        mIsCalledFromRecordsMenu = isCalledFromRecordsMenu;

        // From the records menu the file is already saved, so only a done button is shown and the
        // cancel button, which would delete the file, is hidden.
        if (isCalledFromRecordsMenu) {
            mButtonSave.setText(mActivity.getString(R.string.done));
            mButtonCancel.setVisibility(GONE);
        } else {
            mButtonSave.setText(mActivity.getString(R.string.save));
            mButtonCancel.setVisibility(VISIBLE);
        }

        mTempFile = initialFile;
        mRecordsDirectory = recordsDirectory;
        mFileName.setText(fileName);
        mPresetName = presetName;
        mVideoDirectory = videoDirectory;

        mIsVideoRecorderWorking = false;
        mGeneratedVideoPath = null;

        mCoverImageBitmap = coverImage;

        final WebImageView coverView = (WebImageView) findViewById(R.id.dialog_save_record_cover_image);
        coverView.setImageBitmap(coverImage);
        setupBlurImage(findViewById(R.id.dialog_save_record_blur_image), coverImage);

        // The local bitmap is shown first and swapped once the remote image arrives; the callback
        // is posted to the UI thread, and the activity is checked again because it may finish
        // between the post and the run.
        if (fileUrl != null) {
            coverView.setImageUrl(fileUrl, new OnImageSetListener() {
                @Override
                public void onImageSet(final Bitmap bitmap) {
                    if (mActivity != null && !mActivity.isFinishing()) {
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (mActivity != null && !mActivity.isFinishing()) {
                                    mCoverImageBitmap = bitmap;
                                    coverView.setImageBitmap(mCoverImageBitmap);
                                    setupBlurImage(findViewById(R.id.dialog_save_record_blur_image), mCoverImageBitmap);
                                }
                            }
                        });
                    }
                }
            });
        }

        mPlayButton = (FrameLayout)findViewById(R.id.dialog_save_record_play_button_touch_area);
        mPlayImage = (ImageView)findViewById(R.id.dialog_save_record_play_button);
        mPlayButton.setOnClickListener(mOnPlayButtonClickListener);

        mProgress = findViewById(R.id.dialog_save_record_progress_indicator);

        // Opens the rename dialog: input is checked by mOnInputProvidedListener, and a confirmed
        // name only changes mFileName. The file on disk is renamed later by save, share or back
        // press.
        findViewById(R.id.dialog_save_record_edit_title_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showChangeFileNameDialog(
                        mOnSaveFileNameClickListener,
                        mOnDontSaveFileNameClickListener,
                        mOnInputProvidedListener,
                        mFileName.getText().toString(),
                        mActivity.getString(R.string.dialog_save_record_change_name_title));
            }
        });

        //Creating new instace of handler every time, because updating progress in audio player is used.
        mHandler = new Handler();
        //Create MediaPlayer instance and initializing parameters.
        mMediaPlayer = new MediaPlayer();

        // If preparing fails the player is left null; play clicks and video sharing then return
        // without doing anything.
        try {
            initMediaPlayer();
        } catch (IOException e) {
            mMediaPlayer = null;
            e.printStackTrace();
        }

        //renaming for the first time for making temp file permanent.
        saveOrRenameAudioFile(mActivity, false);

        if (!mIsCalledFromRecordsMenu) {
            GoogleAnalyticsUtil.trackRecordDialogShownWithPreset(mFileName.getContext(), mPresetName);
        }
        GoogleAnalyticsUtil.trackOpenPage(mFileName.getContext(), "Record");
    }

    /**
     * Expects a newly created MediaPlayer; prepare blocks until the file is loaded, then the
     * progress bar is reset to zero width and the icon to play.
     */
    private void initMediaPlayer() throws IOException {
        mMediaPlayer.setDataSource(mTempFile.getAbsolutePath());
        mMediaPlayer.prepare();
        mMediaPlayer.setOnCompletionListener(mOnCompletionListener);

        setProgressIndicatorWidth(0);
        mPlayImage.setImageResource(R.drawable.video_play_white_button);
    }

    /**
     * Scales the dialog's current width by the played fraction, e.g. an 800 px wide dialog at 0.25
     * gives a 200 px bar; before layout getWidth is 0, so the bar stays empty.
     */
    private void setProgressIndicatorWidth(float completionPart) {
        int width = (int)(completionPart * (float)getWidth());
        mProgress.getLayoutParams().width = width;
        mProgress.invalidate();
        mProgress.requestLayout();
    }

    /**
     * Blurs the bitmap with the same helper used for the video frame, here without the output size
     * and label, and sets it as the view's background.
     */
    private void setupBlurImage(View blurImage, Bitmap bitmap) {
        Bitmap blurredImage = ImageProcessingUtils.createBlurredBitmapForVideoShare(bitmap, false, 0 , 0, null);
        blurImage.setBackgroundDrawable(new BitmapDrawable(blurredImage));
    }

    @Override
    public boolean onReceiveMessage(boolean crossfaderDirection) {
        return false;
    }

    /**
     * Stops the progress loop, releases the player and cancels any running conversion, which also
     * hides the wait panel, before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        mFileName = null;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        cancelEncoding();

        super.onDestroy();
    }

    @Override
    public void dismiss() {
        // The listener is nulled after firing, so repeated dismiss calls notify it only once.
        if (mOnDismissListener != null && mFileWasRenamed) {
            mOnDismissListener.onEvent();
            mOnDismissListener = null;
        }
        super.dismiss();
    }

    /**
     * Renames mTempFile to recordsDirectory/title.wav, e.g. title "Beat" in "/x/Records" gives
     * "/x/Records/Beat.wav". An invalid title shows an error and keeps the dialog open. A missing
     * temp file does nothing, and the title "CustomRecord" is refused with the same error.
     */
    private void saveOrRenameAudioFile(Context context, boolean shouldDismissDialog) {
        String trackTitle = mFileName.getText().toString();

        //check if we are doing first temp file rename. If file was already renamed, simple dismiss dialog
        if (mTempFile.getName().equals(trackTitle + ".wav") && mIsCalledFromRecordsMenu) {
            if (shouldDismissDialog) {
                dismiss();
            }
            return;
        }
        //check if we can write to desired path
        if (!MiscUtils.checkFileCanBeCreated(trackTitle, getContext())) {
            ToastFactory.makeText(mActivity, mActivity.getString(R.string.save_file_error), Toast.LENGTH_LONG).show();
            return;
        }

        File newName = new File(mRecordsDirectory + "/" + trackTitle + ".wav");
        if (mTempFile.exists()) {
            if (!trackTitle.equals("CustomRecord") && mTempFile.renameTo(newName)) {
                // Duration is read only for the stats event; if the metadata is missing or not
                // numeric, parseInt throws and the length stays 0.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(newName.getAbsolutePath());
                int trackLengthInMilliSeconds = 0;
                try {
                    trackLengthInMilliSeconds = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                } catch (NumberFormatException ex) {
                    MiscUtils.log("Exception: " + ex.getMessage(), true);
                }

                // This extra toast naming the records directory appears only when the build
                // version equals 1.
                if (VersionConfig.BUILD_VERSION == 1) {
                    ToastFactory.makeText(mActivity, mActivity.getString(R.string.save_record_idol_version_message, mRecordsDirectory), Toast.LENGTH_LONG).show();
                }

                // Stats are recorded only on an explicit save or back press; the silent renames
                // from setFileParams and the share buttons skip them.
                if (shouldDismissDialog) {
                    registerStats(newName, context, trackLengthInMilliSeconds);
                    dismiss();
                }
                // Pointing mTempFile at the new path makes later share, cancel and getTempFilePath
                // use the renamed file.
                mTempFile = new File(newName.getAbsolutePath());
            } else {
                ToastFactory.makeText(mActivity, mActivity.getString(R.string.save_file_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Adds the file to the media store, increments the recorded-clip counter and sends either a
     * saved event or a renamed event, depending on where the dialog was opened from.
     */
    private void registerStats(File newName, Context context, int trackLengthInMilliSeconds) {
        //Updating media scanner
        registerFileInMediaScanner(newName, context);

        mActivity.getFeedbackWorker().addRecordedClip();

        if (!mIsCalledFromRecordsMenu) {
            MiscUtils.log("Tracked save for file: " + newName.getName(), true);
            GoogleAnalyticsUtil.trackRecordSavedWithName(mActivity,
                    MiscUtils.getFileNameWithoutExtension(newName.getAbsolutePath()), trackLengthInMilliSeconds);
        } else {
            MiscUtils.log("Tracked rename for file: " + newName.getName(), true);
            GoogleAnalyticsUtil.trackRecordRenamedWithName(mActivity,
                    MiscUtils.getFileNameWithoutExtension(newName.getAbsolutePath()));
        }
    }

    /**
     * scanFile reports completion off the UI thread, so the callback switches to the UI thread,
     * where a looper exists for the AsyncQueryHandler. It then sets the artist column on the audio
     * row whose DATA column matches the file path.
     */
    private void registerFileInMediaScanner(final File newName, final Context context) {
        MediaScannerConnection.scanFile(
                context,
                new String[] { newName.toString() },
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, final Uri uri) {
                        MiscUtils.log("MediaScannerConnection Scanned " + path + ":", false);
                        MiscUtils.log("MediaScannerConnection -> uri = " + uri, false);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mActivity == null) {
                                    return;
                                }

                                @SuppressLint("HandlerLeak")
                                AsyncQueryHandler asyncQueryHandler = new AsyncQueryHandler(mActivity.getContentResolver()) {
                                    @Override
                                    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                                        super.onQueryComplete(token, cookie, cursor);
                                        Log.e("DP24", "onQueryComplete. Token: " + token);
                                    }
                                };

                                ContentValues values = new ContentValues();
                                // The artist text depends on whether the build version equals 1.
                                String artistString = VersionConfig.BUILD_VERSION == 1 ? "Mix" : "Drum Pads 24";
                                values.put(MediaStore.Audio.Media.ARTIST, artistString);

                                // Token 1 and a null cookie only reach onQueryComplete, which just
                                // logs the token.
                                asyncQueryHandler.startUpdate(
                                        1,
                                        null,
                                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                        values,
                                        MediaStore.Audio.Media.DATA + "=?",
                                        new String[]{newName.toString()});
                            }
                        });
                    }
                });
    }

    /**
     * Deletes whatever file mTempFile currently points to, which after the first rename in
     * setFileParams is already the renamed file.
     */
    private OnClickListener mOnClickCancelListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mTempFile.exists()) {
                mTempFile.delete();
            }
            GoogleAnalyticsUtil.trackRecordCancelledWithPreset(mFileName.getContext(), mPresetName);
            dismiss();
        }
    };

    //Calling a method for saving record. Wrapping the View.OnClickListener
    OnClickListener onSaveButtonClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            saveOrRenameAudioFile(v.getContext(), true);
        }
    };

    //Audio player - on complete event listener. If the current track is complete we'll release
    //media player instance, and create a new one of them.
    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            //here we create a brand new MediaPlayer instance and set our OnCompletion listener on it
            mMediaPlayer.release();
            mMediaPlayer = new MediaPlayer();
            try {
                initMediaPlayer();
            } catch (IOException e) {
                mMediaPlayer = null;
                e.printStackTrace();
            }
        }
    };

    /**
     * Toggles playback: start schedules the progress loop after 50 ms; pause removes every pending
     * callback, which ends the loop.
     */
    private OnClickListener mOnPlayButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mMediaPlayer == null) {
                return;
            }
            //Here we check whether the record is playing, if not we play, if yes we pause it.
            if (!mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
                mHandler.postDelayed(mUpdateRunnable, 50);
                mPlayImage.setImageResource(R.drawable.btn_preview_pause);
            } else {
                mMediaPlayer.pause();
                mHandler.removeCallbacksAndMessages(null);
                mPlayImage.setImageResource(R.drawable.video_play_white_button);
            }
        }
    };

    /**
     * Reschedules itself every 50 ms until its callbacks are removed; e.g. position 3000 ms of
     * 12000 ms gives 0.25 of the dialog width.
     */
    private Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // Updating progress bar
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                float completionPart = (float)mMediaPlayer.getCurrentPosition() / (float)mMediaPlayer.getDuration();
                setProgressIndicatorWidth(completionPart);
            }
            // Running this thread after 50 milliseconds
            mHandler.postDelayed(this, 50);
        }
    };


    /**
     * Rejects a name for which MiscUtils reports that no file can be created, showing the save
     * error; otherwise returns true.
     */
    private OnInputProvidedListener mOnInputProvidedListener = new OnInputProvidedListener() {
        @Override
        public boolean onInputIsReadyToValidate(String input) {
            if (!MiscUtils.checkFileCanBeCreated(input, getContext())) {
                ToastFactory.makeText(getContext(), getContext().getString(R.string.save_file_error), Toast.LENGTH_LONG).show();
                return false;
            }
            return true;

        }
    };

    private OnBooleanClickListener mOnSaveFileNameClickListener = new OnBooleanClickListener() {

        @Override
        public boolean onClick(Object... params) {
            // params[0] holds the confirmed name; only the shown title and the rename flag change
            // here.
            String resultString = params[0].toString();
            mFileName.setText(resultString);
            mFileWasRenamed = true;
            return true;
        }
    };

    /**
     * Declining keeps the current title unchanged.
     */
    private OnBooleanClickListener mOnDontSaveFileNameClickListener = new OnBooleanClickListener() {

        @Override
        public boolean onClick(Object... params) {
            return true;
        }
    };

    /**
     * Each video share first saves under the current title, so the audio is renamed before it is
     * encoded; nothing happens if the file no longer exists.
     */
    private OnClickListener mShareOnYoutubeListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mTempFile.exists()) {
                //Save the record first
                saveOrRenameAudioFile(mActivity, false);
                handleShareButtonClick("youtube", "Youtube");
            }
        }
    };

    private OnClickListener mShareOnFacebookListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mTempFile.exists()) {
                //Save the record first
                saveOrRenameAudioFile(mActivity, false);
                handleShareButtonClick("facebook", "Facebook");
            }
        }
    };

    private OnClickListener mShareOnInstagramListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mTempFile.exists()) {
                //Save the record first
                saveOrRenameAudioFile(mActivity, false);
                handleShareButtonClick("instagram", "Instagram");
            }
        }
    };

    private OnClickListener mShareOnAudioListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mTempFile.exists()) {
                //Save the record first
                saveOrRenameAudioFile(mActivity, false);
                // Audio is shared directly without any video; mTempFile already holds the path
                // after the save above.
                RecordsAdapter.shareAudioRecord(mTempFile.getAbsolutePath(), mActivity);
            }
        }
    };

    /**
     * Checks run in order: player present, at least 3000 ms long, cached video to reuse, recorder
     * available. Only then is a new MP4 generated asynchronously, and sharing continues in the
     * progress callback.
     */
    private void handleShareButtonClick(String appName, String readableAppName) {
        if (mMediaPlayer == null) {
            return;
        }
        //Checking record duration
        if (mMediaPlayer.getDuration() < 3000) {
            ToastFactory.makeText(mActivity, mActivity.getString(R.string.video_recorder_too_short), Toast.LENGTH_LONG).show();
            return;
        }

        //Reuse the video that was already generated
        if (mGeneratedVideoPath != null) {
            launchShareIntent(appName, readableAppName, mGeneratedVideoPath);
            return;
        }

        if (!VideoRecorder.isVideoRecorderAvailable()) {
            ToastFactory.makeText(mActivity, mActivity.getString(R.string.video_recorder_unsupported), Toast.LENGTH_LONG).show();
            return;
        }

        //If a video with this name already exists, look for a free name like this: [file name] [number].mp4
        File destinationFile = new File(mVideoDirectory + "/" + mFileName.getText() + ".mp4");
        int fileNumber = 1;
        while (destinationFile.exists()) {
            destinationFile = new File(mVideoDirectory + "/" + mFileName.getText() + " " + fileNumber + ".mp4");
            fileNumber++;
        }
        mGeneratedVideoPath = destinationFile.getAbsolutePath();

        // The wait panel stays up until the first progress callback or cancelEncoding hides it.
        mActivity.showWaitPanel(mActivity.getString(R.string.video_recorder_preparing_video));

        mIsVideoRecorderWorking = true;

        //Create mp4 video
        Resources res = mActivity.getResources();
        final Bitmap labelBitmap = BitmapFactory.decodeResource(res, R.drawable.video_share_label);

        final String videoFileName = destinationFile.getName();
        // The frame is the cover blurred at 1920x1080 with the label bitmap; no separate start
        // call is made on the recorder here.
        mVideoRecorder = new VideoRecorder(
                mActivity,
                ImageProcessingUtils.createBlurredBitmapForVideoShare(mCoverImageBitmap, true, 1920, 1080, labelBitmap),
                mTempFile.getAbsolutePath(),
                new OnProgressListener() {
                    // Only the first callback is handled, because it clears the flag; later
                    // progress calls are ignored, and the UI work is posted to the UI thread.
                    public void onProgressUpdated(final float progress, final boolean success) {
                        //Must be executed on ui thread
                        if (mIsVideoRecorderWorking) {
                            mIsVideoRecorderWorking = false;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mActivity == null || mActivity.isFinishing()) {
                                        return;
                                    }
                                    mActivity.hideWaitPanel(true);
                                    if (!success) {
                                        // Clearing the path lets the next share click retry the
                                        // conversion.
                                        mGeneratedVideoPath = null;
                                        ToastFactory.makeText(mActivity, mActivity.getString(R.string.video_recorder_error_converting, mVideoRecorder.getErrorMessages()), Toast.LENGTH_LONG).show();
                                        MiscUtils.log("Error converting video " + mVideoRecorder.getErrorMessages(), true);
                                        GoogleAnalyticsUtil.trackFailedToGenerateVideoForRecord(mActivity, mVideoRecorder.getErrorMessages());
                                    } else {
                                        //Here we can finally add that video
                                        registerFileInMediaScanner(new File(mGeneratedVideoPath), mActivity);
                                        launchShareIntent(appName, readableAppName, mGeneratedVideoPath);
                                        GoogleAnalyticsUtil.trackVideoGeneratedSuccessfullyForRecord(mActivity, videoFileName);
                                    }
                                }
                            });
                        }
                    }
                },
                mGeneratedVideoPath);

        GoogleAnalyticsUtil.trackStartToGenerateVideoForRecord(mActivity, videoFileName);
    }

    //Saves the record on back press, or cancels video generation if it is running.
    @Override
    public boolean onBackPressed() {
        // When idle, back press works like the save button and consumes the event.
        if (!mIsVideoRecorderWorking) {
            saveOrRenameAudioFile(mActivity, true);
            return true;
        }
        if (!mIsVideoRecorderWorking) {
            return false;
        }
        // While converting, back press cancels the conversion instead of closing the dialog.
        GoogleAnalyticsUtil.trackCancelToGenerateVideo(mActivity, new File(mGeneratedVideoPath).getName());
        cancelEncoding();
        return true;
    }

    /**
     * Does nothing unless a conversion is running; otherwise stops it, hides the wait panel and
     * drops the path so the next share starts over.
     */
    private void cancelEncoding() {
        if (!mIsVideoRecorderWorking) {
            return;
        }
        mIsVideoRecorderWorking = false;
        mVideoRecorder.cancelConversion();
        mActivity.hideWaitPanel(false);
        mGeneratedVideoPath = null;
    }

    //launch intent to share video with the apps whose package name contains appName
    private void launchShareIntent(String appName, String readableAppName, String videoPath) {
        // Builds a generic video/mp4 send intent and one targeted intent per matching activity.
        // With no match a chooser over all apps opens with a not-installed toast; with one match
        // that app starts directly; with several, a chooser is shown with the matches as initial
        // intents.
        boolean isAppInstalled = true;

        final Intent appSearchIntent = new Intent(android.content.Intent.ACTION_SEND);
        appSearchIntent.setType("video/mp4");

        Uri uri = BaseMiscUtils.getFileProviderFileUriForSharingDefault(mActivity, new File(videoPath));
        appSearchIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

        PackageManager pm = mActivity.getPackageManager();
        List<ResolveInfo> appsList = pm.queryIntentActivities(appSearchIntent, 0);

        List<LabeledIntent> intentList = new ArrayList<>();
        List<String> addedApps = new ArrayList<>();
        Intent targetIntent = null;

        for (int j = 0; j < appsList.size(); j++) {
            ResolveInfo info = appsList.get(j);
            // Matching is a substring test on the package name, e.g. "youtube" matches any package
            // containing it.
            if (info.activityInfo.packageName.contains(appName)) {
                final Intent intent = new Intent();
                final String applicationName = info.activityInfo.packageName;

                //Double-checking
                boolean found = false;
                for (int i = 0; i < addedApps.size(); i++) {
                    // When a package that was already added shows up again, the scan stops, so
                    // later resolved activities are not considered.
                    if (applicationName.equals(addedApps.get(i)) && applicationName.length() > 0) {
                        found = true;
                    }
                }
                if (found) {
                    break;
                }

                intent.setComponent(new ComponentName(applicationName, info.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("video/mp4");

                //Setting description and tag
                intent.putExtra(Intent.EXTRA_SUBJECT, mShareDescription);
                intent.putExtra(Intent.EXTRA_TEXT, mShareTag);
                intent.putExtra(android.content.Intent.EXTRA_STREAM, BaseMiscUtils.getFileProviderFileUriForSharingDefault(mActivity, new File(videoPath)));

                // Keeps the last targeted intent; it is used only when exactly one app matched.
                targetIntent = intent;

                //Adding it to the list of 'proper' applications
                intentList.add(new LabeledIntent(intent, applicationName, info.loadLabel(pm), info.icon));
                addedApps.add(applicationName);
            }
        }

        String trackApp;
        if (intentList.size() == 0) {
            ToastFactory.makeText(mActivity, readableAppName + " " + mActivity.getString(R.string.app_not_installed), Toast.LENGTH_LONG).show();
            // The analytics event records "unknown" when no matching app was found.
            trackApp = "unknown";
            isAppInstalled = false;
            mActivity.startActivity(Intent.createChooser(appSearchIntent, "Share Your Video"));
        } else if (intentList.size() == 1) {
            trackApp = readableAppName;
            mActivity.startActivity(targetIntent);
        } else {
            trackApp = readableAppName;
            LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);

            //Creating a chooser
            Intent chooser = Intent.createChooser(appSearchIntent, "Share Your Video");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
            mActivity.startActivity(chooser);
        }

        // A generic notice follows the fallback chooser; otherwise the notice names the target
        // app.
        if (!isAppInstalled) {
            ToastFactory.makeText(mActivity, mActivity.getString(R.string.dialog_save_record_share_notice_generic), Toast.LENGTH_LONG).show();
        } else {
            ToastFactory.makeText(mActivity, mActivity.getString(R.string.dialog_save_record_share_notice_parameter, readableAppName), Toast.LENGTH_LONG).show();
        }

        GoogleAnalyticsUtil.trackShareRecordVideo(mActivity, new File(videoPath).getName(), trackApp);
    }

    /**
     * @return Absolute path of temporary recorded audio file
     */
    public String getTempFilePath() {
        // After a successful rename this is the saved file's path, not the original temporary one.
        return mTempFile.getAbsolutePath();
    }
}
