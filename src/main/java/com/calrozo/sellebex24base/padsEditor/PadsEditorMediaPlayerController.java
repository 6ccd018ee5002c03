/*
 * Wraps one Android MediaPlayer for the pad editor: it loads an audio file, plays or pauses it,
 * and drives a waveform timeline while a chosen time range plays. loadFileIntoMediaPlayer must run
 * first, because it replaces the player and resets the loading and error flags that the play
 * methods check. The Handler carries both the 20 ms timeline updates and the auto-pause at the
 * range end, and every pause path clears all of its callbacks. The lifecycle methods onPause,
 * onResume and onDestroy keep playback in step with the host; after onDestroy the player and
 * handler are null and mIsDestroyed makes the player callbacks return early.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calrozo.FileSystemHelper;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.eventListeners.OnPlayButtonTextChangedListener;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.wavfiletools.WavFileUtils;

import java.io.IOException;

public class PadsEditorMediaPlayerController implements PadsEditorControllerInterface
{
    private static final String LOG_TAG = "[PAD EDITOR - MEDIA PLAYER] ";

    private PadsEditorControllers mControllers = null;
    private MediaPlayer mMediaPlayer = null;
    private boolean mIsDestroyed = false;
    private boolean mIsSoundPaused = false;
    private boolean mIsPaused = false;
    private boolean mDontPlayAfterLoad = false;
    private boolean mIsSoundLoading = false;
    private boolean mIsErrorLoadingSound = false;
    /**
     * Runs the timeline and auto-pause runnables; onDestroy sets it to null.
     */
    Handler mHandler = new Handler();
    /**
     * Holds the text of the last error toast, built only when showToast is true and a context was
     * given; otherwise it keeps its earlier value or "".
     */
    private String mLastErrorMessageString = "";

    /**
     * Each play and pause path calls this listener; the only call with false is in
     * onPlayClickedForWaveformView when range playback starts.
     */
    private OnPlayButtonTextChangedListener mOnWavefromTextChangeListener = null;

    public interface OnMediaPlayerLoadListener
    {
        void onLoadSuccess(MediaPlayer mp);
        void onLoadFailed(MediaPlayer mp);
    }

    public PadsEditorMediaPlayerController(PadsEditorControllers controllers)
    {
        mControllers = controllers;
    }

    @Override
    public void onPause()
    {
        mIsPaused = true;
        mIsSoundPaused = false;
        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
        {
            mMediaPlayer.pause();
            // Only a pause made here marks the sound for onResume to restart. A player that was
            // idle or paused by the user stays as it is.
            mIsSoundPaused = true;
        }
        if (mHandler != null)
        {
            // Cancels pending timeline updates and any queued auto-pause so they can't touch the
            // views while paused.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mOnWavefromTextChangeListener != null)
        {
            mOnWavefromTextChangeListener.onPlayButtonTextChanged(true);
        }
    }

    @Override
    public void onResume()
    {
        mIsPaused = false;
        if (mMediaPlayer != null && mIsSoundPaused)
        {
            mMediaPlayer.start();
        }
    }

    @Override
    public void onDestroy()
    {
        // Stops first only if playing, then releases in every case so a loaded but idle player is
        // freed too.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
        {
            mMediaPlayer.stop();
        }
        if (mMediaPlayer != null)
        {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mHandler != null)
        {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        // Player callbacks that arrive after this check the flag and skip the load listener and
        // toasts.
        mIsDestroyed = true;
    }

    /**
     * Replaces any current player with a new one for path and resets the pause, autoplay, loading
     * and error flags. playOnLoad starts playback in onPrepared unless the controller is paused,
     * destroyed or pauseMediaPlayer was called during loading. Failures from an IOException or the
     * error listener set mIsErrorLoadingSound and call onLoadFailed, which
     * onPlayClickedForWaveformView then honours by doing nothing.
     */
    public void loadFileIntoMediaPlayer(final String path, final boolean playOnLoad, final OnMediaPlayerLoadListener onMediaPlayerLoadListener, final boolean showToast, final Context context)
    {
        MiscUtils.log(LOG_TAG + "loadFileIntoMediaPlayer path: " + path + ", playOnLoad: " + playOnLoad, false);

        // Only .wav files with protection are changed before loading, and the finally block
        // protects them again whether loading succeeds or fails.
        boolean shouldFixSermireWavFile = path.endsWith(".wav") && WavFileUtils.hasWavFileProtection(path, FileSystemHelper.getExternalFilesDir());
        if(shouldFixSermireWavFile)
        {
            new WavFileUtils().fixWavFile(path);
        }
        if (mMediaPlayer != null)
        {
            // stop can throw IllegalStateException if the old player never reached a playable
            // state; it is caught so release still runs.
            try
            {
                mMediaPlayer.stop();
            } catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mMediaPlayer = new MediaPlayer();
        mIsSoundPaused = false;
        mDontPlayAfterLoad = false;
        mIsSoundLoading = true;
        mIsErrorLoadingSound = false;

        try
        {
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepare();

            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    MiscUtils.log(LOG_TAG + "MediaPlayer loaded successfully", false);
                    mIsSoundLoading = false;

                    if (mIsDestroyed)
                    {
                        return;
                    }

                    if (playOnLoad && !mIsDestroyed && !mIsPaused && !mDontPlayAfterLoad)
                    {
                        mMediaPlayer.start();
                    }

                    if (onMediaPlayerLoadListener != null)
                    {
                        onMediaPlayerLoadListener.onLoadSuccess(mMediaPlayer);
                    }
                }
            });

            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra)
                {
                    MiscUtils.log(LOG_TAG + "MediaPlayer failed to load. Error: " + what + "/" + extra, true);
                    // Returning false below lets MediaPlayer also call the completion listener.
                    mIsErrorLoadingSound = true;
                    mIsSoundLoading = false;
                    if (mIsDestroyed)
                    {
                        return false;
                    }

                    if (onMediaPlayerLoadListener != null)
                    {
                        onMediaPlayerLoadListener.onLoadFailed(mMediaPlayer);
                    }

                    if(showToast && context != null)
                    {
                        mLastErrorMessageString = context.getResources().getString(R.string.media_player_load_error, path, "code: " + what + ", " + extra);
                        ToastFactory
                                .makeText(context, mLastErrorMessageString, Toast.LENGTH_LONG)
                                .show();
                    }

                    return false;
                }
            });

            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                public void onCompletion(MediaPlayer mp)
                {
                    // Resets the play button when playback reaches the end of the file; range
                    // playback ends earlier through the auto-pause runnable.
                    if(mOnWavefromTextChangeListener != null && !mIsDestroyed)
                    {
                        mOnWavefromTextChangeListener.onPlayButtonTextChanged(true);
                    }
                }
            });

        } catch (IOException e)
        {
            e.printStackTrace();
            MiscUtils.log(LOG_TAG + "Error loading audio into MediaPlayer! Path: " + path + ", message: " + e.toString(), true);
            mIsSoundLoading = false;
            mIsErrorLoadingSound = true;
            if (onMediaPlayerLoadListener != null && !mIsDestroyed)
            {
                onMediaPlayerLoadListener.onLoadFailed(mMediaPlayer);
            }
            if(showToast && context != null)
            {
                mLastErrorMessageString = context.getResources().getString(R.string.media_player_load_error, path, e.getMessage());
                ToastFactory
                        .makeText(context, mLastErrorMessageString, Toast.LENGTH_LONG)
                        .show();
            }
        }
        finally
        {
            if(shouldFixSermireWavFile)
            {
                WavFileUtils wavFileUtils = new WavFileUtils();
                wavFileUtils.protectWavFile(path);
            }
        }
    }

    public void playMediaPlayer()
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.start();
            mIsSoundPaused = false;
        }

        if(mOnWavefromTextChangeListener != null)
        {
            mOnWavefromTextChangeListener.onPlayButtonTextChanged(true);
        }
    }

    public void pauseMediaPlayer()
    {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
        {
            mMediaPlayer.pause();
            mIsSoundPaused = true;
        }
        if(mHandler != null)
        {
            mHandler.removeCallbacksAndMessages(null);
        }
        if(mOnWavefromTextChangeListener != null)
        {
            mOnWavefromTextChangeListener.onPlayButtonTextChanged(true);
        }
        // Cancels playOnLoad for a load still in progress; the next loadFileIntoMediaPlayer resets
        // it.
        mDontPlayAfterLoad = true;
    }

    public boolean isSoundLoading()
    {
        return mIsSoundLoading;
    }

    public boolean isErrorLoadingSound() {
        return mIsErrorLoadingSound;
    }

    public String getLastErrorMessage() {
        return mLastErrorMessageString;
    }

    /**
     * Toggles playback of the range timeStartMs to timeEndMs. It does nothing while a sound is
     * loading or after a load error, and it needs a player created by loadFileIntoMediaPlayer. On
     * start it seeks, sets the faded volume, and polls every 20 ms to move the time label and
     * timeline until the range end, where it auto-pauses.
     */
    public void onPlayClickedForWaveformView
    (
            final double timeStartMs,
            final double timeEndMs,
            final double fadeIn,
            final double fadeOut,
            final double volume,
            final boolean looping,
            final TextView timeLabel,
            final WaveformView waveformView
    )
    {
        if (mIsErrorLoadingSound || mIsSoundLoading)
        {
            return;
        }

        if(mMediaPlayer.isPlaying())
        {
            pauseMediaPlayer();
            timeLabel.setText("00:00.00");
            waveformView.getTimeLine().setVisibility(View.INVISIBLE);
        }
        else
        {
            // Drops runnables left from an earlier play so that only one update loop runs.
            mHandler.removeCallbacksAndMessages(null);
            mMediaPlayer.seekTo((int)timeStartMs);
            mMediaPlayer.start();
            if(mOnWavefromTextChangeListener != null)
            {
                mOnWavefromTextChangeListener.onPlayButtonTextChanged(false);
            }

            setVolumeForFade(fadeIn, fadeOut, volume, timeStartMs, timeEndMs);

            final Runnable mediaPlayerAutoPauseRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    if(mMediaPlayer != null)
                    {
                        pauseMediaPlayer();
                        timeLabel.setText("00:00.00");
                        waveformView.getTimeLine().setVisibility(View.INVISIBLE);
                        if(mOnWavefromTextChangeListener != null)
                        {
                            mOnWavefromTextChangeListener.onPlayButtonTextChanged(true);
                        }
                    }
                }
            };

            postUpdateTimeRunnable(new Runnable()
            {
                private long mAnimationStartRealTime;
                private long mAnimationStartTime = -1;
                @Override
                public void run()
                {
                    if(mMediaPlayer != null)
                    {
                        setVolumeForFade(fadeIn, fadeOut, volume, timeStartMs, timeEndMs);
                    }

                    if(mMediaPlayer != null && mAnimationStartTime < 0)
                    {
                        long currentPosition = mMediaPlayer.getCurrentPosition();
                        if(currentPosition == 0)
                        {
                            postUpdateTimeRunnable(this);
                            return;
                        }
                        mAnimationStartRealTime = SystemClock.elapsedRealtime();
                        mAnimationStartTime = currentPosition;

                        timeLabel.setText(MiscUtils.msToMinSecMillisTime(currentPosition));
                        waveformView.setTimeLinePositionMs(currentPosition);
                        waveformView.getTimeLine().setVisibility(View.VISIBLE);

                        postUpdateTimeRunnable(this);
                    }
                    else if(mAnimationStartTime >= 0)
                    {
                        // Later ticks extrapolate from the anchor with the real-time clock and
                        // don't read the player again. Example: anchor 1500 ms, 400 ms elapsed,
                        // end 1800 gives 1900 ≥ 1800, so elapsed is clamped to 300, the label
                        // shows 1800 and auto-pause is posted.
                        long elapsedTime = SystemClock.elapsedRealtime() - mAnimationStartRealTime;
                        boolean autoPause = false;
                        if((mAnimationStartTime + elapsedTime) >= timeEndMs)
                        {
                            elapsedTime = (long)(timeEndMs - mAnimationStartTime);
                            autoPause = true;
                        }
                        timeLabel.setText(MiscUtils.msToMinSecMillisTime(mAnimationStartTime + elapsedTime));
                        // Puts the timeline 1 ms before the shown time.
                        waveformView.setTimeLinePositionMs(mAnimationStartTime + elapsedTime - 1);
                        if(!autoPause)
                        {
                            postUpdateTimeRunnable(this);
                        }
                        else
                        {
                            mHandler.postDelayed(mediaPlayerAutoPauseRunnable, 0);
                        }
                    }
                }
            });
        }
    }

    /**
     * Progress is the player's share of the range. Example: start 1000, end 3000 and position 2000
     * give 0.5; values above 1.0 are capped before the fade is computed. A volume above 1.0 is
     * clamped to 1.0 before it is scaled by the fade factor. A range with equal start and end
     * divides by zero here.
     */
    private void setVolumeForFade(double fadeIn, double fadeOut, double volume, double timeStartMs, double timeEndMs)
    {
        double progress = (mMediaPlayer.getCurrentPosition()-timeStartMs)/(timeEndMs-timeStartMs);
        final double ascendingFadeFactorLeft = WaveformView.processFadeInOutValue(1.0, progress > 1.0 ? 1.0 : progress, fadeIn, fadeOut, 0.0, 1.0);
        double currentVolume = (volume > 1.0) ? 1.0 * ascendingFadeFactorLeft : volume * ascendingFadeFactorLeft;
        mMediaPlayer.setVolume((float)currentVolume, (float)currentVolume);
    }

    private void postUpdateTimeRunnable(Runnable runnable)
    {
        mHandler.postDelayed(runnable, 20);
    }

    public void setOnPlayButtonTextChangeListener(OnPlayButtonTextChangedListener listener)
    {
        mOnWavefromTextChangeListener = listener;
    }
}
