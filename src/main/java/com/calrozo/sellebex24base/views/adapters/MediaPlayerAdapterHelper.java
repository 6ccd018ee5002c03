/*
 * Shares one MediaPlayer among the rows of a list adapter to preview audio from a URL, keyed by
 * the PositionKey of the row that owns it. The adapter forwards bind, attach, detach, play-click,
 * pause and destroy events to the helper. The helper tracks which holder currently shows the
 * owning row and turns the player state into MediaPlayerEvents callbacks through
 * updatePlayingAudioOnHolder. A stored button state makes the start and stop callbacks fire only
 * on a change, while the preparing and while-playing callbacks fire on each update. Holders are
 * kept as plain Objects and only passed back to the callbacks.
 */
package com.calrozo.sellebex24base.views.adapters;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.Toast;

import com.calrozo.sellebex24base.R;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.TextUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;

import java.io.IOException;

public class MediaPlayerAdapterHelper<PositionKey> {
    /**
     * Records what the holder was last told: PLAY after onStoppedPlaying and PAUSE after
     * onStartedToPlay. UNKNOWN makes the next update send one of the two.
     */
    public final static int PLAY_BUTTON_STATE_UNKNOWN = 0;
    public final static int PLAY_BUTTON_STATE_PLAY = 1;
    public final static int PLAY_BUTTON_STATE_PAUSE = 2;

    private MediaPlayerEvents mMediaPlayerEvents;
    /**
     * Key of the row that owns the player. It is compared with == throughout, so it matches by
     * identity and not by equals, and it is kept after the player is released.
     */
    private PositionKey mPlayingAudioPosition = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Holder that shows the owning row, or null while that row is off screen; callbacks go only to
     * this holder.
     */
    private Object mPlayingAudioHolder = null;
    private int mAudioPreviewButtonState = PLAY_BUTTON_STATE_UNKNOWN;
    /**
     * True from just before prepareAsync until onPrepared or a release; it decides between
     * onStartedToPrepare and onNotPrepared.
     */
    private boolean mIsPlayerPreparing = false;

    public MediaPlayerAdapterHelper(MediaPlayerEvents mediaPlayerEvents) {
        mMediaPlayerEvents = mediaPlayerEvents;
    }

    public interface MediaPlayerEvents {
        void onPlayingHolderBind(Object holderObject, boolean isPlaying);
        void onStartedToPlay(Object holderObject);
        void onStartedToPrepare(Object holderObject);
        void onNotPrepared(Object holderObject);
        void onStoppedPlaying(Object holderObject);
        void onUpdateHolderWhilePlaying(Object holderObject);
    }

