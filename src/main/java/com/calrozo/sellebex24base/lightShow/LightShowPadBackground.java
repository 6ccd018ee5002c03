/*
 * Draws one light-show pad from two bitmaps rendered from drawable resources: the normal
 * background and a grey variant that is tinted and laid over it. The bitmaps are built once both
 * the size and the drawables are known, so initForAnimation and onSizeChanged may come in either
 * order. While the pad is idle, onDraw reads the pad's color state and the global fade from the
 * shared LightShowAnimator. While the pad is held, or during a short fade after release, it
 * overlays a lightened grey bitmap instead, with a view Animation invalidating each frame.
 */
package com.calrozo.sellebex24base.lightShow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class LightShowPadBackground extends View {

    private static final int PAD_ANIMATION_FIRST_FRAME_COMPENSATION = 20;

    /**
     * Length of the fade after release, and the time after release during which onDraw keeps using
     * the touch branch.
     */
    private static final int PAD_ANIMATION_TOUCHED_FADE_OUT_TIME = 200;

    private LightShowAnimator mAnimator = null;
    private int mPadIndex;
    private int mWidth = 0;
    private int mHeight = 0;

    private Bitmap mBgBitmap = null;
    private Bitmap mBwBgBitmap = null;

    private Paint mPaint = new Paint(Paint.DITHER_FLAG);
    /**
     * Multiplying by white leaves the grey bitmap's colors unchanged, and the added 155 lightens
     * each channel, clamped at 255.
     */
    private LightingColorFilter mFilterWhite = new LightingColorFilter(Color.WHITE, Color.rgb(155, 155, 155));

    private Drawable mBackgroundDrawable;
    private Drawable mGreyDrawable;

    private boolean mIsHold = false;
    private long mTouchFadeStartTime = 0;
    /**
     * Progress of the release fade from 0 to 1; negative until its first frame, which onDraw
     * treats as finished.
     */
    private float mTouchAnimationInterpolatedTime = -1f;

    public LightShowPadBackground(Context context) {
        super(context);
    }

    public LightShowPadBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LightShowPadBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LightShowPadBackground(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Must run before drawing does anything; if the view is already sized the bitmaps are built
     * now, otherwise onSizeChanged builds them.
     */
    public void initForAnimation(LightShowAnimator animator, int bgResId, int bwResId, int padId) {
        mPadIndex = padId;
        mAnimator = animator;
        mBackgroundDrawable = getResources().getDrawable(bgResId);
        mGreyDrawable = getResources().getDrawable(bwResId);
        createBackgroundBitmap();
    }

    private boolean mUseColorFilterAllowed = true;

    public void setUseColorFilterAllowed(boolean isUseColorFilter) {
        mUseColorFilterAllowed = isUseColorFilter;
    }

    /**
     * Each call allocates fresh bitmaps at the current size; it does nothing until both a non-zero
     * size and the drawables are set.
     */
    private void createBackgroundBitmap() {
        if (mWidth == 0 || mHeight == 0)
            return;

        if (mBackgroundDrawable == null)
            return;

        mBgBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas bgCanvas = new Canvas(mBgBitmap);
        mBackgroundDrawable.setBounds(0, 0, bgCanvas.getWidth(), bgCanvas.getHeight());
        mBackgroundDrawable.draw(bgCanvas);

        mBwBgBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas bwBgCanvas = new Canvas(mBwBgBitmap);
        mGreyDrawable.setBounds(0, 0, bwBgCanvas.getWidth(), bwBgCanvas.getHeight());
        mGreyDrawable.draw(bwBgCanvas);

        invalidate();
    }

    /**
     * Only a change of value acts: going from held to released starts the fade-out animation, and
     * going from released to held cancels it; repeating the same value does nothing.
     */
    public void setIsHold(boolean isHold) {

        boolean isStarting = mIsHold && !isHold;
        boolean isEnding = !mIsHold && isHold;

        mIsHold = isHold;

        if (isEnding) {
            clearAnimation();

            mTouchFadeStartTime = 0;
        }

        if (isStarting) {
            clearAnimation();

            // Release time; onDraw stays on the touch branch until more than
            // PAD_ANIMATION_TOUCHED_FADE_OUT_TIME ms later.
            mTouchFadeStartTime = SystemClock.elapsedRealtime();

            Animation fadeOutAnim = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    super.applyTransformation(interpolatedTime, t);
                    // Each frame stores the progress and redraws, which drives the overlay alpha
                    // in onDraw.
                    mTouchAnimationInterpolatedTime = interpolatedTime;
                    invalidate();
                }
            };

            fadeOutAnim.setStartTime(PAD_ANIMATION_FIRST_FRAME_COMPENSATION); // compensation for first frame
            fadeOutAnim.setDuration(PAD_ANIMATION_TOUCHED_FADE_OUT_TIME);
            fadeOutAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            startAnimation(fadeOutAnim);
        }
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        mWidth = w;
        mHeight = h;
        createBackgroundBitmap();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mAnimator == null || mBgBitmap == null)
            return;

        // With color filters off, the pad is drawn as its plain background and the animator is
        // ignored.
        if (!mUseColorFilterAllowed) {
            mPaint.setColorFilter(null);
            mPaint.setAlpha(255);
            canvas.drawBitmap(mBgBitmap, 0, 0, mPaint);
            return;
        }

        LightShowPadState padState = mAnimator.getPadState(mPadIndex);

        long timeSinceTouch = SystemClock.elapsedRealtime() - mTouchFadeStartTime;
        // The idle branch needs the pad released, the release fade window passed and animations
        // enabled; a held pad, or one released 100 ms ago, takes the else branch.
        if (!mIsHold && timeSinceTouch > PAD_ANIMATION_TOUCHED_FADE_OUT_TIME && !mAnimator.isAnimationDisabled()) {
            mPaint.setColorFilter(null);
            // getFadeState is scaled to 0..255 alpha; a fade state of 0.5 gives 127.
            mPaint.setAlpha((int) (mAnimator.getFadeState() * 255));
            canvas.drawBitmap(mBgBitmap, 0, 0, mPaint);

            // The tinted overlay is drawn only while the pad's own animation runs, with its alpha
            // taken from the pad state.
            if (padState != null && padState.isAnimated) {
                mPaint.setColorFilter(padState.colorFilter);
                mPaint.setAlpha((int) (padState.alpha * 255));
                canvas.drawBitmap(mBwBgBitmap, 0, 0, mPaint);
            }
        } else {
            // Overlay alpha is (1 - ratio) * 255: held gives ratio 0 and full 255, progress 0.5
            // gives 127, and no frame yet or progress past 1 gives 0.
            double alphaRatio = (double)mTouchAnimationInterpolatedTime < 0d ? 1 : (double)mTouchAnimationInterpolatedTime;
            alphaRatio = alphaRatio > 1 ? 1 : alphaRatio;
            alphaRatio = mIsHold ? 0 : alphaRatio;

            mPaint.setColorFilter(null);
            mPaint.setAlpha(255);
            canvas.drawBitmap(mBgBitmap, 0, 0, mPaint);
            mPaint.setColorFilter(mFilterWhite);
            mPaint.setAlpha((int)((1.0d - alphaRatio) * 255));
            canvas.drawBitmap(mBwBgBitmap, 0, 0, mPaint);
        }
    }
}
