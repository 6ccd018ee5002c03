/*
 * Slices a sprite atlas decoded from a resource into a grid of equal cells and draws one cell at a
 * time. Frames are numbered row by row across the grid. drawFrameOnCanvas scales the chosen cell
 * straight onto a caller's canvas. updateAnimationFrame copies the cell into one reused frame
 * bitmap and returns that same object on every call.
 */
package com.calrozo.sellebex24constants;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

public class FrameByFrameAnimationBitmap {

	private Bitmap mAtlas;
	/**
	 * Sized as the atlas width divided by colCount and the height divided by rowCount, which is
	 * also the cell size used for offsets. Callers must copy it if they need an earlier frame
	 * after the next update.
	 */
	private Bitmap mCurrentAnimationFrame;
	private Canvas mCurrentAnimationCanvas;
	private Rect mSrcRect = new Rect();
	private Rect mDstRect = new Rect();

	private int mRowCount;
	private int mColCount;

	private Paint mPaint = new Paint();

	public FrameByFrameAnimationBitmap(Resources resources, int textureId, int rowCount, int colCount)
	{
		mAtlas = BitmapFactory.decodeResource(resources, textureId);
		mRowCount = rowCount;
		mColCount = colCount;
		mCurrentAnimationFrame = Bitmap.createBitmap(mAtlas.getWidth() / mColCount,
				mAtlas.getHeight() / mRowCount, mAtlas.getConfig());
		mCurrentAnimationCanvas = new Canvas(mCurrentAnimationFrame);
		mPaint.setFilterBitmap(true);
	}

	/**
	 * Frame n sits at column n % colCount and row n / colCount; with 4 columns, frame 6 is column
	 * 2, row 1. The cell is scaled into canvasRect with bitmap filtering.
	 */
	public void drawFrameOnCanvas(Canvas canvas, int frameNumber, RectF canvasRect) {
		int column = frameNumber % mColCount;
		int row = frameNumber / mColCount;

		int leftBorderOffset = column * mCurrentAnimationFrame.getWidth();
		int topBorderOffset = row * mCurrentAnimationFrame.getHeight();

		mSrcRect.set(leftBorderOffset, topBorderOffset,
				leftBorderOffset + mCurrentAnimationFrame.getWidth(),
				topBorderOffset + mCurrentAnimationFrame.getHeight());

		canvas.drawBitmap(mAtlas, mSrcRect, canvasRect, mPaint);
	}

	public Bitmap updateAnimationFrame(int frameNumber) {

		//calculate offsets
		int column = frameNumber % mColCount;
		int row = frameNumber / mColCount;

		int leftBorderOffset = column * mCurrentAnimationFrame.getWidth();
		int topBorderOffset = row * mCurrentAnimationFrame.getHeight();

		mSrcRect.set(leftBorderOffset, topBorderOffset,
				leftBorderOffset + mCurrentAnimationFrame.getWidth(),
				topBorderOffset + mCurrentAnimationFrame.getHeight());
		mDstRect.set(0, 0, mCurrentAnimationFrame.getWidth(), mCurrentAnimationFrame.getHeight());

		//clear slice canvas
		mCurrentAnimationCanvas.drawColor(0x000000, PorterDuff.Mode.CLEAR);
		mCurrentAnimationCanvas.drawBitmap(mAtlas, mSrcRect, mDstRect, mPaint);

		return mCurrentAnimationFrame;
	}
}
