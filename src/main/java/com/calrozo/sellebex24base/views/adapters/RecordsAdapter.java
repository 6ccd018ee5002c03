/*
 * Shows recorded audio files in a RecyclerView, with a feedback widget as the second row, and lets
 * each row expand to play, delete or open a save-and-share dialog for its file. onBindViewHolder
 * maps adapter positions to record indexes. That record index is what the row tags, the mListItems
 * registry of attached rows, the duration cache and the expanded and playing markers all use. One
 * MediaPlayer plays at a time, and a background UpdateProgressBarThread polls its position and
 * posts progress-bar widths to the UI thread. adapterMutex covers row registration and binding,
 * mutex covers the player and its stop state, and onDestroy must be called when the hosting
 * activity goes away.
 */
package com.calrozo.sellebex24base.views.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.eventListeners.OnAnyEventListener;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.util.BaseMiscUtils;
import com.calrozo.sellebex24base.views.animations.AnimationHelper;
import com.calrozo.sellebex24base.views.widgets.FeedbackView;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.TextUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class RecordsAdapter extends RecyclerView.Adapter<RecordsAdapter.ViewHolder> {

    /**
     * View types returned by getItemViewType; only adapter position 1 gets the feedback type.
     */
    private static final int VIEW_TYPE_RECORD = 0;
    private static final int VIEW_TYPE_FEEDBACK = 1;
    /**
     * Stored by reference, so deleting a record also removes it from the caller's list; index i
     * here is record index i, not adapter position i.
     */
    private ArrayList<File> mDataSet;
    private MainActivity mActivity;
    private MediaPlayer mCurrentMediaPlayer = null;
    private ImageButton mCurrentImageButton = null;
    private View mCurrentProgressBar = null;
    private UpdateProgressBarThread mCurrentUpdateProgressBarThread = null;
    /**
     * Number of records; getItemCount adds the feedback row only when there are at least two.
     */
    private int mRecordsCount;
    /**
     * Record index of the expanded row, or -1 when no row is expanded.
     */
    private int mLastExpandedItem = -1;
    /**
     * Held around releasing the player, onDestroy's teardown and the progress thread's reads of
     * the player, so a release cannot happen in the middle of a tick.
     */
    private final Object mutex = new Object();
    /**
     * Held by binding, detaching and recycling, and by the progress thread for each whole tick
     * (with mutex taken inside), so the row registry never changes during a tick.
     */
    private final Object adapterMutex = new Object();
    private int mNoColor;
    private int mGreyColor;
    private int mItemHeight;
    private int mCollapsedItemHeight;
    /**
     * Record index whose file is loaded in mCurrentMediaPlayer, whether playing or paused, or -1.
     */
    private int mCurrentlyPlayingItem = -1;
    /**
     * Set by resetView so that the next width posted by the progress thread is dropped rather than
     * drawn into a row that was just reset.
     */
    private boolean mIsResetViewRequested = false;
    /**
     * Attached row containers by record index; a slot is null while its row is detached or
     * recycled. Sized once to the initial record count and never grown.
     */
    private LinearLayout[] mListItems;
    /**
     * Durations in milliseconds by record index; a null entry or a missing tail means that file's
     * metadata has not been read yet.
     */
    private ArrayList<Integer> mDurations;

    /**
     * Colours and the expanded and collapsed heights are resolved once here and reused by every
     * expand, collapse, restore and reset.
     */
    public RecordsAdapter(ArrayList<File> dataset, MainActivity activity, int count, OnAnyEventListener onDialogDismissListener) {
        mOnDialogDismissListener = onDialogDismissListener;
        mDataSet = dataset;
        mActivity = activity;
        mRecordsCount = count;
        mListItems = new LinearLayout[count];
        mDurations = new ArrayList<>();
        mNoColor = mActivity.getResources().getColor(R.color.ldp_no_color);
        mGreyColor = mActivity.getResources().getColor(R.color.ldp_background_grey);
        mItemHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.ldp_records_item_height);
        mCollapsedItemHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.ldp_records_collapsed_item_height);
    }

    /**
     * Drops the activity reference, so every callback that checks mActivity returns early
     * afterwards. The player is stopped and the thread flagged under mutex, so a tick in progress
     * sees either the old state or the finished flag; the thread then ends at its next loop check.
     */
    public void onDestroy() {
        synchronized (mutex) {
            mActivity = null;
            if(mCurrentMediaPlayer != null) {
                mCurrentMediaPlayer.stop();
                mCurrentMediaPlayer = null;
            }
            mCurrentImageButton = null;
            mCurrentProgressBar = null;
            if(mCurrentUpdateProgressBarThread != null) {
                mCurrentUpdateProgressBarThread.finish();
                mCurrentUpdateProgressBarThread = null;
            }
        }
        // With the registry cleared, the item click handler finds no row and ignores clicks.
        if(mListItems != null) {
            for(int i=0;i<mListItems.length;i++) {
                mListItems[i] = null;
            }
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        // if it's a feedback item - create the feedback view
        if (viewType == VIEW_TYPE_FEEDBACK) {
            // The feedback row is always created but gets zero size when init fails or the build
            // version constant is 1, so position 1 still exists without taking space.
            FeedbackView feedbackView = new FeedbackView(mActivity);
            if(feedbackView.init(mActivity.getFeedbackWorker(), true) && VersionConfig.BUILD_VERSION != 1) {
                feedbackView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                feedbackView.setLayoutParams(new RecyclerView.LayoutParams(0,0));
            }
            ViewHolder vh = new ViewHolder(feedbackView);
            return vh;
        }
        // if it's a normal item - inflate the normal layout
        else {
            // Record rows need a LinearLayout root because ViewHolder keeps it as the row
            // container.
            LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.records_list_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if(mActivity == null) {
            return;
        }

        synchronized (adapterMutex) {
            // Maps adapter position to record index: position 0 is record 0, position 1 is the
            // feedback row (marked -1 and left unbound), and position p above 1 is record p-1,
            // e.g. position 3 shows record 2.
            holder.mBoundPosition = position;
            // normal item - load records
            if (holder.mBoundPosition > 1) {
                holder.mBoundPosition--;
            } else if (holder.mBoundPosition == 1) {
                holder.mBoundPosition = -1;
                return;
            }
            // Filling the row resets its tags to collapsed and not playing; restoreViewHolder then
            // registers it and reapplies expansion or playing state.
            loadRecordsListItem(holder);
            restoreViewHolder(holder);
        }

    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        if(mActivity == null) {
            return;
        }
        // Feedback rows have no record index and no container, so they are never registered.
        if(holder.mBoundPosition == -1) {
            return;
        }


        // Detaching cleared the slot and the row's look, so a reattached row must be registered
        // and restored again.
        restoreViewHolder(holder);
    }

    /**
     * Registers the container and, when this record is the expanded or playing one, reapplies that
     * look. For the playing record it repoints the shared progress bar and play button at this
     * container so that the progress thread draws into the visible row. The pause icon is shown
     * unless the current progress thread has its completion flag set.
     */
    private void restoreViewHolder(ViewHolder holder) {
        mListItems[holder.mBoundPosition] = holder.mContainer;
        if (mLastExpandedItem == holder.mBoundPosition) {
            restoreView(holder.mContainer);
        }

        if(mCurrentlyPlayingItem == holder.mBoundPosition) {
            mCurrentProgressBar = holder.mContainer.findViewById(R.id.records_list_item_progress_bar);
            mCurrentImageButton = (ImageButton) holder.mContainer.findViewById(R.id.records_list_item_play_button);
            if(!mCurrentUpdateProgressBarThread.isPlayBackCompleted()) {
                mCurrentImageButton.setImageResource(R.drawable.button_records_list_item_pause);
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        if(mActivity == null) {
            return;
        }
        if(holder.mBoundPosition == -1) {
            return;
        }
        // A slot already cleared by onViewRecycled has nothing to reset.
        if(mListItems[holder.mBoundPosition] == null) {
            return;
        }

        synchronized (adapterMutex) {
            // Collapses the row and clears its progress bar and play icon before unregistering it,
            // so a view reused for another record starts clean.
            resetView(mListItems[holder.mBoundPosition]);
            mListItems[holder.mBoundPosition] = null;
        }
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        if(mActivity == null) {
            return;
        }
        if(holder.mBoundPosition == -1) {
            return;
        }

        synchronized (adapterMutex) {
            // Only unregisters the row; its look is reset by detaching and its tags by the next
            // bind.
            mListItems[holder.mBoundPosition] = null;
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // +1 - is for the feedback item
        if(mRecordsCount <= 1) {
            // With zero or one record there is no feedback row; from two records on it sits at
            // position 1, e.g. 3 records give 4 rows.
            return mRecordsCount;
        } else {
            return mRecordsCount + 1;
        }
    }

    private void loadRecordsListItem(RecordsAdapter.ViewHolder holder) {
        // holder.mBoundPosition is already the record index here, not the adapter position.
        File f = mDataSet.get(holder.mBoundPosition);

        LinearLayout container = holder.mContainer;

        // extract filename
        TextView filenameTextView = (TextView) container.findViewById(R.id.records_filename);
        filenameTextView.setText(f.getName());
        filenameTextView.setOnClickListener(onClickItemHandler);

        String finalFilePath = f.getAbsolutePath();
        int duration;
        // Durations are cached per record so metadata is read only on first bind. A new value is
        // stored at the record's index and later read back by record index.
        if(mDurations.size() <= holder.mBoundPosition || mDurations.get(holder.mBoundPosition) == null) {
            // extract duration
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            String durationMetadata = null;
            // Any RuntimeException, including a parse failure when the duration key is missing or
            // not numeric, leaves the duration at 0, so the row shows 0:00.
            try {
                metaRetriever.setDataSource(finalFilePath);
                durationMetadata = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                duration = Integer.parseInt(durationMetadata);
            } catch (RuntimeException e) {
                duration = 0;
                MiscUtils.log("Exception: " + e.getMessage(), true);
            }
            // Pads with nulls so set() can write at this index when rows bind out of order, e.g.
            // binding record 3 first turns an empty list into [null, null, null, d].
            while(mDurations.size() <= holder.mBoundPosition) {
                mDurations.add(null);
            }
            mDurations.set(holder.mBoundPosition, duration);
        } else {
            duration = mDurations.get(holder.mBoundPosition);
        }

        // Splits milliseconds into minutes and remaining seconds and zero-pads the seconds, e.g.
        // 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as 2:05; minutes are not
        // capped at 59.
        long mins = TimeUnit.MILLISECONDS.toMinutes(duration);
        long secs = TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));
        String strDuration = "" + mins;
        if (secs < 10) {
            strDuration = strDuration + ":0" + secs;
        } else {
            strDuration = strDuration + ":" + secs;
        }

        TextView durationTextView = (TextView) container.findViewById(R.id.records_wav_duration);
        durationTextView.setText(strDuration);

        setupRecordsListItem(filenameTextView, container, f, finalFilePath, holder.mBoundPosition);
    }

    /**
     * Passed on to the save-record dialog that the share button opens.
     */
    private OnAnyEventListener mOnDialogDismissListener;

    /**
     * Keeps the record index and the initial states in view tags, which the shared click handlers
     * read instead of per-row fields. Both the filename and the play button start at false
     * (collapsed, not playing) on every bind.
     */
    private void setupRecordsListItem(
            TextView filenameTextView,
            LinearLayout container,
            final File filePassed,
            final String finalFilePath,
            final int recordIndex) {
        // set up container tag
        filenameTextView.setTag(R.id.tag_records_container_index, recordIndex);
        filenameTextView.setTag(R.id.tag_records_state, false);

        // setup play button
        ImageButton imageButton = (ImageButton) container.findViewById(R.id.records_list_item_play_button);
        // true - playing, false - stopped
        imageButton.setTag(R.id.tag_records_filename, finalFilePath);
        imageButton.setTag(R.id.tag_records_state, false);
        imageButton.setTag(R.id.tag_records_container_index, recordIndex);
        imageButton.setOnClickListener(onClickPlayPauseHandler);

        Button deleteButton = (Button) container.findViewById(R.id.records_list_delete_button);
        // The delete listener captures path, name and record index at bind time; deleteAudioFile
        // calls notifyDataSetChanged, which rebinds rows with fresh indexes.
        final String fileName = filePassed.getName();
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDeleteDialog(finalFilePath, fileName, recordIndex);
            }
        });

        Button shareButton = (Button) container.findViewById(R.id.records_list_share_button);
        shareButton.setOnClickListener(onShareHandler);
        shareButton.setTag(R.id.tag_records_filename, finalFilePath);
    }


    /**
     * Shows the file name in the confirmation; only the positive button deletes, and the negative
     * button just dismisses.
     */
    private void showConfirmDeleteDialog(final String filePassed, final String fileName, final int itemNumber) {
        Resources resources = mActivity.getResources();
        String deleteConfirmationText = resources.getString(R.string.dialog_text_delete);
        new AlertDialog.Builder(mActivity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_title_delete)
                .setMessage(deleteConfirmationText + " " + fileName + " ?")
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // delete files
                        deleteAudioFile(filePassed, itemNumber);
                    }

                })
                .setNegativeButton(R.string.dialog_no, null)
                .show();
    }

    /**
     * Stops playback first when the row being deleted owns the current play button, so the player
     * no longer uses the file. The list changes only if the file was actually removed from
     * storage.
     */
    private void deleteAudioFile(String filePassed, int itemNumber) {
        if(mCurrentImageButton != null && ((Integer)mCurrentImageButton.getTag(R.id.tag_records_container_index)).intValue() == itemNumber) {
            releaseCurrentMediaPlayer();
            mCurrentlyPlayingItem = -1;
        }
        File f = new File(filePassed);
        if(f.delete()) {
            // updating view
            mDataSet.remove(itemNumber);
            mRecordsCount--;
            // Passing -1 collapses whichever row is expanded, without animation, since every row
            // is about to be rebound.
            collapseCurrentlyExpandedView(-1,true);
            mLastExpandedItem = -1;
            mDurations.remove(itemNumber);
            if(mCurrentlyPlayingItem > itemNumber) {
                mCurrentlyPlayingItem--;
            }
            notifyDataSetChanged();
        }
    }

    // clicking Share Audio Record button
    public static void shareAudioRecord(String filePassed, Activity activity) {

        //get selected .wav file, grab its' uri and put it to the intent
        File f = new File(filePassed);
        // Cuts off a four-character extension such as .wav, e.g. take_01.wav gives take_01, which
        // goes into the message body and the analytics event.
        String fileName = f.getName();
        String fileNameWithoutExt = fileName.substring(0, fileName.length() - 4);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // Lets the receiving app read the file provider's content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.putExtra(Intent.EXTRA_TITLE,
                activity.getString(R.string.share_record_title));
        // The body string carries placeholders turned into HTML before Html.fromHtml parses it:
        // _br_ into a line break and _ls_ and _le_ into the start and end of a link.
        intent.putExtra(Intent.EXTRA_TEXT,
                Html.fromHtml(
                        activity.getString(R.string.share_record_body, fileNameWithoutExt)
                                .replaceAll("_br_", "<br>")
                                .replaceAll("_ls_", "<a href=\"www.studio.example\">")
                                .replaceAll("_le_", "</a>")
                )
        );
        Uri uri = BaseMiscUtils.getFileProviderFileUriForSharingDefault(activity, f);

        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("message/rfc822,audio/wav");
        GoogleAnalyticsUtil.trackShareRecord(activity, fileNameWithoutExt);

        // When no app handles the send intent, a toast reports it instead of the exception
        // escaping.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            MiscUtils.log("Can't share icon_top_menu_record_inactive. Exception: " + ex.getMessage(),true);
            ToastFactory.makeText(
                    activity,
                    activity.getString(R.string.no_email_clients),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    // clicking share button
    //UI call
    private View.OnClickListener onShareHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String filePath = (String) v.getTag(R.id.tag_records_filename);
            // Instead of sharing directly, reads an optional trailer from the end of the file to
            // find a preset id, then opens the save-record dialog with it.
            RandomAccessFile file = null;
            try {
                String presetId = "-1";
                file = new RandomAccessFile(filePath, "r");
                // the last 16 bytes hold three magic numbers followed by the preset id
                file.seek(file.length() - 16);
                // All three ints are read even after a mismatch, so the pointer always ends on the
                // fourth int; the trailer counts only if each of the three equals one of the two
                // accepted values. A file shorter than 16 bytes makes seek throw IOException,
                // handled below.
                boolean hasMagicNumber = true;
                for (int i = 0; i < 3; i++) {
                    int magic = file.readInt();
                    if (magic != 0xDEADBEEF && magic != 0xBEEFDEAD) {
                        hasMagicNumber = false;
                    }
                }
                if (hasMagicNumber) {
                    // The preset id is passed as a decimal string; without a trailer it stays
                    // "-1".
                    presetId = "" + file.readInt();
                    MiscUtils.log("preset id in icon_top_menu_record_inactive is: " + presetId, false);
                } else {
                    MiscUtils.log("no magic number in icon_top_menu_record_inactive", false);
                }
                mActivity.showSaveRecordDialogForOldRecord(filePath, presetId, mOnDialogDismissListener);
            } catch (IOException e) {
                e.printStackTrace();
                ToastFactory.makeText(
                        mActivity,
                        mActivity.getString(R.string.generic_file_io_error,
                                new File(filePath).getName(), TextUtils.getErrorMessageFromException(e)),
                        Toast.LENGTH_LONG)
                        .show();
                MiscUtils.log("Exception: " + e.getMessage(), true);
            } finally {
                // Closing runs on both paths; a close failure is only logged.
                if (file != null) {
                    try {
                        file.close();
                    } catch (IOException e) {
                        MiscUtils.log("Exception: " + e.getMessage(), true);
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    // clicking play button
    //UI call
    private View.OnClickListener onClickPlayPauseHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The button's state tag is true while its file is playing. A click while playing
            // pauses the player; any other click releases the current player, whichever row owns
            // it, and starts this file in a new one, so resuming a paused record starts it from
            // the beginning.
            String filePath = (String) v.getTag(R.id.tag_records_filename);
            boolean status = (boolean) v.getTag(R.id.tag_records_state);
            ImageButton button = (ImageButton) v;
            if (status) {
                mCurrentMediaPlayer.pause();
                //change play button to "play" sign
                button.setImageResource(R.drawable.button_play);

                GoogleAnalyticsUtil.trackStopToPlayRecord(mActivity, MiscUtils.getFileNameWithoutExtension(filePath));
            } else {

                // Releasing also resets the previous play button and progress bar and finishes the
                // previous progress thread.
                releaseCurrentMediaPlayer();

                //start playing record
                mCurrentMediaPlayer = MediaPlayer.create(mActivity, Uri.parse(filePath));
                GoogleAnalyticsUtil.trackStartToPlayRecord(mActivity, MiscUtils.getFileNameWithoutExtension(filePath));

                // MediaPlayer.create returns null when the file cannot be prepared; returning here
                // skips the tag toggle, so the button stays in the play state.
                if (mCurrentMediaPlayer == null) {
                    MiscUtils.log("Error loading icon_top_menu_record_inactive file: " + filePath, true);
                    return;
                }

                mCurrentMediaPlayer.start();

                //change play button to "Pause" sign
                button.setImageResource(R.drawable.button_records_list_item_pause);
                mCurrentImageButton = button;

                int index = (int) v.getTag(R.id.tag_records_container_index);

                mCurrentlyPlayingItem = index;

                // The clicked row is attached, so its container is registered; the shared progress
                // bar is taken from it and reset to zero width.
                View container = mListItems[index];

                // setting up progress bar
                mCurrentProgressBar = container.findViewById(R.id.records_list_item_progress_bar);
                mCurrentProgressBar.getLayoutParams().width = 0;
                mCurrentProgressBar.requestLayout();

                // starting progress bar update thread
                mCurrentUpdateProgressBarThread = new UpdateProgressBarThread();
                // Each start gets a new thread, since releaseCurrentMediaPlayer finished the
                // previous one.
                mCurrentUpdateProgressBarThread.start();

                // setting up onCompletionListener() for track
                mCurrentMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Completion only sets the flag; the progress thread resets the bar and
                        // button on its next tick.
                        if(mCurrentUpdateProgressBarThread != null) {
                            mCurrentUpdateProgressBarThread.setPlayBackCompleted();
                        }
                    }
                });
            }
            // Reached only after a successful pause or start.
            v.setTag(R.id.tag_records_state, !status);
        }
    };

    /**
     * Polls the current player in the background and posts progress-bar updates to the UI thread.
     * It runs until finish() is called, which only releaseCurrentMediaPlayer and onDestroy do, so
     * it keeps ticking while paused or after completion.
     */
    class UpdateProgressBarThread extends Thread {

        /**
         * Written from the UI thread and the completion callback and read by this thread, hence
         * volatile.
         */
        volatile boolean isFinishing = false;
        volatile boolean isPlayBackCompleted = false;

        public void finish() {
            isFinishing = true;
        }
        public void setPlayBackCompleted(){ isPlayBackCompleted = true; }
        public boolean isPlayBackCompleted() { return isPlayBackCompleted; }

        @Override
        public void run() {
            // Lowest priority so polling yields to the UI thread.
            setPriority(MIN_PRIORITY);

            while (!isFinishing) {
                // The whole tick holds adapterMutex, so rows cannot be bound, registered or
                // unregistered during an update.
                synchronized (adapterMutex) {
                    updateUi();
                }
                // 20 fps
                try {
                    // A 50 ms sleep gives about 20 ticks per second; an interrupt is only logged
                    // and the loop goes on.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                }
            }
        }

        /**
         * Measured width of the playing row's expandable content, used as the bar's full length.
         */
        private float maxWidth;

        // called with adapterMutex held
        private void updateUi() {
            // Skips the tick when nothing is playing or the playing row is off screen, without
            // touching the player.
            int index = mCurrentlyPlayingItem;
            if(index < 0 || mListItems[index] == null) {
                return;
            }
            FrameLayout expandableContent = (FrameLayout) mListItems[index].findViewById(R.id.records_list_item_expandable_content);
            maxWidth = expandableContent.getMeasuredWidth();

            if(mCurrentMediaPlayer == null) {
                return;
            }

            // releaseCurrentMediaPlayer sets isFinishing under this same lock, so a player
            // released between the null check above and taking the lock is caught by the
            // isFinishing check.
            synchronized (mutex) {
                if(isFinishing) {
                    return;
                }

                // playback completed - reset progress bar and play button
                if(isPlayBackCompleted) {
                    // Resets the bar and button on the UI thread; as the flag stays set and the
                    // thread keeps looping, this reset is posted on every tick until the thread is
                    // finished.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread, since the thread may be finished or
                            // the activity closing between posting and running.
                            if(!isFinishing && !mActivity.isFinishing()) {
                                mCurrentProgressBar.getLayoutParams().width = 0;
                                mCurrentProgressBar.requestLayout();
                                mCurrentImageButton.setImageResource(R.drawable.button_play);
                                mCurrentImageButton.setTag(R.id.tag_records_state, false);
                            }

                        }
                    });

                    return;
                }
                // setting new progressBar width according to current position
                float currentPosition = mCurrentMediaPlayer.getCurrentPosition();
                float totalDuration = mCurrentMediaPlayer.getDuration();
                // Scales the full width by the played fraction, e.g. maxWidth 600 px at 15000 of
                // 60000 ms gives 150 px.
                final int width = (int) (maxWidth * currentPosition / totalDuration);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!isFinishing && !mActivity.isFinishing()) {
                            // A row reset since the last tick swallows exactly one width update
                            // and clears the flag, so drawing resumes on the following tick.
                            if(mIsResetViewRequested == true) {
                                mIsResetViewRequested = false;
                            } else {
                                mCurrentProgressBar.getLayoutParams().width = width;
                                mCurrentProgressBar.requestLayout();
                            }
                        }

                    }
                });
            }
        }
    }

    /**
     * Does nothing without a player; otherwise resets the current button and bar, stops, resets
     * and releases the player and finishes the progress thread. It uses the button, bar and thread
     * that the play handler sets together with the player.
     */
    public void releaseCurrentMediaPlayer() {
        if (mCurrentMediaPlayer == null) {
            return;
        }

        //stop playing previous track, reset play button, release previous MediaPlayer instance
        synchronized (mutex) {
            mCurrentImageButton.setImageResource(R.drawable.button_play);
            mCurrentImageButton.setTag(R.id.tag_records_state, false);
            mCurrentMediaPlayer.stop();
            mCurrentMediaPlayer.reset();
            mCurrentMediaPlayer.release();
            mCurrentMediaPlayer = null;

            mCurrentProgressBar.getLayoutParams().width = 0;
            mCurrentProgressBar.requestLayout();

            // Finishing while holding mutex means the next tick that takes the lock sees
            // isFinishing and returns.
            mCurrentUpdateProgressBarThread.finish();
        }
    }

    // clicking on item (expanding/collapsing view)
    //UI call
    private View.OnClickListener onClickItemHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The filename view's state tag is true while its row is expanded. Expanding animates
            // to the full height, greys the row, collapses any other expanded row and records this
            // one; collapsing animates back and clears the colours.
            int itemIndex = (int) v.getTag(R.id.tag_records_container_index);
            // Clicks on unregistered rows, such as after onDestroy, are ignored.
            if(mListItems[itemIndex] == null) {
                return;
            }
            FrameLayout expandableContent = (FrameLayout) mListItems[itemIndex].findViewById(R.id.records_list_item_expandable_content);
            boolean status = (boolean) v.getTag(R.id.tag_records_state);
            if(status) {// hide; status: expanded -> collapsed
                AnimationHelper.expandOrCollapseView(expandableContent, mItemHeight, mCollapsedItemHeight, 1.0f, null);
                mListItems[itemIndex].setBackgroundColor(mNoColor);
                v.setBackgroundColor(mNoColor);
                mLastExpandedItem = -1;
            } else { // show, status collapsed -> expanded
                AnimationHelper.expandOrCollapseView(expandableContent, mCollapsedItemHeight, mItemHeight, 1.0f, null);
                mListItems[itemIndex].setBackgroundColor(mGreyColor);
                v.setBackgroundColor(mGreyColor);

                // Passing this row's own index keeps it from collapsing itself.
                collapseCurrentlyExpandedView(itemIndex, false);
                mLastExpandedItem = itemIndex;
            }
            v.setTag(R.id.tag_records_state, !status);
        }
    };

    /**
     * Collapses the recorded expanded row unless it is itemIndex; -1 matches no row, so any
     * expanded row qualifies. An unregistered row is left untouched, and mLastExpandedItem is left
     * for the caller to update.
     */
    private void collapseCurrentlyExpandedView(int itemIndex, boolean immediately) {
        if (mLastExpandedItem != -1 && mLastExpandedItem != itemIndex) {
            View previousItem = mListItems[mLastExpandedItem];
            if(mListItems[mLastExpandedItem] == null) {
                return;
            }
            FrameLayout prevView = (FrameLayout) previousItem.findViewById(R.id.records_list_item_expandable_content);
            // Animated for a tap, immediate when deleting, since the list is rebound right after.
            if (!immediately) {
                AnimationHelper.expandOrCollapseView(prevView, mItemHeight, mCollapsedItemHeight, 1.0f, null);
            } else {
                collapseViewImmediately(prevView);
            }
            previousItem.setBackgroundColor(mNoColor);
            View filenameView = previousItem.findViewById(R.id.records_filename);
            filenameView.setBackgroundColor(mNoColor);
            filenameView.setTag(R.id.tag_records_state, false);
        }
    }

    /**
     * Gives a reattached row the expanded look without animation and marks its filename tag
     * expanded so that the next tap collapses it.
     */
    private void restoreView(View item) {
        FrameLayout expandableContent = (FrameLayout) item.findViewById(R.id.records_list_item_expandable_content);
        expandViewImmediately(expandableContent);
        item.setBackgroundColor(mGreyColor);
        View filenameView = item.findViewById(R.id.records_filename);
        filenameView.setBackgroundColor(mGreyColor);
        filenameView.setTag(R.id.tag_records_state, true);
    }

    /**
     * Returns a row to the collapsed, not-playing look so its view can be reused; it does not stop
     * the player.
     */
    private void resetView(View item) {
        FrameLayout expandableContent = (FrameLayout) item.findViewById(R.id.records_list_item_expandable_content);
        collapseViewImmediately(expandableContent);
        item.setBackgroundColor(mNoColor);
        View filenameView = item.findViewById(R.id.records_filename);
        filenameView.setBackgroundColor(mNoColor);
        filenameView.setTag(R.id.tag_records_state, false);

        View progressBar = item.findViewById(R.id.records_list_item_progress_bar);
        progressBar.getLayoutParams().width = 0;
        progressBar.requestLayout();

        ImageButton button = (ImageButton)item.findViewById(R.id.records_list_item_play_button);
        button.setImageResource(R.drawable.button_play);

        // Makes the progress thread drop its next posted width, so an update computed before the
        // reset does not redraw this bar.
        mIsResetViewRequested = true;
    }

    private void collapseViewImmediately(View v) {
        v.getLayoutParams().height = mCollapsedItemHeight;
        v.requestLayout();
    }

    private void expandViewImmediately(View v) {
        v.getLayoutParams().height = mItemHeight;
        v.requestLayout();
    }

    @Override
    public int getItemViewType(int position) {
        // default position is for normal item
        int positionType = VIEW_TYPE_RECORD;

        // and the feedback item at position 1
        if(position == 1){
            // Position 1 is the feedback row whatever the count; with one record getItemCount ends
            // at position 0, so position 1 is never asked for.
            positionType = VIEW_TYPE_FEEDBACK;
        }

        return positionType;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Row root for record rows; stays null for the feedback holder.
         */
        LinearLayout mContainer;
        /**
         * Record index set by onBindViewHolder, or -1 for the feedback row.
         */
        int mBoundPosition;
        /**
         * Marks which constructor built the holder.
         */
        int mType;

        // for normal items
        public ViewHolder(LinearLayout v) {
            super(v);
            mContainer = v;
            mType = VIEW_TYPE_RECORD;
        }

        // for feedback items
        public ViewHolder(FeedbackView v) {
            // mContainer stays null here, which is why the attach, detach and recycle callbacks
            // return on mBoundPosition == -1 before using it.
            super(v);
            mType = VIEW_TYPE_FEEDBACK;
        }
    }
}
