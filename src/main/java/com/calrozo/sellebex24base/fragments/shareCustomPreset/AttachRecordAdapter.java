/*
 * A RecyclerView adapter that lists audio files, one row per file, with its name, a duration, a
 * play/pause preview and an add button. The duration is read once per position from file metadata
 * and then cached. Playback is run by MediaPlayerAdapterHelper, which reports state changes back
 * through mMediaPlayerEvents so rows can switch between the play icon, pause icon and progress
 * spinner. Clicking add passes the file's absolute path to the selection listener. setDataSet must
 * be called before the list is laid out, and onPause and onDestroy must be forwarded by the owner
 * so playback stops.
 */
package com.calrozo.sellebex24base.fragments.shareCustomPreset;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.views.adapters.MediaPlayerAdapterHelper;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class AttachRecordAdapter extends RecyclerView.Adapter<AttachRecordAdapter.ViewHolder> {

    /**
     * Null until setDataSet is called; getItemCount and binding read it directly.
     */
    private ArrayList<File> mDataSet;
    /**
     * Cache of durations in milliseconds, stored at each row's position. Null marks a position
     * not read yet.
     */
    private ArrayList<Integer> mDurations = new ArrayList<>();

    private MediaPlayerAdapterHelper mediaPlayerAdapterHelper;

    /**
     * Read at bind time, so setting it affects only rows bound afterwards.
     */
    private OnAudioFileSelectedListener mOnAudioFileSelectedListener = null;

    public void setOnItemSelectedListener(OnAudioFileSelectedListener onAudioFileSelectedListener){
        mOnAudioFileSelectedListener = onAudioFileSelectedListener;
    }

    public AttachRecordAdapter(){
        // mMediaPlayerEvents is a field initializer, so it is already assigned when this
        // constructor body runs even though it is declared further down.
        mediaPlayerAdapterHelper = new MediaPlayerAdapterHelper(mMediaPlayerEvents);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LinearLayout itemLayoutView = (LinearLayout)LayoutInflater.from(parent.getContext())
                .inflate(R.layout.feed_post_attach_audio_item, parent, false);

        return new ViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        File fileObject = mDataSet.get(position);
        final String filePath = fileObject.getAbsolutePath();
        holder.mTitle.setText(fileObject.getName());

        final Resources resources = holder.mAddButton.getResources();
        MiscUtils.setViewBackgroundTint(holder.mAddButton, resources.getColor(R.color.ldp_main_background));

        // Below API 21 the add button gets a tinted ripple drawable built from the button state
        // list instead of the platform background.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable bg = resources.getDrawable(R.drawable.ripple_circle_background);
            ColorStateList stateList = resources.getColorStateList(R.color.main_colors_buttons_state_list_tint);
            bg = MiscUtils.tintDrawableCompat(bg, stateList);

            holder.mAddButton.setBackgroundDrawable(bg);
        }

        if(mOnAudioFileSelectedListener != null) {
            holder.mAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnAudioFileSelectedListener.onAudioFileSelected(filePath);
                }
            });
        } else {
            // Recycled holders may still carry a listener from an earlier bind, so it is cleared
            // here.
            holder.mAddButton.setOnClickListener(null);
        }

        // Rows are recycled, so the preview views are reset to idle before the helper restores any
        // playing state for this position.
        holder.mProgressBar.setVisibility(View.GONE);
        holder.mPlayButton.setVisibility(View.VISIBLE);
        holder.mPlayButtonImage.setImageResource(R.drawable.btn_preview_play);

        // Stays 0 if metadata can't be read, and that 0 is cached, so a failing file shows 0:00
        // and is not read again.
        int duration = 0;
        // Metadata is read only for positions not yet in the cache.
        if(mDurations.size() <= position || mDurations.get(position) == null) {
            MediaMetadataRetriever mediaMetadataRetriever;
            mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(filePath);
                duration = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception ex) {
                MiscUtils.log("Exception: " + ex.getMessage(), true);
            }
            // Pads the cache so set() is valid. Example: size 2 and position 4 adds nulls at 2, 3
            // and 4, then sets index 4.
            while(mDurations.size() <= position) {
                mDurations.add(null);
            }
            mDurations.set(position, duration);
        } else {
            duration = mDurations.get(position);
        }

        // Example: 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as 2:05. Minutes are
        // not capped, so 3725000 ms shows 62:05.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));
        String durationText = minutes + "";
        if(seconds < 10) {
            durationText = durationText + ":0" + seconds;
        } else {
            durationText = durationText + ":" + seconds;
        }

        // Called after the views are reset, so the helper can mark this row as playing through
        // onPlayingHolderBind.
        mediaPlayerAdapterHelper.onBindViewHolder(holder, position);

        // The file and position are read at click time through getAdapterPosition, so a row that
        // has moved since binding still plays the file it now shows.
        holder.mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaPlayerAdapterHelper.onPlayButtonClick(holder.mAddButton.getContext(),
                        mDataSet.get(holder.getAdapterPosition()).getAbsolutePath(),
                        holder, holder.getAdapterPosition());
            }
        });

        holder.mDuration.setText(durationText);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public void setDataSet(ArrayList<File> dataSet){
        mDataSet = dataSet;
        // Cached durations are indexed by position, so they are dropped when the list they refer
        // to is replaced.
        mDurations.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        // -1 means the holder has no current adapter position, so nothing is passed to the helper.
        if(holder.getAdapterPosition() == -1){
            return;
        }
        mediaPlayerAdapterHelper.onViewAttachedToWindow(holder, holder.getAdapterPosition());
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        if(holder.getAdapterPosition() == -1){
            return;
        }
        mediaPlayerAdapterHelper.onViewDetachedFromWindow(holder, holder.getAdapterPosition());
    }

    public void onPause(){
        mediaPlayerAdapterHelper.onPause();
    }

    public void onDestroy(){
        mediaPlayerAdapterHelper.onDestroy();
    }

    /**
     * The helper passes holders back as Object; each cast holds because only this adapter's
     * ViewHolder instances are given to it.
     */
    private MediaPlayerAdapterHelper.MediaPlayerEvents mMediaPlayerEvents = new MediaPlayerAdapterHelper.MediaPlayerEvents() {
        @Override
        public void onPlayingHolderBind(Object holder, boolean isPlaying) {
            ViewHolder myHolder = (ViewHolder)holder;
            if(isPlaying){
                myHolder.mPlayButtonImage.setImageResource(R.drawable.btn_preview_pause);
            } else {
                myHolder.mPlayButtonImage.setImageResource(R.drawable.btn_preview_play);
            }
        }

        @Override
        public void onUpdateHolderWhilePlaying(Object holder) {
        }

        @Override
        public void onStartedToPlay(Object holder) {
            ViewHolder myHolder = (ViewHolder)holder;
            myHolder.mProgressBar.setVisibility(View.INVISIBLE);
            myHolder.mPlayButtonImage.setVisibility(View.VISIBLE);
            myHolder.mPlayButtonImage.setImageResource(R.drawable.btn_preview_pause);
        }

        @Override
        public void onStoppedPlaying(Object holder) {
            ViewHolder myHolder = (ViewHolder)holder;
            myHolder.mPlayButtonImage.setImageResource(R.drawable.btn_preview_play);
        }

        @Override
        public void onStartedToPrepare(Object holder) {
            ViewHolder myHolder = (ViewHolder)holder;
            myHolder.mProgressBar.setVisibility(View.VISIBLE);
            myHolder.mPlayButtonImage.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onNotPrepared(Object holder) {
            ViewHolder myHolder = (ViewHolder)holder;
            myHolder.mProgressBar.setVisibility(View.INVISIBLE);
            myHolder.mPlayButtonImage.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Finds each row's child views once so binds don't search the layout again; mPlayButton takes
     * clicks and mPlayButtonImage shows the icon inside it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView mTitle;
        TextView mDuration;
        ImageView mPlayButtonImage;

        FrameLayout mPlayButton;
        RelativeLayout mAddButton;
        ProgressBar mProgressBar;

        public ViewHolder(LinearLayout itemView) {
            super(itemView);

            mDuration = (TextView)itemView.findViewById(R.id.feed_post_attach_audio_duration);
            mTitle = (TextView)itemView.findViewById(R.id.feed_post_attach_audio_file_name);
            mPlayButtonImage = (ImageView)itemView.findViewById(R.id.feed_post_attach_audio_play_button_image);
            mPlayButton = (FrameLayout)itemView.findViewById(R.id.feed_post_attach_audio_play_button);
            mAddButton = (RelativeLayout)itemView.findViewById(R.id.feed_post_attach_audio_add_button);
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.feed_post_attach_audio_play_progress_bar);
        }
    }

    /**
     * Receives the absolute path of the file whose add button was clicked.
     */
    public interface OnAudioFileSelectedListener{
        void onAudioFileSelected(String filePath);
    }
}
