/*
 * Shows a Realm-backed list of SoundCloud tracks, one SoundCloudTrackView per row, and follows a
 * single current track as rows scroll off and back on screen. A view that initializes reports
 * itself through the init listener, which frees the previous current view and any parked player,
 * then records the new view and its position. When the current row is detached, its MediaPlayer is
 * taken out and parked in the adapter. When a row at that same position is attached again, the
 * parked player is handed back to it. The host calls onPause and onDestroy to stop and free
 * playback.
 */
package com.calrozo.sellebex24base.views.adapters;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24configs.soundCloudTrackEngine.OnSoundCloudViewInitListener;
import com.calrozo.sellebex24configs.soundCloudTrackEngine.SoundCloudTrackRealmObject;
import com.calrozo.sellebex24configs.soundCloudTrackEngine.SoundCloudTrackView;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

public class ArtistSoundcloudRealmListAdapter
        extends RecyclerView.Adapter<ArtistSoundcloudRealmListAdapter.ViewHolder> {
    private Activity mActivity;
    private RealmResults<SoundCloudTrackRealmObject> mDataSet;
    /**
     * The view that currently owns playback; null while its row is off screen or before any view
     * has initialized.
     */
    private SoundCloudTrackView mCurrentSoundCloudTrackView = null;
    /**
     * Adapter position of the current track, or -1 for none; it is kept across detach so a
     * reattached row at that position can reclaim the parked player.
     */
    private int mCurrentViewPosition = -1;
    /**
     * Player parked while the current row is off screen; non-null only from that row's detach
     * until its reattach or a release.
     */
    private MediaPlayer mCurrentMediaPlayer = null;

    private OnSoundCloudViewInitListener mOnSoundCloudViewInitListener = new OnSoundCloudViewInitListener() {
        @Override
        public void onInit(SoundCloudTrackView view, int position) {
            // Only one view may be current, so the previous one is released and any parked player
            // freed before the new view takes over.
            if(mCurrentSoundCloudTrackView != null) {
                mCurrentSoundCloudTrackView.release();
            }
            releaseCurrentMediaPlayer();
            mCurrentSoundCloudTrackView = view;
            mCurrentViewPosition = position;
        }
    };

    public ArtistSoundcloudRealmListAdapter(Activity activity, RealmResults<SoundCloudTrackRealmObject> dataSet) {
        mActivity = activity;
        mDataSet = dataSet;
        // Any change to the Realm results redraws the whole list; onDestroy removes this listener.
        mDataSet.addChangeListener(new RealmChangeListener() {
            @Override
            public void onChange(Object element) {
                notifyDataSetChanged();
            }
        });
    }

    public void onDestroy() {
        // With the activity cleared, the bind, attach and detach callbacks return early once the
        // host is gone.
        mActivity = null;
        mDataSet.removeAllChangeListeners();
        if(mCurrentSoundCloudTrackView != null) {
            mCurrentSoundCloudTrackView.release();
            mCurrentSoundCloudTrackView = null;
        }

        releaseCurrentMediaPlayer();
    }

    private void releaseCurrentMediaPlayer() {
        if(mCurrentMediaPlayer != null) {
            mCurrentMediaPlayer.release();
            mCurrentMediaPlayer.setOnPreparedListener(null);
            mCurrentMediaPlayer = null;
        }
    }

    public void onPause() {
        releaseCurrentMediaPlayer();
        if(mCurrentSoundCloudTrackView != null) {
            mCurrentSoundCloudTrackView.forcePause();
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        SoundCloudTrackView trackView = new SoundCloudTrackView(mActivity);
        RecyclerView.LayoutParams params =
                new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Every row gets top padding of space_x2; onBindViewHolder also gives the last row the
        // same bottom padding.
        trackView.setPadding(0, mActivity.getResources().getDimensionPixelSize(R.dimen.space_x2), 0, 0);
        trackView.setLayoutParams(params);
        return new ViewHolder(trackView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if(mActivity == null) {
            return;
        }

        // Binding only stores the position and pads the last row; the track data is set on attach,
        // because rows are released when they leave the screen.
        holder.mBoundPosition = position;
        if(position == (mDataSet.size() - 1)) {
            holder.mContainer.setPadding(
                    0,
                    mActivity.getResources().getDimensionPixelSize(R.dimen.space_x2),
                    0,
                    mActivity.getResources().getDimensionPixelSize(R.dimen.space_x2));
        }
    }

    public void onViewAttachedToWindow(ViewHolder holder) {
        if(mActivity == null) {
            return;
        }

        int position = holder.mBoundPosition;
        MiscUtils.log("view attached at position: " + holder.mBoundPosition , true);
        SoundCloudTrackRealmObject resultsInstance = mDataSet.get(position);
        // getDuration is parsed with Integer.parseInt, so a non-numeric duration throws
        // NumberFormatException here; the stream URL gets the app id postfix appended.
        holder.mContainer.setParams(
                resultsInstance.getWaveform_url(),
                resultsInstance.getStream_url() + Settings.LDP_SOUNDCLOUD_APP_ID_POSTFIX,
                resultsInstance.getTitle(),
                resultsInstance.getPlaylistTitle(),
                MiscUtils.msToMinSecTime(Integer.parseInt(resultsInstance.getDuration())),
                mOnSoundCloudViewInitListener,
                mActivity, position);

        // A parked player is handed over only to a row at the exact current position. Clearing the
        // field passes ownership to the view, so releaseCurrentMediaPlayer will not free it, and
        // the view becomes current again.
        if(mCurrentMediaPlayer != null && position == mCurrentViewPosition) {
            holder.mContainer.continueMediaPlayer(mCurrentMediaPlayer);
            mCurrentMediaPlayer = null;
            mCurrentSoundCloudTrackView = holder.mContainer;
            MiscUtils.log("and continueMediaPlayer called" , true);
        }
    }

    public void onViewDetachedFromWindow(ViewHolder holder) {
        if(mActivity == null) {
            return;
        }

        // Rows other than the current one drop their bitmaps and free their player.
        if(holder.mBoundPosition != mCurrentViewPosition) {
            holder.mContainer.resetBitmaps();
            holder.mContainer.release();
            MiscUtils.log("view released at position: " + holder.mBoundPosition , true);

        } else {
            // keep the current track's player alive while its view is off screen
            holder.mContainer.resetBitmaps();
            // The current row's player is kept instead of released. If it is still preparing, the
            // listener starts it once ready, but only while it is still parked.
            mCurrentMediaPlayer = holder.mContainer.releaseSaveMediaPlayer();
            if(mCurrentMediaPlayer != null) {
                mCurrentMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        if(mCurrentMediaPlayer != null) {
                            mCurrentMediaPlayer.start();
                        }
                    }
                });
            }
            // Clearing the current view stops onInit and onDestroy from releasing the detached
            // view a second time; mCurrentViewPosition stays set so a reattach can match it.
            mCurrentSoundCloudTrackView = null;
            MiscUtils.log("CURRENT view released at position: " + holder.mBoundPosition , true);
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public SoundCloudTrackView mContainer;
        int mBoundPosition;

        public ViewHolder(SoundCloudTrackView v) {
            super(v);
            mContainer = v;
        }
    }
}
