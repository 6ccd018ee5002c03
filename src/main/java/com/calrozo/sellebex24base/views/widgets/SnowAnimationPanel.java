/*
 * Draws falling snowflakes from one bitmap, driven by a handler loop: each draw posts a runnable
 * 16 ms later that advances the simulation and requests the next draw. New flakes appear at the
 * top edge at most once per 120 ms until 200 have been made, each with a random horizontal
 * position, speed, size, opacity and angle, scaled by screen density. A flake is dropped once it
 * is past the bottom edge. When all 200 have been made and none remain, the loop stops and the
 * view hides itself. init must supply the bitmap before drawing, and detaching from the window
 * cancels pending steps.
 */
package com.calrozo.sellebex24base.views.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

public class SnowAnimationPanel extends View {

    private static  final boolean DISABLE_SNOW = true;

    /**
     * Delay between a draw and the next update, so the real frame spacing is this delay plus the
     * drawing time.
     */
    private static final long SNOW_REPAINT_MINIMAL_DELAY_MS = 16;

    private static final int MAX_GENERATION_COUNT = 200;
    private static final long SNOWFLAKE_GENERATION_DELAY = 120;
    private static final float SNOWFLAKE_VELOCITY_MAX = 55;
    private static final float SNOWFLAKE_VELOCITY_MIN = 30;
    private static final float SNOWFLAKE_ALPHA_MIN = 0.3f;
    private static final float SNOWFLAKE_ALPHA_MAX = 0.8f;
    private static final float SNOWFLAKE_SIZE_MIN = 2f;
    private static final float SNOWFLAKE_SIZE_MAX = 11f;

    Handler mHandler = new Handler();
    private int mWidth = 0;
    private int mHeight = 0;
    private ArrayList<SnowFlake> mSnowFlakes;
    private long mLastGenerateTime = 0;
    private long mLastUpdateTime = 0;

    Bitmap mSnowFlake;

    private Random mRandom = new Random();

    private Rect mSrcRect = new Rect();
    private RectF mDstRect = new RectF();
    private Paint mPaint = new Paint();

    /**
     * Counts every flake ever made, not only those on screen; this caps the total at
     * MAX_GENERATION_COUNT, which is what lets the loop end.
     */
    private int mGeneratedSnowFlakes = 0;

    private static class SnowFlake {
        public float coordX;
        public float velocity;
        public float coordY;
        public float rotation;
        public float alpha;
        public float size;

        /**
         * density is pixels per dp, so speeds run from 30 to 55 dp per second and sizes from 2 to
         * 11 dp; at density 2 a flake falls 60 to 110 px per second. rotation is a fraction of a
         * full turn, from 0 up to 1.
         */
        public SnowFlake(final Random random,final float width, final float density) {

            coordX = random.nextFloat() * width;
            // Alpha falls between 0.3 and 0.8, which onDraw turns into a paint alpha from 76 to
            // 204.
            alpha = random.nextFloat() * (SNOWFLAKE_ALPHA_MAX - SNOWFLAKE_ALPHA_MIN) + SNOWFLAKE_ALPHA_MIN;
            float velocityDp = SNOWFLAKE_VELOCITY_MIN * density + random.nextFloat() * (SNOWFLAKE_VELOCITY_MAX - SNOWFLAKE_VELOCITY_MIN) * density;
            velocity = velocityDp;
            size = SNOWFLAKE_SIZE_MIN * density + random.nextFloat() * (SNOWFLAKE_SIZE_MAX - SNOWFLAKE_SIZE_MIN) * density;
            coordY = 0;
            rotation = random.nextFloat();

        }
    }

    public SnowAnimationPanel(Context context) {
        super(context);
    }

    public SnowAnimationPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnowAnimationPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SnowAnimationPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void init(int snowFlakeResource) {
        mSnowFlake = BitmapFactory.decodeResource(getResources(),snowFlakeResource);
    }

    public void startAnimation() {
        // snow is disabled, so the animation is never started here
        getVisibility();
    }

    private void update() {
        long currentTimeMs = SystemClock.elapsedRealtime();
        // The strict greater-than and the draw cadence keep flakes at least 120 ms apart, so
        // making all 200 takes over 24 seconds.
        if (currentTimeMs - mLastGenerateTime > SNOWFLAKE_GENERATION_DELAY && mGeneratedSnowFlakes < MAX_GENERATION_COUNT) {
            mLastGenerateTime = currentTimeMs;
            // applyDimension with 1 dp gives the number of pixels per dp on this display.
            mSnowFlakes.add(new SnowFlake(mRandom,mWidth, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics())));
            mGeneratedSnowFlakes++;
        }

        int i = 0;
        // The index only advances when nothing was removed, because a removal shifts the next
        // flake into slot i.
        while (i < mSnowFlakes.size()) {
            SnowFlake snowFlake = mSnowFlakes.get(i);

            // Movement uses the real time elapsed since the last update: at 80 px per second, a 20
            // ms step moves a flake 1.6 px.
            snowFlake.coordY += snowFlake.velocity * ((float)(currentTimeMs - mLastUpdateTime) / 1000f);

            // A flake is kept until its anchor point is more than one flake size below the bottom
            // edge, so it scrolls out of view rather than vanishing.
            if (snowFlake.coordY > mHeight + snowFlake.size) {
                mSnowFlakes.remove(i);
            } else {
                i++;
            }
        }

        mLastUpdateTime = currentTimeMs;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth = w;
        mHeight = h;

        super.onSizeChanged(w, h, oldw, oldh);
    }

    private Runnable mPostRepaintRunnable = new Runnable() {
        @Override
        public void run() {
            update();
            invalidate();
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the pending step so the loop stops once the view is detached.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before the first size is known nothing is drawn and no step is posted, so the loop does
        // not start.
        if (mWidth == 0 || mHeight == 0) {
            return;
        }

        canvas.drawColor(0x00000000);

        for (SnowFlake snowFlake : mSnowFlakes) {
            canvas.save();
            // Translating first and then rotating spins each flake about its own anchor corner at
            // the flake's position.
            canvas.translate(snowFlake.coordX,snowFlake.coordY);
            canvas.rotate(snowFlake.rotation * 360);

            // The whole bitmap is scaled into a square of the flake's size.
            mSrcRect.set(0,0,mSnowFlake.getWidth(),mSnowFlake.getHeight());
            mDstRect.set(0,0,snowFlake.size,snowFlake.size);

            mPaint.setAlpha((int)(snowFlake.alpha * 255.f));
            canvas.drawBitmap(mSnowFlake,mSrcRect,mDstRect,mPaint);

            canvas.restore();
        }

        // The loop continues while flakes are still to be made or still on screen; otherwise
        // pending steps are cleared and the view is hidden.
        if (mGeneratedSnowFlakes < MAX_GENERATION_COUNT || mSnowFlakes.size() > 0) {
            mHandler.postDelayed(mPostRepaintRunnable,SNOW_REPAINT_MINIMAL_DELAY_MS);
        } else {
            mHandler.removeCallbacksAndMessages(null);
            setVisibility(View.GONE);
        }
    }
}
