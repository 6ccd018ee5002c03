/*
 * Runs the light show from one self-rescheduling frame runnable on the main looper. startAnimation
 * gives each pad a start time, and each frame turns the start times that are due into animated pad
 * states. The frame then moves the background fade and calls the refresh runnable, which can read
 * getFadeState and getPadState. The loop stops by itself once nothing plays and the fade has
 * settled, and scheduleFrames starts it again.
 */
package com.calrozo.sellebex24base.lightShow;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Frame clock of the light show. A started animation dims the pad backgrounds and sends a wave of
 * coloured flashes from the pressed pad over the grid (3 columns, 12 pads a scene); the
 * backgrounds come back once the wave is over and fading in is allowed. Every frame runs the
 * refresh runnable. Used on the main thread only.
 */
public class LightShowTimer {

    /**
     * At 16 ms a frame, the loop runs about 62 times a second (1000 / 16).
     */
    private static final long FRAME_TIME_MS = 16;
    private static final long WAVE_STEP_TIME_MS = 60;
    /**
     * A full fade from 1 to 0 takes 150 ms of frames, and a full fade back from 0 to 1 takes 300
     * ms.
     */
    private static final long FADE_OUT_TIME_MS = 150;
    private static final long FADE_IN_TIME_MS = 300;
    private static final int PADS_PER_SCENE = 12;
    private static final int COLUMNS = 3;

    private final Runnable mRefreshRunnable;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final LightShowPadState[] mPadStates;
    /**
     * When each pad's flash starts, -1 when none is waiting.
     */
    private final long[] mPendingStartTimes;
    private final LightShowPaletteProvider mPaletteProvider = new LightShowPaletteProvider(true, true);

    private float mFadeState = 1f;
    private boolean mIsFadeInAllowed = true;
    /**
     * True while a frame is posted, so scheduleFrames never starts a second loop next to the
     * running one.
     */
    private boolean mIsRunning = false;
    private boolean mIsRecycled = false;
    private long mLastFrameTime = 0;

    public LightShowTimer(Context context, Runnable refreshRunnable, int padCount) {
        mRefreshRunnable = refreshRunnable;
        mPadStates = new LightShowPadState[padCount];
        mPendingStartTimes = new long[padCount];
        for (int i = 0; i < padCount; i++) {
            mPadStates[i] = new LightShowPadState();
            mPendingStartTimes[i] = -1;
        }
    }

    /**
     * Keeps the backgrounds dimmed after the wave, while a pad is held.
     */
    public void forbidFadeIn() {
        mIsFadeInAllowed = false;
    }

    public void allowFadeIn() {
        mIsFadeInAllowed = true;
        scheduleFrames();
    }

    /**
     * True while flashes are waiting or shown.
     */
    public boolean isAnimationPlaying() {
        for (int i = 0; i < mPadStates.length; i++) {
            if (mPadStates[i].isAnimated || mPendingStartTimes[i] >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a wave from padId (an id outside the pads starts it from the first pad).
     *
     * @param isAnimationAllowed allows the multicolour palettes; otherwise one colour is used
     */
    public void startAnimation(int padId, boolean isAnimationAllowed) {
        if (mIsRecycled || mPadStates.length == 0) {
            return;
        }
        if (padId < 0 || padId >= mPadStates.length) {
            padId = 0;
        }
        // Each wave starts a fresh palette sequence; every pad then takes the next colour filter
        // at the moment its flash begins.
        mPaletteProvider.initAnimation(!isAnimationAllowed);

        long now = SystemClock.uptimeMillis();
        // Pads map onto a 3-wide grid within their scene. For example, pad 4 gives row 1, column
        // 1, and pad 13 maps to the same spot as pad 1 (row 0, column 1).
        int originRow = (padId % PADS_PER_SCENE) / COLUMNS;
        int originColumn = (padId % PADS_PER_SCENE) % COLUMNS;
        for (int i = 0; i < mPadStates.length; i++) {
            int row = (i % PADS_PER_SCENE) / COLUMNS;
            int column = (i % PADS_PER_SCENE) % COLUMNS;
            // The ring is the larger of the row and column distances. From pad 4, pad 0 is ring 1
            // and starts 60 ms later, while pad 11 (row 3, column 2) is ring 2 and starts 120 ms
            // later.
            int ring = Math.max(Math.abs(row - originRow), Math.abs(column - originColumn));
            mPadStates[i].reset();
            // The origin pad is ring 0 and starts now. Resetting every pad first restarts a wave
            // that is still running.
            mPendingStartTimes[i] = now + ring * WAVE_STEP_TIME_MS;
        }
        scheduleFrames();
    }

    /**
     * Brightness of the pad backgrounds, 1 when no animation dims them.
     */
    public float getFadeState() {
        return mFadeState;
    }

    public LightShowPadState getPadState(int padId) {
        if (padId < 0 || padId >= mPadStates.length) {
            return null;
        }
        return mPadStates[padId];
    }

    /**
     * Stops the frames for good; the backgrounds are shown fully.
     */
    public void recycle() {
        mIsRecycled = true;
        mIsRunning = false;
        mHandler.removeCallbacks(mFrameRunnable);
        for (int i = 0; i < mPadStates.length; i++) {
            mPadStates[i].reset();
            mPendingStartTimes[i] = -1;
        }
        mFadeState = 1f;
    }

    private void scheduleFrames() {
        if (mIsRunning || mIsRecycled) {
            return;
        }
        mIsRunning = true;
        // Resetting the frame time here makes the first frame's elapsed time count from now, not
        // from the end of the previous loop; otherwise the fade would jump.
        mLastFrameTime = SystemClock.uptimeMillis();
        mHandler.post(mFrameRunnable);
    }

    private final Runnable mFrameRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsRecycled) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            long elapsed = now - mLastFrameTime;
            mLastFrameTime = now;

            for (int i = 0; i < mPadStates.length; i++) {
                // Start times are never negative, so -1 marks a pad with nothing waiting.
                if (mPendingStartTimes[i] >= 0 && now >= mPendingStartTimes[i]) {
                    LightShowPadState state = mPadStates[i];
                    state.isAnimated = true;
                    // The scheduled time is used rather than now, so a late frame does not shift
                    // the flash.
                    state.animationStartTime = mPendingStartTimes[i];
                    state.colorFilter = mPaletteProvider.getNextColorFilter();
                    mPendingStartTimes[i] = -1;
                }
                mPadStates[i].updateAlpha(now);
            }

            boolean isPlaying = isAnimationPlaying();
            if (isPlaying) {
                // With a 16 ms frame, the fade drops by 16 / 150, about 0.107. It is clamped at 0,
                // so dimming is complete after about nine frames.
                mFadeState = Math.max(0f, mFadeState - (float) elapsed / FADE_OUT_TIME_MS);
            } else if (mIsFadeInAllowed) {
                mFadeState = Math.min(1f, mFadeState + (float) elapsed / FADE_IN_TIME_MS);
            }

            mRefreshRunnable.run();

            // When fading in is forbidden and nothing plays, the loop ends here with the
            // backgrounds still dimmed; allowFadeIn restarts it.
            if (isPlaying || (mIsFadeInAllowed && mFadeState < 1f)) {
                mHandler.postDelayed(this, FRAME_TIME_MS);
            } else {
                mIsRunning = false;
            }
        }
    };
}
