/*
 * Draws an audio level histogram into a bitmap shown by an ImageView, and lets the user pick a
 * range on it with two draggable selectors, pinch-zoom and horizontal scroll. Positions and the
 * visible zoom window are kept in histogram index units from 0 to HISTOGRAM_VALUES_COUNT; they are
 * turned into pixels to place the selectors and overlays, and into milliseconds for the fragment's
 * loop times and the time labels. In auto-slice mode a second bitmap shows start and end marks for
 * one slice per pad, and mSelectionMode picks whether the selectors edit the main range (0) or pad
 * mSelectionMode-1. One of the two init methods must run after the view has a size, because it
 * stores the fragment, sizes the bitmaps from getWidth and getHeight and draws the first frame.
 */
package com.calrozo.sellebex24base.projectsEditor;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.SystemClock;
import androidx.core.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24constants.Constants;
import com.calrozo.sellebex24constants.MiscUtils;

/**
 * Inflates its layout into itself and holds the drawing, zoom and selection state that every touch
 * handler and drawing method reads and updates.
 */
public class WaveformView extends LinearLayout {
    /**
     * The inflated layout is attached to this view, so the lookups in init search its children.
     */
    View mRootView;
    
    private ImageView mSampleView;
    private ImageView mAutoSliceView;

    private View mLeftSelector, mRightSelector;
    private View mLeftSelectorTouchableView, mRightSelectorTouchableView;

    private View mLeftOverlay,mRightOverlay;

    private TextView mStartTime, mEndTime;

    private Paint mSamplePaint;

    /**
     * Allocated in prepareBitmap at the view's current size; each canvas draws straight into its
     * bitmap, and both stay null until then.
     */
    private Bitmap mSampleBitmap, mAutoSliceBitmap;
    private Canvas mSampleCanvas, mAutoSliceCanvas;

    /**
     * Set to PorterDuff CLEAR in prepareBitmap, so a full-size rectangle drawn with it erases a
     * canvas to transparent.
     */
    private Paint mClearPaint = new Paint();

    private Context mContext;

    /**
     * Size of the histogram index space: zoom bounds and selection positions range from 0 to this
     * value.
     */
    public static final int HISTOGRAM_VALUES_COUNT = 30000;

    public static final int DEFAULT_MAX_SIZE_DP = 350;
    private ProjectsFragment mProjectsFragment;

    private ScaleGestureDetector mScaleDetector;

    /**
     * Visible window of histogram indexes; the sample view's full width shows mZoomStart to
     * mZoomEnd, and zoom and scroll keep mZoomEnd at or below HISTOGRAM_VALUES_COUNT.
     */
    private int mZoomStart, mZoomEnd;

    private Paint mAutoSlicePaint;

    /**
     * Main selection bounds as fractional histogram indexes; they are not rounded, so they survive
     * zooming better than pixel margins would.
     */
    private float mPositionStart, mPositionEnd;

    /**
     * 0 means the selectors edit the main range; any value k above 0 means they edit pad k-1 in
     * the auto-slice arrays.
     */
    private int mSelectionMode;

    /**
     * One entry per pad (Constants.LDP_NUM_SAMPLES entries), null until resetAutoSliceSelections
     * allocates them.
     */
    private float[] mAutoSliceSelectionStarts;
    private float[] mAutoSliceSelectionEnds;

    private boolean mIsSampleViewScaling = false;

    /**
     * Opened by ACTION_DOWN and closed by ACTION_UP or ACTION_CANCEL, so the gesture detector sees
     * only complete gestures that began on the sample view.
     */
    private boolean mIsScrollEventStarted = false;

    /**
     * True for single selection and false for auto-slice. It decides whether the parent scroll
     * container is locked during gestures and whether pad marks are drawn.
     */
    private boolean mIsMainVersion;

    private long mLastScaleEventTime = 0;

    /**
     * Pixel width of one histogram bar. Dividing the view width by it gives the number of bars.
     */
    private float mBarWidthPixels;

