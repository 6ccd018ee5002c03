package com.calrozo.myutillibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

/**
 * Uses 1 bitmap as a grid atlas of animation frames.
 * Allows to get bitmap with animation state or to draw it on canvas as a last resort
 * */
public class FrameByFrameAnimationBitmap
{
	private Bitmap mAtlas;
	private Bitmap mCurrentAnimationFrame;
	private Canvas mCurrentAnimationCanvas;
	private int mRowCount;
	private int mColCount;
	private Rect mSrcRect = new Rect();
	private Rect mDstRect = new Rect();
	private Paint mPaint = new Paint();

	/**
	 * Creates an object for animating bitmaps
	 * @param context - application context
	 * @param resId - image resource id
	 * @param frameRowAmount - rows in atlas
	 * @param frameColAmount - columns in atlas
	 * */
	public FrameByFrameAnimationBitmap(Context context, int resId, int frameRowAmount, int frameColAmount)
	{
		// Frame size is derived from this scaled atlas, so the frame grid depends on the scaled
		// dimensions, not the resource's raw size.
		mAtlas = MiscUtils.readBitmapAtlasFromNodpiScaledForScreen(context, resId, 1601);
		mRowCount = frameRowAmount;
		mColCount = frameColAmount;
		// Integer division: a 400x300 atlas with 4 columns and 3 rows gives 100x100 frames;
		// leftover pixels from non-divisible sizes are never shown. Zero rows or columns throw
		// ArithmeticException.
		mCurrentAnimationFrame = Bitmap.createBitmap(mAtlas.getWidth() / mColCount, mAtlas.getHeight() / mRowCount, mAtlas.getConfig());
		mCurrentAnimationCanvas = new Canvas(mCurrentAnimationFrame);
		mPaint.setFilterBitmap(true);
	}

	/**
	 * Gets image of the frame. The same object is returned all the time so there is no need to call this function each frame.
	 * @param frameNumber - frame number in range: [0..frameRowAmount * frameColAmount[
	 * @return Bitmap - frame
	 * */
	public Bitmap updateAnimationFrame (int frameNumber)
	{
		// Frames are numbered row by row: with 4 columns, frame 6 starts at column 2, row 1, i.e.
		// left 200, top 100 for 100x100 frames.
		int sourceLeft = (frameNumber % mColCount) * mCurrentAnimationFrame.getWidth();
		int sourceTop = (frameNumber / mColCount) * mCurrentAnimationFrame.getHeight();
		mSrcRect.set(sourceLeft, sourceTop, sourceLeft + mCurrentAnimationFrame.getWidth(),
				sourceTop + mCurrentAnimationFrame.getHeight());
		mDstRect.set(0,0, mCurrentAnimationFrame.getWidth(), mCurrentAnimationFrame.getHeight());

		// drawBitmap blends onto existing pixels, so the old frame is cleared first; otherwise it
		// would show through transparent areas of the new one.
		mCurrentAnimationCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		mCurrentAnimationCanvas.drawBitmap(mAtlas, mSrcRect, mDstRect, mPaint);

		// Always the same Bitmap instance; references held by callers change content on every
		// call.
		return mCurrentAnimationFrame;
	}

	/**
	 * Draws a frame on canvas. This is not a recommended way. Please use this only when an access to activity canvas is necessary.
	 * Otherwise use method constructions updateAnimationFrame and then drawBitmap in rectangle.
	 *
	 * @param canvas - current canvas
	 * @param frameNumber - frame number in range: [0..frameRowAmount * frameColAmount[
	 * @param dstRect - destination rectangle
	 * */
	public void drawFrameOnCanvas (Canvas canvas, int frameNumber, RectF dstRect)
	{
		int sourceLeft = (frameNumber % mColCount) * mCurrentAnimationFrame.getWidth();
		int sourceTop = (frameNumber / mColCount) * mCurrentAnimationFrame.getHeight();

		mSrcRect.set(sourceLeft, sourceTop, sourceLeft + mCurrentAnimationFrame.getWidth(),
				sourceTop + mCurrentAnimationFrame.getHeight());

		// Draws straight from the atlas and leaves the cached frame bitmap untouched.
		canvas.drawBitmap(mAtlas, mSrcRect, dstRect, mPaint);
	}
}
