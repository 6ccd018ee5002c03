/*
 * Plays a sprite-sheet animation: init stores an atlas bitmap split into a grid of rows by cols
 * cells and the number of frames to show, startAnimation records a start time and starts a handler
 * loop, and each draw picks a cell from the elapsed time and stretches it over the whole view.
 * init must run before startAnimation, because it creates the handler, paint and rects that
 * startAnimation and onDraw both use. The loop ends by itself once the elapsed time passes the
 * configured duration, and recycle drops the atlas so later starts return early.
 */
package com.calrozo.sellebex24base.views.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.calrozo.sellebex24constants.Constants;

public class FrameByFrameAnimationView extends AppCompatImageView {

    private Paint paint;

    private int mRows;
    private int mCols;
    private int mFrameCount;

    private Bitmap mAtlas = null;
    /**
     * -1 means idle: onDraw draws nothing and the repaint runnable stops rescheduling itself.
     */
    private int mCurrentFrame = -1;

    private Handler mHandler;

    private int mWidth;
    private int mHeight;

    private Rect srcRect;
    private Rect dstRect;

    private long mStartTime = 0;

    private boolean isAnimationPlaying = false;

    public FrameByFrameAnimationView(Context context) {
        super(context);
        mFrameCount = 0;
    }

    //Constructors
    public FrameByFrameAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFrameCount = 0;
    }
    public FrameByFrameAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mFrameCount = 0;
    }

    public void init(final Bitmap atlas,final int rows,final int cols,final int frameCount)
    {
        this.mAtlas = atlas;
        mFrameCount = frameCount;
        mHandler = new Handler();
        mCols = cols;
        mRows = rows;

        srcRect = new Rect();
        dstRect= new Rect();
        paint = new Paint();
        paint.setFilterBitmap(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth = w;
        mHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }


    public void startAnimation(ColorFilter colorFilter) {

        if (mAtlas == null) {
            return;
        }
        // Clears any repaint still pending from an earlier run, so a restart does not leave two
        // loops posting side by side.
        mHandler.removeCallbacksAndMessages(null);
        paint.setColorFilter(colorFilter);

        mCurrentFrame = 0;
        isAnimationPlaying = true;

        mStartTime = SystemClock.elapsedRealtime();
        mHandler.post(repaintRunnable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mAtlas == null || mCurrentFrame == -1)
        {
            return;
        }

        // The frame comes from elapsed time rather than from counting ticks, so late ticks skip
        // frames instead of stretching the animation: with 20 frames, a point halfway through the
        // duration gives frame 10.
        float animationStatus = ( (float)SystemClock.elapsedRealtime() - mStartTime) / (float)Constants.LDP_SPARKLE_ANIMATION_DURATION;
        mCurrentFrame = (int)(animationStatus * (float)mFrameCount);

        // Past the last frame the view goes idle and draws nothing on this pass, which also tells
        // the runnable to stop.
        if (mCurrentFrame >= mFrameCount) {
            mCurrentFrame = -1;
            isAnimationPlaying = false;
            return;
        }

        dstRect.set(0 ,0, mWidth - 1, mHeight - 1);

        // Cells are read row by row: with 4 columns, frame 6 is column 2 of row 1, so left is 2/4
        // of the atlas width and top is 1/rows of its height.
        final int col = mCurrentFrame % mCols;
        final int row = mCurrentFrame / mCols;
        final int left = col * mAtlas.getWidth() / mCols;
        final int top = row * mAtlas.getHeight() / mRows;

        srcRect.set(left, top, left + mAtlas.getWidth() / mCols, top + mAtlas.getHeight() / mRows);

        canvas.drawBitmap(mAtlas,srcRect,dstRect,paint);
    }

    public boolean isAnimationPlaying() {
        return isAnimationPlaying;
    }

    public int getStoredWidth () {
        return mWidth;
    }

    public int getStoredHeight () {
        return mHeight;
    }

    /**
     * Stops the loop and drops the handler and atlas; after this, startAnimation returns at its
     * null-atlas check.
     */
    public void recycle() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        mAtlas = null;
    }


    /**
     * Each tick requests a redraw and, while a frame is active, schedules itself 50 ms later;
     * because invalidate only queues the draw, the check sees the frame set by the previous draw,
     * so one extra tick runs after the last frame.
     */
    Runnable repaintRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
            if (mCurrentFrame != -1) {
                mHandler.postDelayed(repaintRunnable, 50); //this current frame damper, increase it to make sparkles show longer on a single frame, decrease to make them fast and smooth
            }
        }
    };
}