    public WaveformView(Context context) {
        super(context);
        init(context);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WaveformView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(21)
    public WaveformView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        mRootView = inflate(getContext(), R.layout.projects_waveform_view, this);

        mSampleView = (ImageView) mRootView.findViewById(R.id.projects_sound_selector);
        mAutoSliceView = (ImageView) mRootView.findViewById(R.id.waveform_autoslice_marks);
        mLeftSelector = mRootView.findViewById(R.id.projects_left_selector);
        mRightSelector = mRootView.findViewById(R.id.projects_right_selector);

        mLeftSelectorTouchableView = mRootView.findViewById(R.id.projects_left_selector_touchable_view);
        mRightSelectorTouchableView = mRootView.findViewById(R.id.projects_right_selector_touchable_view);

        // Both touch strips share one listener, which tells them apart by their "left" tag.
        mLeftSelectorTouchableView.setOnTouchListener(mOnSelectorMoveListener);
        mRightSelectorTouchableView.setOnTouchListener(mOnSelectorMoveListener);

        mLeftOverlay = mRootView.findViewById(R.id.projects_sound_selector_left_overlay);
        mRightOverlay = mRootView.findViewById(R.id.projects_sound_selector_right_overlay);

        mStartTime = (TextView) mRootView.findViewById(R.id.projects_sound_selector_start_time);
        mEndTime = (TextView) mRootView.findViewById(R.id.projects_sound_selector_end_time);

        // The listener saves the zoom window when a pinch begins and hands it to onSampleViewScale
        // with every scale event.
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            private int mInitialZoomStart, mInitialZoomEnd;

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                return onSampleViewScale(mInitialZoomStart, mInitialZoomEnd, detector);
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Stops the enclosing scroll container from scrolling while two fingers are
                // pinching.
                if (mIsMainVersion)
                    mProjectsFragment.getScrollViewContainer().setScrollable(false);
                mInitialZoomStart = mZoomStart;
                mInitialZoomEnd = mZoomEnd;
                mIsSampleViewScaling = true;

                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (mIsMainVersion)
                    mProjectsFragment.getScrollViewContainer().setScrollable(true);
                mIsSampleViewScaling = false;
                mLastScaleEventTime = SystemClock.elapsedRealtime();
            }
        });

        mGestureDetector = new GestureDetectorCompat(context, onGestureListener);

        mSampleView.setOnTouchListener(onSampleViewTouchListener);

        // getDimensionPixelSize rounds the dimension to a whole number of pixels.
        mBarWidthPixels = getResources().getDimensionPixelSize(R.dimen.ldp_histogram_bar_width);

        mContext = context;
    }

    private GestureDetectorCompat mGestureDetector;

    /**
     * The new window length is the window length at pinch start divided by the scale factor, so
     * spreading the fingers zooms in. The index under the focus keeps its fractional place across
     * the width. Example: window 0..30000, width 1000 px, focus at 250 px, factor 2: new length
     * 15000, start 0 + 7500 - 3750 = 3750, end 18750, and index 7500 stays under the finger.
     */
    private boolean onSampleViewScale(int initialZoomStart, int initialZoomEnd, ScaleGestureDetector detector) {
        float viewWidth = mSampleView.getWidth();

        float zoomCentre = detector.getFocusX();
        float zoomCentreFraction = zoomCentre / (float) viewWidth;
        float scaleFactor = detector.getScaleFactor();

        float zoomDelta = initialZoomEnd - initialZoomStart;
        int newZoomDelta = (int) (zoomDelta / scaleFactor);

        // Zooming out past the whole sample snaps to the full range instead of going past it.
        if (newZoomDelta > HISTOGRAM_VALUES_COUNT) {
            //Don't allow zoom to be more, than whole sample
            moveMarkersForZoom(0, HISTOGRAM_VALUES_COUNT);

            mZoomStart = 0;
            mZoomEnd = HISTOGRAM_VALUES_COUNT;

            generateHistogramBitmap();
            setOverlayWidths(true);
            return false;
        }

        float centreFraction = zoomCentreFraction * zoomDelta / zoomDelta;
        int zoomStart = initialZoomStart + (int) (centreFraction * zoomDelta) - (int) (newZoomDelta * centreFraction);
        int zoomEnd = zoomStart + newZoomDelta;

        // Windows narrower than 50 indexes are refused, and the current zoom stays as it is.
        if (zoomEnd - zoomStart < 50)
            return false;

        //Check if zoom reaches sample borders and keep its length
        if (zoomStart < 0) {
            zoomEnd += -zoomStart;
        }

        if (zoomEnd > HISTOGRAM_VALUES_COUNT) {
            zoomStart -= zoomEnd - HISTOGRAM_VALUES_COUNT;
        }

        if (zoomStart < 0)
            zoomStart = 0;
        if (zoomEnd > HISTOGRAM_VALUES_COUNT)
            zoomEnd = HISTOGRAM_VALUES_COUNT;

        // The selectors are placed for the new window. The call to setOverlayWidths with true then
        // only resizes the overlays and leaves the stored positions alone.
        moveMarkersForZoom(zoomStart, zoomEnd);

        mZoomStart = zoomStart;
        mZoomEnd = zoomEnd;
        setOverlayWidths(true);
        generateHistogramBitmap();
        // Returning false leaves the event unconsumed, so ScaleGestureDetector keeps adding to the
        // factor from the pinch start; that is why the window saved at onScaleBegin is used as the
        // base.
        return false;
    }

    /**
     * Turns the active selection into pixels for the given window: the left selector's left edge
     * goes to the start and the right selector's right edge goes to the end. Example: start 7500
     * in window 3750..18750 at 1000 px gives a margin of 250. Margins fall below 0 or past the
     * width when the selection lies outside the window.
     */
    private void moveMarkersForZoom(int zoomStart, int zoomEnd) {
        float positionStart = getActivePositionStart();
        float positionEnd = getActivePositionEnd();

        float leftSelectorPosition = ((float) positionStart - (float) zoomStart) / ((float) zoomEnd - (float) zoomStart) * mSampleView.getWidth();
        float rightSelectorPosition = ((float) positionEnd - (float) zoomStart) / ((float) zoomEnd - (float) zoomStart) * mSampleView.getWidth();

        FrameLayout.LayoutParams layoutLeft = (FrameLayout.LayoutParams) mLeftSelector.getLayoutParams();
        FrameLayout.LayoutParams layoutRight = (FrameLayout.LayoutParams) mRightSelector.getLayoutParams();

        layoutLeft.leftMargin = (int) leftSelectorPosition;
        layoutRight.leftMargin = (int) rightSelectorPosition - mRightSelector.getWidth();
    }

    /**
     * Takes the start as a fraction of the whole histogram, multiplies it by the sample's frame
     * count, and divides by 44.1 frames per millisecond. Example: position 15000 with 441000
     * frames gives 0.5 * 441000 / 44.1 = 5000 ms.
     */
    public int getSelectionTimeStartMs() {
        float startInSamples = mPositionStart / 30000;
        int startMs = (int) (startInSamples * mProjectsFragment.getNumFrames() / 44.1f);
        return startMs;
    }

    /**
     * Same conversion for one pad's slice start. padIndex must be inside the arrays, and the
     * arrays must already exist.
     */
    public int getSelectionTimeStartForPadMs(int padIndex) {
        float startInSamples = mAutoSliceSelectionStarts[padIndex] / 30000;
        int startMs = (int) (startInSamples * mProjectsFragment.getNumFrames() / 44.1f);
        return startMs;
    }

    public int getSelectionTimeEndMs() {
        float endInSamples = mPositionEnd / 30000;
        int endMs = (int) (endInSamples * mProjectsFragment.getNumFrames() / 44.1f);
        return endMs;
    }

    public int getSelectionTimeEndForPadMs(int padIndex) {
        float endInSamples = mAutoSliceSelectionEnds[padIndex] / 30000;
        int endMs = (int) (endInSamples * mProjectsFragment.getNumFrames() / 44.1f);
        return endMs;
    }

    /**
     * Only onScroll acts, moving the zoom window sideways. The other callbacks do nothing.
     */
    GestureDetector.OnGestureListener onGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        // distanceX is positive when the finger moves left. It becomes an index shift through
        // distanceX / width * window length, so dragging left moves the window later in the
        // sample.
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            float zoomDelta = mZoomEnd - mZoomStart;
            float indexDelta = distanceX / (float) mSampleView.getWidth() * zoomDelta;
            int indexDeltaInt = (int) indexDelta;

            // Shifts smaller than one index, zero included, are rounded outward to -1 or 1, so
            // every scroll event moves the window. Example: 3 px on a 1000 px view with a
            // 100-index window is 0.3, which becomes 1.
            if (indexDelta < 0) {
                if (indexDelta > -1) {
                    indexDeltaInt = -1;
                }
            } else {
                if (indexDelta < 1) {
                    indexDeltaInt = 1;
                }
            }

            int zoomStart = mZoomStart;
            int zoomEnd = mZoomEnd;

            if (indexDeltaInt > 0) {
                // Cuts the shift so the window ends exactly at HISTOGRAM_VALUES_COUNT. Example:
                // end 29990 with a shift of 20 becomes a shift of 10. The window length stays the
                // same.
                if (mZoomEnd + indexDeltaInt >= HISTOGRAM_VALUES_COUNT) {
                    indexDeltaInt -= mZoomEnd + indexDeltaInt - HISTOGRAM_VALUES_COUNT;
                }

                zoomEnd = mZoomEnd + indexDeltaInt;
                zoomStart = mZoomStart + indexDeltaInt;
            } else {
                // Mirror case: the shift becomes -mZoomStart, so the window stops at index 0 and
                // keeps its length.
                if (mZoomStart + indexDeltaInt <= 0) {
                    indexDeltaInt -= mZoomStart + indexDeltaInt;
                }

                zoomEnd = mZoomEnd + indexDeltaInt;
                zoomStart = mZoomStart + indexDeltaInt;
            }

            moveMarkersForZoom(zoomStart, zoomEnd);

            mZoomStart = zoomStart;
            mZoomEnd = zoomEnd;
            generateHistogramBitmap();
            setOverlayWidths(true);

            // Locks the parent scroll container while the waveform is being dragged; the touch
            // listener unlocks it on UP or CANCEL.
            if (mIsMainVersion)
                mProjectsFragment.getScrollViewContainer().setScrollable(false);


            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };

    /**
     * Every event goes to the scale detector. Only events from ACTION_DOWN onward go to the
     * gesture detector. Returning true keeps the rest of the touch stream coming to this view.
     */
    OnTouchListener onSampleViewTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            mScaleDetector.onTouchEvent(event);

            if (mIsScrollEventStarted || event.getAction() == MotionEvent.ACTION_DOWN) {
                mIsScrollEventStarted = true;
                mGestureDetector.onTouchEvent(event);
            }

            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                mIsScrollEventStarted = false;
                if (mIsMainVersion)
                    mProjectsFragment.getScrollViewContainer().setScrollable(true);
            }

            return true;
        }
    };




    /**
     * Drags whichever selector belongs to the touched strip and does nothing until a fragment is
     * set. The MOVE and UP checks read the tag of the selector itself, so the left selector view
     * must also carry the "left" tag to be clamped as the left one.
     */
    View.OnTouchListener mOnSelectorMoveListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (mProjectsFragment != null) {

                View selectedView;

                if (v.getTag().equals("left"))
                    selectedView = mLeftSelector;
                else
                    selectedView = mRightSelector;

                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) selectedView.getLayoutParams();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Puts the unchanged params back and refreshes overlays, positions and
                        // times so the display matches before the drag starts.
                        selectedView.setLayoutParams(layoutParams);
                        setOverlayWidths(false);
                        setSelectionTime();
                        if (mIsMainVersion)
                            mProjectsFragment.getScrollViewContainer().setScrollable(false);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Centres the selector on the finger's raw x. It is clamped to the view
                        // first and then against the other selector.
                        layoutParams.leftMargin = (int) event.getRawX() - selectedView.getWidth() / 2;
                        checkMargins(layoutParams, selectedView);
                        if (selectedView.getTag().equals("left"))
                            checkMarginsLeftSelector(layoutParams, selectedView);
                        else
                            checkMarginsRightSelector(layoutParams, selectedView);
                        selectedView.setLayoutParams(layoutParams);
                        setOverlayWidths(false);
                        setSelectionTime();
                        break;
                    case MotionEvent.ACTION_UP:
                        layoutParams.leftMargin = (int) event.getRawX() - selectedView.getWidth() / 2;
                        checkMargins(layoutParams, selectedView);
                        if (selectedView.getTag().equals("left"))
                            checkMarginsLeftSelector(layoutParams, selectedView);
                        else
                            checkMarginsRightSelector(layoutParams, selectedView);
                        selectedView.setLayoutParams(layoutParams);
                        setOverlayWidths(false);
                        setSelectionTime();
                        if (mIsMainVersion)
                            mProjectsFragment.getScrollViewContainer().setScrollable(true);
                        break;
                    // CANCEL only unlocks scrolling and then falls through to default, leaving the
                    // position as it was on the last MOVE.
                    case MotionEvent.ACTION_CANCEL:
                        if (mIsMainVersion)
                            mProjectsFragment.getScrollViewContainer().setScrollable(true);
                    default:
                        break;
                }
            }
            return true;
        }
    };

    /**
     * Keeps the right selector's right edge at least 2 px past the left selector's left edge.
     * Example: left margin 100 and width 30 give a minimum margin of 72, so the right edge sits at
     * 102.
     */
    private void checkMarginsRightSelector(FrameLayout.LayoutParams layoutParams, View selectedView) {
        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) mLeftSelector.getLayoutParams();

        if (layoutParams.leftMargin < layoutParams2.leftMargin - mRightSelector.getWidth() + 2) {
            layoutParams.leftMargin = layoutParams2.leftMargin - mRightSelector.getWidth() + 2;
        }
    }

    /**
     * Keeps the left selector's margin no more than 2 px short of the right selector's right edge.
     * The width used is the right selector's.
     */
    private void checkMarginsLeftSelector(FrameLayout.LayoutParams layoutParams, View selectedView) {
        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) mRightSelector.getLayoutParams();
        if (layoutParams.leftMargin > layoutParams2.leftMargin + mRightSelector.getWidth() - 2) {
            layoutParams.leftMargin = layoutParams2.leftMargin + mRightSelector.getWidth() - 2;
        }
    }

    /**
     * Integer division rounds index down to a multiple of xor, so every start inside the same
     * block reads the same entry. Example: 1234 with 8 gives 1232.
     */
    private int findBestMatchingIndex(int index, int xor) {
        return index / xor * xor;
    }

    private float getXbyPosition (float position) {
        return getXbyPosition(mZoomStart, mZoomEnd, position);
    }

    /**
     * Maps a histogram index to an x pixel in the given window. It is the inverse of the
     * pixel-to-position formula in setOverlayWidths.
     */
    private float getXbyPosition (float zoomStart, float zoomEnd, float position) {
        return (float) (position - zoomStart) / (zoomEnd - zoomStart) * mSampleView.getWidth();
    }

    /**
     * Draws one bar centred on middle, reaching value * amplOffset pixels above and below it.
     * alpha runs from 0 to 1 and is scaled to 0 to 255 for the paint.
     */
    private void drawValue(float value, float amplOffset, float middle, float barStart, float barEnd, float height, float alpha) {
        // Keep quiet bars at least 2 pixels high
        if (value * amplOffset < 2) {
            value = 2f / amplOffset;
        }

        float top = value * amplOffset + middle;
        float low = middle - value * amplOffset;

        mSamplePaint.setAlpha((int) (255.0f * alpha));
        mSampleCanvas.drawRect(barStart, height - top, barEnd, height - low, mSamplePaint);
    }

    /**
     * Erases the sample bitmap and draws bars for the current zoom window. It needs prepareBitmap
     * to have run and a fragment that supplies audio values and their maximum.
     */
    public void generateHistogramBitmap() {
        final long beginTime = SystemClock.elapsedRealtime();
        int width = getWidth();
        int height = getHeight();

        mSampleCanvas.drawRect(0,0,
                mSampleCanvas.getWidth(),
                mSampleCanvas.getHeight(),
                mClearPaint);

        final int zoomDelta = mZoomEnd - mZoomStart;
        final float barWidthInSamples = 1;
        // iterations is the bar count and barDensity is bars per pixel. step is histogram entries
        // per bar. Example: width 1000 with 4 px bars gives 250 bars, density 0.25, and in a 30000
        // window step is 120.
        final float iterations = width / mBarWidthPixels;
        final float barDensity = (float) iterations / (float) width;
        final float step = (float) zoomDelta / (float) width / barDensity;
        // Scales levels so the maximum value fills half the height on each side of middle.
        // Example: height 400 with maximum 10000 gives 0.02, so 10000 reaches 200 px up and 200 px
        // down.
        final float amplOffset = height / mProjectsFragment.getMaxAudioValue() / 2.0f;
        final float middle = (float) height / 2;

        // Example: 30000 / (250 - 1) is about 120.48, rounded up to a block of 128 on the next
        // line.
        final float samplesPerBar = (mZoomEnd - mZoomStart) / ((float) width * barDensity - 1);

        int howToSmoothByNumSamples = getNearestBiggerPowerOf2(samplesPerBar);

        // Neighbouring bars fade in as zoom moves away from the current power of 2
        float neighbourAlpha = 0;

        if (howToSmoothByNumSamples > 1) {
            float dashedPartWidth = (float) howToSmoothByNumSamples / 2;
            // With a block of 128 (half 64) and 120.48 entries per bar: 1 - 56.48 / 64 is about
            // 0.12. The alpha nears 1 as entries per bar falls toward half the block and reaches 0
            // at the full block.
            neighbourAlpha = 1 - (samplesPerBar - dashedPartWidth) / dashedPartWidth;
        }

        // Draws one bar fewer than width * barDensity. Each rectangle spans two bar widths, so it
        // overlaps the next bar.
        for (int i = 0; i < (width * barDensity) - 1 ; i++) {
            int arrayPos = findBestMatchingIndex(mZoomStart + (int) (i * step), howToSmoothByNumSamples);

            float barStart = (float) i / barDensity;
            float barEnd = (float) (i + barWidthInSamples) / barDensity;

            float barWidth = barEnd - barStart;
            int[] audioValues = mProjectsFragment.getAudioValues();
            float value = audioValues[arrayPos];

            // While smoothing, the entries half a block before and after are drawn faintly under
            // the main bar, within bounds 0 to HISTOGRAM_VALUES_COUNT.
            if (howToSmoothByNumSamples > 1) {
                int prevIndex = arrayPos - howToSmoothByNumSamples / 2;
                int nextIndex = arrayPos + howToSmoothByNumSamples / 2;

                if (prevIndex >= 0) {
                    drawValue(audioValues[prevIndex], amplOffset, middle, barStart, barEnd + barWidth, height, neighbourAlpha);
                }

                if (nextIndex < HISTOGRAM_VALUES_COUNT) {
                    drawValue(audioValues[nextIndex], amplOffset, middle, barStart, barEnd + barWidth, height, neighbourAlpha);
                }
            }

            drawValue(value, amplOffset, middle, barStart, barEnd + barWidth, height, 1f);
        }

        // The bitmap was changed in place, so the ImageView must be told to redraw it.
        mSampleView.invalidate();

        if (!mIsMainVersion)
            generateAutoSliceAreaBitmap();

        MiscUtils.log("Generate sample bitmap took: " + (SystemClock.elapsedRealtime() - beginTime), false );
    }

    /**
     * Returns the start the selectors edit now: the main start in mode 0, otherwise pad
     * mSelectionMode-1's slice start.
     */
    private float getActivePositionStart() {
        float positionStart = mPositionStart;

        if (mSelectionMode > 0) {
            positionStart = mAutoSliceSelectionStarts[mSelectionMode-1];
        }
        return positionStart;
    }

    private float getActivePositionEnd() {
        float positionEnd = mPositionEnd;

        if (mSelectionMode > 0) {
            positionEnd = mAutoSliceSelectionEnds[mSelectionMode-1];
        }
        return positionEnd;
    }

    /**
     * Returns the smallest power of 2 that is not below value, and 1 for any value up to 1.
     * Example: 120.48 gives 128 and 64 gives 64.
     */
    private int getNearestBiggerPowerOf2(float value) {
        int result = 1;

        while (result < value) {
            result *= 2;
        }

        return result;
    }


    /**
     * Keeps the whole selector inside this view's width.
     */
    private void checkMargins(FrameLayout.LayoutParams layoutParams, View selectedView) {
        if (layoutParams.leftMargin < 0)
            layoutParams.leftMargin = 0;
        if (layoutParams.leftMargin > (getWidth() - selectedView.getWidth()))
            layoutParams.leftMargin = getWidth() - selectedView.getWidth();
    }

    /**
     * Each call makes new bitmaps at the view's current size, which must not be zero for
     * Bitmap.createBitmap, and points both ImageViews at them. It reads a colour through the
     * fragment, so the fragment must be set first.
     */
    public void prepareBitmap() {
        int width = getWidth();
        int height = getHeight();
        mSampleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mAutoSliceBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        mSamplePaint = new Paint();
        mSamplePaint.setFilterBitmap(true);
        mSamplePaint.setAntiAlias(true);
        mSamplePaint.setColor(Color.WHITE);
        mSamplePaint.setStyle(Paint.Style.FILL);

        mAutoSlicePaint = new Paint();
        mAutoSlicePaint.setFilterBitmap(true);
        mAutoSlicePaint.setAntiAlias(true);
        mAutoSlicePaint.setColor(mProjectsFragment.getResources().getColor(R.color.ldp_color_blue));
        mAutoSlicePaint.setStyle(Paint.Style.FILL);

        mSampleCanvas = new Canvas(mSampleBitmap);
        mAutoSliceCanvas = new Canvas(mAutoSliceBitmap);

        mClearPaint.setColor(Color.TRANSPARENT);
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));


        mSampleView.setImageBitmap(mSampleBitmap);
        mAutoSliceView.setImageBitmap(mAutoSliceBitmap);
    }

    /**
     * Erases the mark bitmap, then draws two thin vertical lines for each pad at its slice start
     * and end. The lines are blue in mode 0 and light grey while a pad is being edited.
     */
    public void generateAutoSliceAreaBitmap() {
        // Line width is 0.7 dp in pixels, and never less than 2 px.
        float newWidthPx = MiscUtils.dpToPx(mProjectsFragment.getActivity(), (float) 0.7);
        if (newWidthPx < 2)
            newWidthPx = 2;

        mAutoSliceCanvas.drawRect(0,0,
                mAutoSliceCanvas.getWidth(),
                mAutoSliceCanvas.getHeight(),
                mClearPaint);

        // The bitmap is cleared before this return, so no old marks stay when there are no slices.
        if (mAutoSliceSelectionStarts == null || mAutoSliceSelectionEnds == null) {
            return;
        }

        final float height = mAutoSliceCanvas.getHeight();

        final float rangeDelta = mPositionEnd - mPositionStart;

        for (int i = 0; i < Constants.LDP_NUM_SAMPLES; i++) {
            final float startX = getXbyPosition(mAutoSliceSelectionStarts[i]);
            final float endX = getXbyPosition(mAutoSliceSelectionEnds[i]);

            if (mSelectionMode == 0) {
                mAutoSlicePaint.setColor(
                        getResources().getColor(R.color.ldp_color_blue)
                );
            } else {
                mAutoSlicePaint.setColor(
                        getResources().getColor(R.color.ldp_grey_light)
                );
            }

            mAutoSliceCanvas.drawRect(startX, 0,
                    startX + newWidthPx,
                    height,
                    mAutoSlicePaint);

            mAutoSliceCanvas.drawRect(endX, 0,
                    endX + newWidthPx,
                    height,
                    mAutoSlicePaint);
        }
    }

    //Set width of overlays, that means, how much is selected time for sound clip
    private void setOverlayWidths(boolean isZoomEvent) {
        // Left overlay width equals the left selector's margin. Right overlay runs from the right
        // selector's right edge to the view's right edge. When isZoomEvent is false, those pixel
        // edges are also written back as positions. Example: margin 250 in window 3750..18750 at
        // 1000 px gives 250 / 1000 * 15000 + 3750 = 7500.
        FrameLayout.LayoutParams layoutParamsLeftOverlay = (FrameLayout.LayoutParams) mLeftOverlay.getLayoutParams();

        FrameLayout.LayoutParams layoutParamsLeftSelector = (FrameLayout.LayoutParams) mLeftSelector.getLayoutParams();

        FrameLayout.LayoutParams layoutParamsRightOverlay = (FrameLayout.LayoutParams) mRightOverlay.getLayoutParams();

        FrameLayout.LayoutParams layoutParamsRightSelector = (FrameLayout.LayoutParams) mRightSelector.getLayoutParams();

        // The main range is saved before it is rewritten, so pad slices can be rescaled from it at
        // the end.
        float oldStart = mPositionStart;
        float oldEnd = mPositionEnd;

        // A selector outside the view gets a zero-width overlay, and its stored position is left
        // as it is.
        if (layoutParamsLeftSelector.leftMargin < 0 || layoutParamsLeftSelector.leftMargin > mSampleView.getWidth()) {
            layoutParamsLeftOverlay.width = 0;
        } else {
            layoutParamsLeftOverlay.width = layoutParamsLeftSelector.leftMargin;

            if (!isZoomEvent) {
                float startPosition = (float) layoutParamsLeftSelector.leftMargin / (float) mSampleView.getWidth() * (float) (mZoomEnd - mZoomStart) + mZoomStart;

                if (mSelectionMode == 0) {
                    mPositionStart = startPosition;
                } else {
                    mAutoSliceSelectionStarts[mSelectionMode - 1] = startPosition;
                }
            }
        }

        if (layoutParamsRightSelector.leftMargin + mRightSelector.getWidth() < 0
                || layoutParamsRightSelector.leftMargin + mRightSelector.getWidth() > mSampleView.getWidth()) {
            layoutParamsRightOverlay.width = 0;
        } else {
            layoutParamsRightOverlay.width = getWidth() -
                    layoutParamsRightSelector.leftMargin -
                    mRightSelector.getWidth();

            if (!isZoomEvent) {
                float endPosition = (float) (layoutParamsRightSelector.leftMargin + mRightSelector.getWidth()) / (float) mSampleView.getWidth() * (float) (mZoomEnd - mZoomStart) + mZoomStart;

                if (mSelectionMode == 0) {
                    mPositionEnd = endPosition;
                } else {
                    mAutoSliceSelectionEnds[mSelectionMode - 1] = endPosition;
                }
            }
        }

        // When both selectors lie past the same edge, the whole window is outside the selection,
        // so the left overlay covers the full width.
        if (layoutParamsRightSelector.leftMargin + mRightSelector.getWidth() < 0 &&
                layoutParamsLeftSelector.leftMargin + mLeftSelector.getWidth() < 0
                ||
                layoutParamsLeftSelector.leftMargin > mSampleView.getWidth() &&
                        layoutParamsRightSelector.leftMargin + mRightSelector.getWidth() > mSampleView.getWidth()) {
            layoutParamsLeftOverlay.width = mSampleView.getWidth();
        }

        mLeftOverlay.setLayoutParams(layoutParamsLeftOverlay);
        mRightOverlay.setLayoutParams(layoutParamsRightOverlay);

        if (!mIsMainVersion) {
            // Pads follow main-range changes; while a pad is being edited, only that pad changed
            // and no rescale is needed.
            if (mSelectionMode == 0) {
                recountAutoSliceSelections(oldStart, oldEnd);
            }
            generateAutoSliceAreaBitmap();
        }
    }

    /**
     * Converts the active range to milliseconds, sends it to the fragment as the next loop and
     * shows both times in seconds.
     */
    private void setSelectionTime() {
        int timeStartMs = getSelectionTimeStartMs();
        int timeEndMs = getSelectionTimeEndMs();

        if (mSelectionMode > 0) {
            int padIndex = mSelectionMode - 1;

            timeStartMs = getSelectionTimeStartForPadMs(padIndex);
            timeEndMs = getSelectionTimeEndForPadMs(padIndex);
        }

        mProjectsFragment.setNextLoopStartAndEnd(timeStartMs, timeEndMs);

        mStartTime.setText(MiscUtils.msToSecMillisecTime(timeStartMs) + "s");
        mEndTime.setText(MiscUtils.msToSecMillisecTime(timeEndMs) + "s");
    }

    /**
     * The fragment must be stored before the reset, because drawing and time conversion both read
     * it.
     */
    public void initForSingleSelection(ProjectsFragment projectsFragment) {
        mProjectsFragment = projectsFragment;
        mIsMainVersion = true;

        resetForNewSample();
    }

    /**
     * resetForNewSample runs while the slice arrays may still be null, which the mark drawing
     * allows. The slices are then built from the fresh full-range selection and redrawn.
     */
    public void initForAutoSliceMode(ProjectsFragment projectsFragment) {
        mIsMainVersion = false;
        mProjectsFragment = projectsFragment;
        resetForNewSample();
        resetAutoSliceSelection();
    }

    public void resetForNewSample() {
        // Full zoom first, so the first histogram drawn shows the whole sample.
        resetZoom();

        prepareBitmap();
        generateHistogramBitmap();

        resetSelectorsLayout();
    }

    /**
     * Puts the selectors at both ends of the sample view. setOverlayWidths(false) then reads
     * positions back from those margins, giving 0 and HISTOGRAM_VALUES_COUNT when the sample view
     * fills this view.
     */
    public void resetSelectorsLayout() {
        mPositionStart = 0;
        mPositionEnd = HISTOGRAM_VALUES_COUNT;
        mZoomStart = 0;
        mZoomEnd = HISTOGRAM_VALUES_COUNT;
        mSelectionMode = 0;

        FrameLayout.LayoutParams layoutParamsRightSelector = (FrameLayout.LayoutParams) mRightSelector.getLayoutParams();

        layoutParamsRightSelector.leftMargin = mSampleView.getWidth() - mRightSelector.getWidth();
        mRightSelector.requestLayout();

        FrameLayout.LayoutParams layoutParamsLeftSelector = (FrameLayout.LayoutParams) mLeftSelector.getLayoutParams();

        layoutParamsLeftSelector.leftMargin = 0;
        mLeftSelector.requestLayout();

        setOverlayWidths(false);

        setSelectionTime();
    }

    /**
     * Keeps the current width and caps the height at maxSizeDp converted to pixels. It uses the
     * laid-out size, so it must run after layout.
     */
    public void setMaxFixedHeight(Context context, int maxSizeDp) {
        int width = getWidth();
        int height = getHeight();

        int maxSize = (int) MiscUtils.dpToPx(context, maxSizeDp);

        if (height > maxSize) {
            height = maxSize;
        }

        setLayoutParams(new LayoutParams(width, height));
    }

    public void resetAutoSliceSelection() {
        resetAutoSliceSelections();
        generateHistogramBitmap();
    }

    /**
     * Makes zeroed slice arrays and splits the main range evenly among the pads. If the sample,
     * counted in whole seconds, holds at least 5 s per pad, the selection end is first scaled so
     * the selection lasts 5 s per pad.
     */
    public void resetAutoSliceSelections() {
        mAutoSliceSelectionStarts = new float[Constants.LDP_NUM_SAMPLES];
        mAutoSliceSelectionEnds = new float[Constants.LDP_NUM_SAMPLES];

        float selectionRange = mPositionEnd - mPositionStart;

        if (mProjectsFragment.getNumFrames() / 44100 >= 5 * Constants.LDP_NUM_SAMPLES) {
            // Target seconds divided by the current end time in seconds. Example: target 20 s and
            // end at 60 s give 1/3, so end 30000 becomes 10000.
            float timeMultiplier = 5 * Constants.LDP_NUM_SAMPLES / (float) ((float) getSelectionTimeEndMs() / 1000);

            mPositionEnd = mPositionEnd * timeMultiplier;

            selectionRange = mPositionEnd - mPositionStart;

            FrameLayout.LayoutParams layoutParamsRightSelector = (FrameLayout.LayoutParams) mRightSelector.getLayoutParams();

            // Places the right selector against the whole histogram range, which matches the full
            // window left by the reset.
            layoutParamsRightSelector.leftMargin = (int) (((float) mSampleView.getWidth() * ((float) mPositionEnd / HISTOGRAM_VALUES_COUNT)) - mRightSelector.getWidth());
            mRightSelector.requestLayout();

            setOverlayWidths(false);
            setSelectionTime();
        }

        for (int i = 0; i < Constants.LDP_NUM_SAMPLES; i++) {
            // Pad i covers start + range * i / N to start + range * (i + 1) / N. Example: range
            // 10000 split among 4 pads puts pad 1 at 2500..5000.
            mAutoSliceSelectionStarts[i] = mPositionStart + selectionRange*((float) i / Constants.LDP_NUM_SAMPLES);
            mAutoSliceSelectionEnds[i] = mPositionStart + selectionRange*((float) (i + 1) / Constants.LDP_NUM_SAMPLES);
        }
    }

    /**
     * Keeps each slice boundary at the same relative place after the main range moves. Example:
     * old 0..10000, new 2000..6000: boundary 2500 sits at 0.25 and becomes 3000.
     */
    public void recountAutoSliceSelections(float oldStart, float oldEnd) {
        if (mAutoSliceSelectionStarts == null || mAutoSliceSelectionEnds == null) {
            return;
        }

        final float newSelectionRange = mPositionEnd - mPositionStart;
        final float oldSelectionRange = oldEnd - oldStart;

        for (int i = 0; i < Constants.LDP_NUM_SAMPLES; i++) {
            final float startInPercents = (mAutoSliceSelectionStarts[i] - oldStart) / oldSelectionRange;
            mAutoSliceSelectionStarts[i] = startInPercents*newSelectionRange + mPositionStart;

            final float endInPercents = (mAutoSliceSelectionEnds[i] - oldStart) / oldSelectionRange;
            mAutoSliceSelectionEnds[i] = endInPercents*newSelectionRange + mPositionStart;
        }
    }

    /**
     * Moves the selectors to the chosen range in the current window. setOverlayWidths(true)
     * updates the overlays without overwriting the exact stored positions with rounded margins.
     */
    public void setSelectionMode(int selectionMode) {
        mSelectionMode = selectionMode;
        FrameLayout.LayoutParams layoutParamsLeftSelector = (FrameLayout.LayoutParams) mLeftSelector.getLayoutParams();
        FrameLayout.LayoutParams layoutParamsRightSelector = (FrameLayout.LayoutParams) mRightSelector.getLayoutParams();

        Log.e("DP24", "setSelectionMode: " + selectionMode);

        if (mSelectionMode == 0) {
            layoutParamsLeftSelector.leftMargin = (int) getXbyPosition(mPositionStart);
            layoutParamsRightSelector.leftMargin = (int) getXbyPosition(mPositionEnd) - mRightSelector.getWidth();

            setOverlayWidths(true);
        } else {
            int padIndex = mSelectionMode-1;

            layoutParamsLeftSelector.leftMargin = (int) getXbyPosition(mAutoSliceSelectionStarts[padIndex]);
            layoutParamsRightSelector.leftMargin = (int) getXbyPosition(mAutoSliceSelectionEnds[padIndex]) - mRightSelector.getWidth();

            setOverlayWidths(true);
        }

        setSelectionTime();
    }

    /**
     * Shortens the main selection to durationMs from its start. It does nothing when the selection
     * is already shorter. It then either zooms around the new selection or keeps the current
     * window.
     */
    public void selectFragmentByDuration(float durationMs, boolean rezoomKeepingSelStart) {
        int selTimeStartMs = getSelectionTimeStartMs();
        int selTimeEndMs = getSelectionTimeEndMs();

        int selTimeDelta = selTimeEndMs - selTimeStartMs;

        if (selTimeDelta < durationMs) {
            return;
        }

        float totalSampleLengthMs = (float) mProjectsFragment.getNumFrames() / 44.1f;
        // Milliseconds become histogram indexes by their share of the whole sample. Example: 500
        // ms of a 10000 ms sample is 1500 indexes.
        float selectedFragmentLengthSamples = durationMs / totalSampleLengthMs * 30000;

        float oldStart = mPositionStart;
        float oldEnd = mPositionEnd;

        mPositionEnd = mPositionStart + selectedFragmentLengthSamples;

        // If the new end runs past the histogram, it is pinned at the last index and the start
        // moves back, so the length holds.
        if ((int) mPositionEnd >= HISTOGRAM_VALUES_COUNT) {
            mPositionEnd = HISTOGRAM_VALUES_COUNT - 1;
            mPositionStart = mPositionEnd - selectedFragmentLengthSamples;
        }

        if (!mIsMainVersion)
            recountAutoSliceSelections(oldStart, oldEnd);

        // Leaves one selection length of margin on each side. Example: start 6000 and length 1500
        // give window 4500..9000, with the selection in the middle third.
        int newZoomStart = (int) (mPositionStart - selectedFragmentLengthSamples);
        int newZoomEnd = (int) (mPositionEnd + selectedFragmentLengthSamples);

        if (newZoomStart < 0)
            newZoomStart = 0;
        if (newZoomEnd > HISTOGRAM_VALUES_COUNT)
            newZoomEnd = HISTOGRAM_VALUES_COUNT;

        if (!rezoomKeepingSelStart) {
            newZoomStart = mZoomStart;
            newZoomEnd = mZoomEnd;
        }

        // Selectors are placed for the new window before the fields change. setOverlayWidths(true)
        // keeps the exact positions just computed.
        moveMarkersForZoom(newZoomStart, newZoomEnd);

        mZoomStart = newZoomStart;
        mZoomEnd = newZoomEnd;

        setOverlayWidths(true);
        generateHistogramBitmap();

        if (!mIsMainVersion)
            generateAutoSliceAreaBitmap();

        setSelectionTime();
    }

    /**
     * Shows the whole histogram, from 0 to HISTOGRAM_VALUES_COUNT.
     */
    void resetZoom() {
        mZoomStart = 0;
        mZoomEnd = HISTOGRAM_VALUES_COUNT;
    }

    /**
     * Drops the context and fragment references. After this the selector touch listener ignores
     * events, and the methods that call the fragment must not run.
     */
    public void recycle() {
        mContext = null;
        mProjectsFragment = null;
    }
}