    public void onPause() {
        // Pausing keeps the player and its position, and the update then sends onStoppedPlaying to
        // the holder.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            updatePlayingAudioOnHolder();
        }
    }

    public void onDestroy() {
        releaseMediaPlayer();
    }

    public void onBindViewHolder(Object holderObject, PositionKey position) {
        // A rebound owner row first gets onPlayingHolderBind with the current playing flag, then
        // the usual state callbacks.
        if(mPlayingAudioPosition == position) {
            mPlayingAudioHolder = holderObject;
            updatePlayingAudioOnHolder(true);
        }
    }

    public void onPlayButtonClick(Context context, String mediaUrl, Object holderObject, PositionKey position) {
        // With no player, this row becomes the owner and loading starts.
        if(mMediaPlayer == null) { //new audio sample request
            mPlayingAudioPosition = position;
            mPlayingAudioHolder = holderObject;
            loadAndPlayAudioPreview(context, mediaUrl);

        } else if(mPlayingAudioPosition == position) { //already loaded
            // For the owning row, a playing preview is stopped and rewound to 0, and a paused one
            // resumes.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.seekTo(0);
                mMediaPlayer.pause();
            } else {
                mMediaPlayer.start();
            }
            updatePlayingAudioOnHolder();

        } else { //audio already loaded from another position
            // Releasing resets the button state while the update still targets the old holder, so
            // that holder gets onStoppedPlaying and onNotPrepared before ownership moves to the
            // new row.
            releaseMediaPlayer();
            updatePlayingAudioOnHolder();
            mPlayingAudioPosition = position;
            mPlayingAudioHolder = holderObject;

            loadAndPlayAudioPreview(context, mediaUrl);
        }
    }

    public void loadAndPlayAudioPreview(final Context context, final String previewUrl) {
        // This field is overwritten without a release, so callers must free any earlier player
        // first; both calls in onPlayButtonClick do.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // When playback ends, the player is freed, the owner position is kept, and the
                // holder is told that playback stopped.
                releaseMediaPlayer();
                updatePlayingAudioOnHolder();
            }
        });

        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mMediaPlayer.start();
                mIsPlayerPreparing = false;
                updatePlayingAudioOnHolder();
            }
        });

        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                releaseMediaPlayer();
                String errorText;
                // IO and system errors get a localized message, and any other extra value is shown
                // as "code " followed by that number.
                if(extra == MediaPlayer.MEDIA_ERROR_IO || extra == MediaPlayer.MEDIA_ERROR_SYSTEM) {
                    errorText = context.getResources().getString(R.string.preview_loading_error_io);
                } else {
                    errorText ="code " + extra;
                }
                MiscUtils.log("Failed to load audio from url: " + previewUrl + ", error: " + errorText, false);
                ToastFactory.makeText(context, context.getResources().getString(R.string.preview_loading_error, errorText), Toast.LENGTH_LONG).show();
                updatePlayingAudioOnHolder();

                return false;
            }
        });

        try {
            mMediaPlayer.setDataSource(context, Uri.parse(previewUrl));
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The flag is set just before prepareAsync so that the next update reports
            // onStartedToPrepare.
            mIsPlayerPreparing = true;
            mMediaPlayer.prepareAsync();
            updatePlayingAudioOnHolder();

        } catch (IOException e) {
            e.printStackTrace();
            MiscUtils.log("Failed to load audio from url: " + previewUrl, false);
            ToastFactory.makeText(
                    context,
                    context.getResources().getString(
                            R.string.preview_loading_error, TextUtils.getErrorMessageFromException(e)),
                    Toast.LENGTH_LONG)
                    .show();
            // When the data source fails, the player is freed; the holder is not updated, and
            // mIsPlayerPreparing stays false because it was never set.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mIsPlayerPreparing = false;
        // Resetting to UNKNOWN makes the next update send a start or stop callback whatever was
        // shown before; the owner position and holder are left as they are.
        mAudioPreviewButtonState = PLAY_BUTTON_STATE_UNKNOWN;
    }

    public void onViewAttachedToWindow(Object holderObject, PositionKey position) {
        if(position == mPlayingAudioPosition) {
            mPlayingAudioHolder = holderObject;
            updatePlayingAudioOnHolder();
        }
    }

    public void onViewDetachedFromWindow(Object holderObject, PositionKey position) {
        if(position == mPlayingAudioPosition) {
            // Drops the reference so callbacks stop reaching a view that may be recycled for
            // another row; attach restores it.
            mPlayingAudioHolder = null;
        }
    }

    private void updatePlayingAudioOnHolder() {
        updatePlayingAudioOnHolder(false);
    }

    public void updatePlayingAudioOnHolder(boolean forBind) {
        if(mPlayingAudioHolder != null && mMediaPlayerEvents != null) {
            boolean isPlaying = (mMediaPlayer != null && mMediaPlayer.isPlaying());

            if(forBind) {
                mMediaPlayerEvents.onPlayingHolderBind(mPlayingAudioHolder, isPlaying);
            }

            if(isPlaying) {
                // Trace: with state UNKNOWN and the player playing, onStartedToPlay fires and the
                // state becomes PAUSE, so later updates while playing only call
                // onUpdateHolderWhilePlaying. After a pause, state PAUSE sends onStoppedPlaying
                // once and becomes PLAY.
                if(mAudioPreviewButtonState == PLAY_BUTTON_STATE_PLAY
                        || mAudioPreviewButtonState == PLAY_BUTTON_STATE_UNKNOWN) {
                    mMediaPlayerEvents.onStartedToPlay(mPlayingAudioHolder);
                    setAudioPreviewButtonState(PLAY_BUTTON_STATE_PAUSE);
                }
                mMediaPlayerEvents.onUpdateHolderWhilePlaying(mPlayingAudioHolder);

            } else {
                if(mAudioPreviewButtonState == PLAY_BUTTON_STATE_PAUSE
                        || mAudioPreviewButtonState == PLAY_BUTTON_STATE_UNKNOWN) {
                    mMediaPlayerEvents.onStoppedPlaying(mPlayingAudioHolder);
                    setAudioPreviewButtonState(PLAY_BUTTON_STATE_PLAY);
                }

                // This runs on every non-playing update, not only when the state changes.
                if(mIsPlayerPreparing) {
                    mMediaPlayerEvents.onStartedToPrepare(mPlayingAudioHolder);
                } else {
                    mMediaPlayerEvents.onNotPrepared(mPlayingAudioHolder);
                }
            }
        }
    }

    public void setAudioPreviewButtonState(int audioPreviewButtonState) {
        mAudioPreviewButtonState = audioPreviewButtonState;
    }

    public float getMediaPlayerFraction() {
        if(mMediaPlayer == null) {
            return 0;
        }

        // Float division of the current position by the duration; for example, 30000 ms of 120000
        // ms gives 0.25. A duration of 0 yields NaN or infinity instead of throwing.
        return (float)mMediaPlayer.getCurrentPosition() / mMediaPlayer.getDuration();
    }

    public int getMediaPlayerTimeLeft() {
        if(mMediaPlayer == null) {
            return 0;
        }

        // Milliseconds left in the preview; for example, 120000 minus 30000 gives 90000.
        return mMediaPlayer.getDuration() - mMediaPlayer.getCurrentPosition();
    }
}
