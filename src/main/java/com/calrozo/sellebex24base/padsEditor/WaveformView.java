/*
 * Draws an audio waveform into a bitmap and lets the user pick a range on it with two draggable
 * selectors, pinch to zoom and drag to scroll. Every position shares one scale of 0 to
 * HISTOGRAM_VALUES_COUNT histogram values: the selection, the zoom window, the crop limits, the
 * playback line and the auto-slice bounds. Selector pixel margins are converted to and from that
 * scale through the current zoom window. Touch handlers move the zoom window or the selector
 * margins. setOverlayWidths then derives positions and shading, and generateHistogramBitmap
 * redraws the waveform with fade and volume applied. One of the init methods must run first,
 * because it supplies the audio data and creates the canvases that drawing uses.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24constants.Constants;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ShapeDrawableUtils;
import com.calrozo.myutillibrary.otherUtils.ViewUtils;

public class WaveformView extends LinearLayout {
    /**
     * Length of the shared position scale. Selection, zoom, crop and slice values all lie in
     * 0..30000, and audio value indices are compared against it.
     */
    public static final int HISTOGRAM_VALUES_COUNT = 30000;

    public static final int DEFAULT_MAX_SIZE_DP = 192;

    View mRootView;

    /**
     * True when set up by initForSingleSelection. When false (auto-slice or empty file), each
     * redraw also repaints the slice marks, and main-selection changes rescale the slices.
     */
    private boolean mIsMainVersion;

    private ImageView mSampleView;
    private ImageView mAutoSliceView;
    private Bitmap mSampleBitmap;
    private Canvas mSampleCanvas;
    private Bitmap mAutoSliceBitmap;
    private Canvas mAutoSliceCanvas;
    private Paint mSamplePaint;
    private Paint mFadeLinePaint;
    private Paint mAutoSlicePaint;

    private View mLeftSelector;
    private View mRightSelector;
    private View mLeftSelectorTouchableView;
    private View mRightSelectorTouchableView;
    private View mLeftSelectorArea;
    private View mRightSelectorArea;
    private View mLeftOverlay;
    private View mRightOverlay;

    private TextView mStartTime;
    private TextView mEndTime;

    private TextView mTimeStartExternal;
    private TextView mTimeEndExternal;

    private FrameLayout mTimeLine;

    private OnSelectorMoveListener mOnSelectorMoveListener;
    private OnZoomScrollListener mOnZoomScrollListener;

    private Context mContext;

    private float mBarWidthPixels;

    /**
     * Per-slice bounds in histogram units, LDP_NUM_SAMPLES entries each. They stay null until
     * resetAutoSliceSelections runs, and the null check in recount and draw relies on that.
     */
    private float[] mAutoSliceSelectionStarts;
    private float[] mAutoSliceSelectionEnds;

    /**
     * Main selection in histogram units, kept as floats so repeated pixel-to-position conversions
     * do not accumulate rounding.
     */
    private float mPositionStart = 0;
    private float mPositionEnd = HISTOGRAM_VALUES_COUNT;

    /**
     * Crop limits set by limitToSelectedFragment. A value of -1 means no limit, and zoom, scroll
     * and reset all clamp to them when they are 0 or more.
     */
    private int mPositionStartCrop;
    private int mPositionEndCrop;

    private Paint mClearPaint = new Paint();

    private ScaleGestureDetector mScaleDetector;
    private boolean mIsSampleViewScaling = false;

    private boolean mIsScrollEventStarted = false;

    private long mLastScaleEventTime = 0;

    private int mZoomStart; //start of visible area in histogram values
    private int mZoomEnd; //end of visible area in histogram values

    private GestureDetectorCompat mGestureDetector;

    private Path mModulationLinePath = new Path();

    /**
     * Playback position in histogram units, placed on screen by moveMarkersForZoom.
     */
    private int mPositionTimeLine = 0;

    private boolean mIsEmptyFile = false;

    /**
     * Audio data taken from the pad editor's shared state. Index i is compared with histogram
     * position i, and the maximum scales bar heights.
     */
    private int[] mAudioValues;
    private float mMaxAudioValue;
    private long mNumFrames;

    private boolean mIsRecycled = false;

    /**
     * Fade lengths as fractions of the selection length, passed to processFadeInOutValue on each
     * redraw.
     */
    private float mFadeIn = 0;
    private float mFadeOut = 0;
    private float mMasterVolume = 1.0f;

    interface OnSelectorMoveListener {
        void onSelectorMoved();
    }

    interface OnZoomScrollListener {
        void onZoomedOrScrolled();
    }

    public void setOnSelectorMoveListener(OnSelectorMoveListener listener) {
        mOnSelectorMoveListener = listener;
    }

    public void setOnZoomScrollListener(OnZoomScrollListener listener) {
        mOnZoomScrollListener = listener;
    }

    /**
     * Each constructor ends in init, so inflation and listener wiring happen for every way the
     * view is created.
     */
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

    public WaveformView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // Inflates the layout with this view as the parent, so the child views found below are
        // descendants of this layout.
        mRootView = inflate(getContext(), R.layout.projects_waveform_view, this);
        mSampleView  = (ImageView) mRootView.findViewById(R.id.projects_sound_selector);
        mAutoSliceView  = (ImageView) mRootView.findViewById(R.id.waveform_autoslice_marks);
        mLeftSelector  = mRootView.findViewById(R.id.projects_left_selector);
        mRightSelector  = mRootView.findViewById(R.id.projects_right_selector);

        // selector areas
        mLeftSelectorArea = mRootView.findViewById(R.id.waveform_view_start_selector_area);
        mRightSelectorArea = mRootView.findViewById(R.id.waveform_view_end_selector_area);
        // The two selector handles get a solid blue background with rounded corners of radius
        // space_x1by4 on opposite sides, so they mirror each other.
        int cornersR = getResources().getDimensionPixelSize(R.dimen.space_x1by4);
        mLeftSelectorArea.setBackgroundDrawable(ShapeDrawableUtils.generateRoundedCornersSolidShape(
                getResources().getColor(R.color.ldp_color_blue),
                0,0,0,cornersR,cornersR,0));
        mRightSelectorArea.setBackgroundDrawable(ShapeDrawableUtils.generateRoundedCornersSolidShape(
                getResources().getColor(R.color.ldp_color_blue),
                0,0,cornersR,0,0,cornersR));


        mLeftSelectorTouchableView  = mRootView.findViewById(R.id.projects_left_selector_touchable_view);
        mRightSelectorTouchableView  = mRootView.findViewById(R.id.projects_right_selector_touchable_view);
        // The touchable views, not the selectors themselves, receive the drag events. Their tag
        // ("left" or otherwise) decides which selector moves.
        mLeftSelectorTouchableView.setOnTouchListener(mOnSelectorMoveTouchListener);
        mRightSelectorTouchableView.setOnTouchListener(mOnSelectorMoveTouchListener);

        mLeftOverlay  = mRootView.findViewById(R.id.projects_sound_selector_left_overlay);
        mRightOverlay  = mRootView.findViewById(R.id.projects_sound_selector_right_overlay);

        mStartTime = (TextView) mRootView.findViewById(R.id.projects_sound_selector_start_time);
        mEndTime = (TextView) mRootView.findViewById(R.id.projects_sound_selector_end_time);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            // Zoom window at gesture start. onScale computes every step from these values rather
            // than from the latest zoom, so repeated steps do not compound.
            private int mInitialZoomStart, mInitialZoomEnd;

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                mIsSampleViewScaling = false;
                mLastScaleEventTime = SystemClock.elapsedRealtime();
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mInitialZoomStart = mZoomStart;
                mInitialZoomEnd = mZoomEnd;
                mIsSampleViewScaling = true;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (mOnZoomScrollListener != null) {
                    mOnZoomScrollListener.onZoomedOrScrolled();
                }
                // Returning false from onSampleViewScale keeps the detector from accepting the
                // event, so getScaleFactor stays relative to the span at gesture start, which
                // matches the initial zoom captured in onScaleBegin.
                return onSampleViewScale(mInitialZoomStart, mInitialZoomEnd, detector);
            }
        });

        // Instantiate the gesture detector with the
        // given context and an implementation of
        // GestureDetector.OnGestureListener
        mGestureDetector = new GestureDetectorCompat(context, onGestureListener);

        // Only the waveform image handles zoom and scroll. Selector handles have their own
        // listener.
        mSampleView.setOnTouchListener(onSampleViewTouchListener);

        // Pixel width of one waveform bar. It sets how many bars fit across the view and so how
        // many histogram values each bar covers.
        mBarWidthPixels = getResources().getDimensionPixelSize(R.dimen.ldp_histogram_bar_width);

        mTimeLine = (FrameLayout) mRootView.findViewById(R.id.projects_time_position);

        this.mContext = context;
    }

    /**
     * After this call the internal time labels are hidden, but setSelectionTime still fills them
     * and then copies their text to the external views.
     */
    public void setExternalTimeViews(TextView timeStartExternal, TextView timeEndExternal) {
        mTimeStartExternal = timeStartExternal;
        mTimeEndExternal = timeEndExternal;

        mStartTime.setVisibility(GONE);
        mEndTime.setVisibility(GONE);
    }

    /**
     * Switches the data getters to a silent one-value array, zero maximum and zero frames without
     * touching the stored audio data, then rebuilds everything.
     */
    public void initForEmptyFile() {
        mIsEmptyFile = true;
        resetForNewSample();
    }

    /**
     * Data fields must be set before resetForNewSample, because that call draws the waveform from
     * them straight away.
     */
    public void initForSingleSelection(PadEditor padEditor) {
        mMaxAudioValue = padEditor.getSharedState().maxAudioValue;
        mAudioValues = padEditor.getSharedState().audioValues;
        mNumFrames = padEditor.getSharedState().numFrames;
        mIsEmptyFile = false;
        mIsMainVersion = true;
        resetForNewSample();
    }

    /**
     * resetAutoSliceSelection runs after the reset so the slices divide the fresh full-range
     * selection, and then redraws with the slice marks.
     */
    public void initForAutoSliceMode(PadEditor padEditor) {
        mIsMainVersion = false;
        mIsEmptyFile = false;
        mMaxAudioValue = padEditor.getSharedState().maxAudioValue;
        mAudioValues = padEditor.getSharedState().audioValues;
        mNumFrames = padEditor.getSharedState().numFrames;
        resetForNewSample();
        resetAutoSliceSelection();
    }

    /**
     * After this the selector touch listener ignores all events.
     */
    public void recycle() {
        mContext = null;
        mIsRecycled = true;
    }

    public void resetAutoSliceSelection() {
        resetAutoSliceSelections();
        generateHistogramBitmap();
    }

    /**
     * Crop limits are cleared first so resetZoom and resetSelectorsLayout open the full range.
     * Bitmaps are recreated at the current view size before drawing.
     */
    public void resetForNewSample() {
        mPositionStartCrop = -1;
        mPositionEndCrop = -1;
        resetZoom();
        prepareBitmap();
        generateHistogramBitmap();
        resetSelectorsLayout();
    }

    /**
     * Shows the whole range, or only the cropped part when limits are set.
     */
    public void resetZoom() {
        mZoomStart = 0;
        mZoomEnd = HISTOGRAM_VALUES_COUNT;
        if (mPositionStartCrop >= 0) {
            mZoomStart = mPositionStartCrop;
        }
        if (mPositionEndCrop >= 0) {
            mZoomEnd = mPositionEndCrop;
        }
    }

    /**
     * Caps the view's current height at maxHeightDp converted to pixels and keeps its current
     * width. It relies on the view having been laid out; before layout both are 0. The layout
     * params type must match the parent, which the flag selects. Returns the applied height.
     */
    public int setMaxFixedHeight(Context context, int maxHeightDp, boolean isInsideLinearLayout) {
        int width = getWidth();
        int height = getHeight();
        int maxHeight = (int)MiscUtils.dpToPx(context, maxHeightDp);
        if (height > maxHeight) {
            height = maxHeight;
        }

        if (isInsideLinearLayout) {
            this.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        } else {
            this.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        }
        return height;
    }

    /**
     * Maps a histogram position to a pixel x in the sample image through the current zoom window.
     */
    private float getXbyPosition(float position) {
        return getXbyPosition(mZoomStart, mZoomEnd, position);
    }

    /**
     * Linear map from the zoom window to the image width. Example: zoom 10000..20000, position
     * 15000, width 600 gives 0.5 × 600 = 300. Positions outside the window give negative x or x
     * beyond the width.
     */
    private float getXbyPosition(float zoomStart, float zoomEnd, float position) {
        float x = ((position - zoomStart) / (zoomEnd - zoomStart)) * mSampleView.getWidth();
        return x;
    }

    /**
     * Places both selectors and the playback line for a given zoom window. The right selector's
     * margin is its x minus its own width, so its right edge marks the selection end. It edits the
     * layout params in place without calling setLayoutParams.
     */
    private void moveMarkersForZoom(int zoomStart, int zoomEnd) {
        float xStart = (getActivePositionStart() - zoomStart) / (zoomEnd - zoomStart) * mSampleView.getWidth();
        float xEnd = (getActivePositionEnd() - zoomStart) / (zoomEnd - zoomStart) * mSampleView.getWidth();

        float xTimeLine = (float) (mPositionTimeLine - zoomStart) / (float) (zoomEnd - zoomStart) * mSampleView.getWidth();

        FrameLayout.LayoutParams layoutParamsLeftSelector = (FrameLayout.LayoutParams) mLeftSelector.getLayoutParams();
        FrameLayout.LayoutParams layoutParamsRightSelector = (FrameLayout.LayoutParams) mRightSelector.getLayoutParams();

        layoutParamsLeftSelector.leftMargin = (int) xStart;
        layoutParamsRightSelector.leftMargin = (int) xEnd - mRightSelector.getWidth();

        FrameLayout.LayoutParams layoutParamsTimeLine = (FrameLayout.LayoutParams) mTimeLine.getLayoutParams();
        layoutParamsTimeLine.leftMargin = (int) xTimeLine;
    }

    /**
     * mSelectionMode 0 means the main selection; n > 0 means auto-slice n-1. Both getters pick
     * from the arrays or the main fields accordingly.
     */
    private float getActivePositionStart() {
        if (mSelectionMode > 0) {
            return mAutoSliceSelectionStarts[mSelectionMode - 1];
        } else {
            return mPositionStart;
        }
    }

    private float getActivePositionEnd() {
        if (mSelectionMode > 0) {
            return mAutoSliceSelectionEnds[mSelectionMode - 1];
        } else {
            return mPositionEnd;
        }
    }

    /**
     * Pinch zoom about the focus point, computed from the zoom window captured at gesture start.
     * Example: initial 0..30000, scale factor 2 gives a size of 15000. With focus at x 300 of 600
     * the fraction is 0.5, so start = 0 + 15000 − 7500 = 7500 and end = 22500, and the value under
     * the finger stays put.
     */
    private boolean onSampleViewScale(int scaleViewInitialZoomStart, int scaleViewInitialZoomEnd, ScaleGestureDetector scaleGestureDetector) {
        float viewWidth = (float) mSampleView.getWidth();

        float center = scaleGestureDetector.getFocusX();

        float scaleFactor = scaleGestureDetector.getScaleFactor();

        // zooming IN means that side view (zoom) area decreases, and zooming OUT means that it increases

        float initialZoomAreaSize = scaleViewInitialZoomEnd - scaleViewInitialZoomStart;
        int currentZoomAreaSize = (int)(initialZoomAreaSize / scaleFactor);

        // Zooming out past the whole range snaps straight to 0..30000 rather than clamping edge by
        // edge.
        if (currentZoomAreaSize > HISTOGRAM_VALUES_COUNT) {
            int zoomStart = 0;
            int zoomEnd = HISTOGRAM_VALUES_COUNT;
            moveMarkersForZoom(zoomStart, zoomEnd);
            mZoomStart = zoomStart;
            mZoomEnd = zoomEnd;
            generateHistogramBitmap();
            setOverlayWidths(true);
            return false;
        }

        // if scaleFactor is more than 1, zoom is decreased

        float scaleFactor2 = (center / viewWidth) * initialZoomAreaSize / initialZoomAreaSize;
        int currentZoomStart = scaleViewInitialZoomStart + (int)(initialZoomAreaSize * scaleFactor2) - (int)(scaleFactor2 * currentZoomAreaSize);
        int currentZoomEnd = currentZoomStart + currentZoomAreaSize;

        // if we've zoomed enough
        if ((currentZoomEnd - currentZoomStart) < 50) {
            return false;
        }


        // First the window is shifted back inside 0..30000, keeping its size. Then the crop limits
        // are applied, and finally it is hard-clamped, which can shrink it.
        if (currentZoomStart < 0) {
            currentZoomEnd += -currentZoomStart;
        }
        if (currentZoomEnd > HISTOGRAM_VALUES_COUNT) {
            currentZoomStart -= currentZoomEnd - HISTOGRAM_VALUES_COUNT;
        }
        if (mPositionStartCrop >= 0 && currentZoomStart < mPositionStartCrop) {
            currentZoomStart = mPositionStartCrop;
        }
        if (mPositionEndCrop >= 0 && currentZoomEnd >= mPositionEndCrop) {
            currentZoomEnd = mPositionEndCrop;
        }

        if (currentZoomStart < 0) {
            currentZoomStart = 0;
        }
        if (currentZoomEnd > HISTOGRAM_VALUES_COUNT) {
            currentZoomEnd = HISTOGRAM_VALUES_COUNT;
        }

        // make zoom
        moveMarkersForZoom(currentZoomStart, currentZoomEnd);

        mZoomStart = currentZoomStart;
        mZoomEnd = currentZoomEnd;

        setOverlayWidths(true);

        generateHistogramBitmap();
        return false;
    }

    /**
     * Feeds every event to the scale detector. The scroll detector only receives streams that
     * began with ACTION_DOWN here, until UP or CANCEL. The parent's scrolling is blocked for that
     * span so the parent cannot take the drag.
     */
    View.OnTouchListener onSampleViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ViewUtils.blockParentScrollView(WaveformView.this);
            }
            mScaleDetector.onTouchEvent(event);

            if (mIsScrollEventStarted || event.getAction() == MotionEvent.ACTION_DOWN) {
                mIsScrollEventStarted = true;
                mGestureDetector.onTouchEvent(event);
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                ViewUtils.unblockParentScrollView(WaveformView.this);
                mIsScrollEventStarted = false;
            }
            // Returning true keeps the rest of the gesture coming to this view.
            return true;
        }
    };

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

        // distanceX is in pixels and positive when content should move toward later values. It is
        // converted to histogram values at the current zoom. Fractions below one value become ±1
        // so slow drags still move. Example: width 600, window 6000, distanceX 30 gives 300
        // values.
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            float scrollDistanceNumSamplesInt = distanceX / mSampleView.getWidth() * (mZoomEnd - mZoomStart);
            int scrollDistanceNumSamples = (int)scrollDistanceNumSamplesInt;
            if (scrollDistanceNumSamplesInt < 0) {
                if (scrollDistanceNumSamplesInt > -1) {
                    scrollDistanceNumSamples = -1;
                }
            } else {
                if (scrollDistanceNumSamplesInt < 1) {
                    scrollDistanceNumSamples = 1;
                }
            }

            int zoomEnd = mZoomEnd;
            int zoomStart = mZoomStart;

            if (scrollDistanceNumSamples > 0) {
                // The shift is shortened so the window's end stops at 30000 or at the end crop,
                // keeping its width. Example: end 29990 shifting 100 is cut to 10.
                if (mZoomEnd + scrollDistanceNumSamples >= HISTOGRAM_VALUES_COUNT) {
                    scrollDistanceNumSamples -= (mZoomEnd + scrollDistanceNumSamples - HISTOGRAM_VALUES_COUNT);
                }
                if (mPositionEndCrop >= 0 && mZoomEnd + scrollDistanceNumSamples >= mPositionEndCrop) {
                    scrollDistanceNumSamples -= (mZoomEnd + scrollDistanceNumSamples - mPositionEndCrop);
                }
                zoomEnd = mZoomEnd + scrollDistanceNumSamples;
                zoomStart = mZoomStart + scrollDistanceNumSamples;
            } else {
                // Mirror case: the start stops at 0 or at the start crop.
                if (mZoomStart + scrollDistanceNumSamples <= 0) {
                    scrollDistanceNumSamples -= (mZoomStart + scrollDistanceNumSamples);
                }
                if (mPositionStartCrop >= 0 && mZoomStart + scrollDistanceNumSamples < mPositionStartCrop) {
                    scrollDistanceNumSamples -= (mZoomStart + scrollDistanceNumSamples - mPositionStartCrop);
                }
                zoomEnd = mZoomEnd + scrollDistanceNumSamples;
                zoomStart = mZoomStart + scrollDistanceNumSamples;
            }

            moveMarkersForZoom(zoomStart, zoomEnd);

            mZoomStart = zoomStart;
            mZoomEnd = zoomEnd;

            generateHistogramBitmap();

            setOverlayWidths(true);

            if (mOnZoomScrollListener != null) {
                mOnZoomScrollListener.onZoomedOrScrolled();
            }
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
     * Drags a selector handle. The listener is notified on every event before any checks. The new
     * margin centres the selector on the raw screen x of the touch, then is clamped to the view
     * and kept from crossing the other selector.
     */
    View.OnTouchListener mOnSelectorMoveTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mIsRecycled) {
                return true;
            }

            if (mOnSelectorMoveListener != null) {
                mOnSelectorMoveListener.onSelectorMoved();
            }
            View selector;
            if (v.getTag().equals("left")) {
                selector = mLeftSelector;
            } else {
                selector = mRightSelector;
            }

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) selector.getLayoutParams();
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    layoutParams.leftMargin = (int) event.getRawX() - selector.getWidth() / 2;
                    checkMargins(layoutParams, selector);
                    if (selector.getTag().equals("left")) {
                        checkMarginsLeftSelector(layoutParams, selector);
                    } else {
                        checkMarginsRightSelector(layoutParams, selector);
                    }
                    selector.setLayoutParams(layoutParams);
                    setOverlayWidths(false);
                    setSelectionTime();
                    // Fades depend on the selection bounds, so the waveform is only redrawn while
                    // dragging when a fade is active.
                    if (mFadeIn != 0 || mFadeOut != 0) {
                        generateHistogramBitmap();
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    ViewUtils.blockParentScrollView(WaveformView.this);
                    selector.setLayoutParams(layoutParams);
                    setOverlayWidths(false);
                    setSelectionTime();
                    break;
                case MotionEvent.ACTION_UP:
                    ViewUtils.unblockParentScrollView(WaveformView.this);
                    layoutParams.leftMargin = (int) event.getRawX() - selector.getWidth() / 2;
                    checkMargins(layoutParams, selector);
                    if (selector.getTag().equals("left")) {
                        checkMarginsLeftSelector(layoutParams, selector);
                    } else {
                        checkMarginsRightSelector(layoutParams, selector);
                    }
                    selector.setLayoutParams(layoutParams);
                    setOverlayWidths(false);
                    setSelectionTime();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    ViewUtils.unblockParentScrollView(WaveformView.this);
                    break;
            }
            return true;
        }
    };


    /**
     * Puts both selectors at the view edges (or the crop limits) and switches back to the main
     * selection. The right selector's margin is the image width minus its width, so its right edge
     * meets the view's right edge.
     */
    public void resetSelectorsLayout() {
        mPositionStart = 0;
        mPositionEnd = HISTOGRAM_VALUES_COUNT;

        mZoomStart = 0;
        mZoomEnd = HISTOGRAM_VALUES_COUNT;

        if (mPositionStartCrop >= 0) {
            mZoomStart = mPositionStartCrop;
            mPositionStart = mPositionStartCrop;
        }
        if (mPositionEndCrop >= 0) {
            mZoomEnd = mPositionEndCrop;
            mPositionEnd = mPositionEndCrop;
        }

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
     * Bitmaps are at least 1×1 because Bitmap.createBitmap rejects zero sizes, which getWidth and
     * getHeight return before layout. Call this again after a size change so drawing matches the
     * view.
     */
    public void prepareBitmap() {
        int width = getWidth();
        int height = getHeight();

        if (width < 1) width = 1;
        if (height < 1) height = 1;

        mSampleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mAutoSliceBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        mSamplePaint = new Paint();
        mSamplePaint.setFilterBitmap(true);
        mSamplePaint.setAntiAlias(true);
        mSamplePaint.setColor(Color.WHITE);
        mSamplePaint.setStyle(Paint.Style.STROKE);
        mSamplePaint.setStrokeWidth(mBarWidthPixels);

        mFadeLinePaint = new Paint();
        mFadeLinePaint.setFilterBitmap(true);
        mFadeLinePaint.setAntiAlias(true);
        mFadeLinePaint.setColor(getResources().getColor(R.color.ldp_main_background_light));
        mFadeLinePaint.setStyle(Paint.Style.FILL);

        mAutoSlicePaint = new Paint();
        mAutoSlicePaint.setFilterBitmap(true);
        mAutoSlicePaint.setAntiAlias(true);
        mAutoSlicePaint.setColor(getResources().getColor(R.color.ldp_color_blue));
        mAutoSlicePaint.setStyle(Paint.Style.FILL);

        mSampleCanvas = new Canvas(mSampleBitmap);
        mAutoSliceCanvas = new Canvas(mAutoSliceBitmap);

        mClearPaint.setColor(Color.TRANSPARENT);
        // CLEAR mode wipes pixels to transparent, so drawing a full rect with this paint resets a
        // canvas before each redraw.
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mSampleView.setImageBitmap(mSampleBitmap);
        mAutoSliceView.setImageBitmap(mAutoSliceBitmap);
    }

    /**
     * Splits the main selection into LDP_NUM_SAMPLES equal slices. With 4 slices over 0..30000,
     * slice 1 would be 7500..15000.
     */
    public void resetAutoSliceSelections() {
        mAutoSliceSelectionStarts = new float[Constants.LDP_NUM_SAMPLES];
        mAutoSliceSelectionEnds = new float[Constants.LDP_NUM_SAMPLES];

        float sliceIntervalHistogram = mPositionEnd - mPositionStart;

        // if the sample is longer than the auto-slice limit, shrink the selection end
        if (getNumFrames() / 44.1f  >= Constants.LDP_NUM_SAMPLES * 5669) {
            float finalDurationSec = Constants.LDP_NUM_SAMPLES * 5669.0f / 1000;
            float currentDurationSec = (float)getSelectionTimeEndMs()/ 1000;
            float zoomCoeffficient = finalDurationSec / currentDurationSec;
            mPositionEnd = mPositionEnd * zoomCoeffficient;
            sliceIntervalHistogram = mPositionEnd - mPositionStart;

            FrameLayout.LayoutParams layoutParamsRightSelector = (FrameLayout.LayoutParams) mRightSelector.getLayoutParams();
            // The right selector is placed assuming the full 0..30000 window, then overlays and
            // times are refreshed for the shortened selection.
            layoutParamsRightSelector.leftMargin = (int) (((float) mSampleView.getWidth()) * (mPositionEnd / HISTOGRAM_VALUES_COUNT) - mRightSelector.getWidth());
            mRightSelector.requestLayout();

            setOverlayWidths(false);
            setSelectionTime();
        }

        for (int i = 0; i < Constants.LDP_NUM_SAMPLES; i++) {
            mAutoSliceSelectionStarts[i] = mPositionStart + (float)i / (float)Constants.LDP_NUM_SAMPLES * sliceIntervalHistogram;
            mAutoSliceSelectionEnds[i] = mPositionStart + (float)(i + 1) / (float)Constants.LDP_NUM_SAMPLES * sliceIntervalHistogram;
        }
    }

    /**
     * Rescales every slice from the old main selection to the current one, keeping each slice's
     * relative place. Example: old 0..30000, new 0..15000 maps a bound at 7500 to 3750.
     */
    public void recountAutoSliceSelections(float outerSelectorPositionStart, float outerSelectorPositionEnd) {
        if (mAutoSliceSelectionStarts == null || mAutoSliceSelectionEnds == null) {
            return;
        }
        float innerSelectionSize = mPositionEnd - mPositionStart;
        float outerSelectionSize = outerSelectorPositionEnd - outerSelectorPositionStart;
        for (int i = 0; i < Constants.LDP_NUM_SAMPLES; i++) {
            mAutoSliceSelectionStarts[i] = mPositionStart + ((mAutoSliceSelectionStarts[i] - outerSelectorPositionStart) / outerSelectionSize) * innerSelectionSize;
            mAutoSliceSelectionEnds[i] = mPositionStart + ((mAutoSliceSelectionEnds[i] - outerSelectorPositionStart) / outerSelectionSize) * innerSelectionSize;
        }
    }

    /**
     * Redraws the slice marks: clears the overlay bitmap, then draws a bar at least 2 px wide at
     * each slice start and end through the current zoom. Marks are blue while the main selection
     * is edited and grey while a single slice is.
     */
    public void generateAutoSliceAreaBitmap() {
        float realSliceLineWidth = 0.7f; //in dp
        float sliceLineWidth = MiscUtils.dpToPx(getContext(), realSliceLineWidth);
        if (sliceLineWidth < 2.0f) {
            sliceLineWidth = 2.0f;
        }


        mAutoSliceCanvas.drawRect(0,0, mAutoSliceCanvas.getWidth(), mAutoSliceCanvas.getHeight(), mClearPaint);

        if (mAutoSliceSelectionStarts == null || mAutoSliceSelectionEnds == null) {
            return;
        }

        float h = mAutoSliceCanvas.getHeight();
        float xStart, xEnd;
        for (int i = 0; i < Constants.LDP_NUM_SAMPLES; i++) {
            xStart = getXbyPosition(mAutoSliceSelectionStarts[i]);
            xEnd = getXbyPosition(mAutoSliceSelectionEnds[i]);

            if (mSelectionMode == 0) {
                mAutoSlicePaint.setColor(getResources().getColor(R.color.ldp_color_blue));
            } else {
                mAutoSlicePaint.setColor(getResources().getColor(R.color.ldp_grey_light));
            }

            mAutoSliceCanvas.drawRect(xStart, 0, xStart + sliceLineWidth, h, mAutoSlicePaint);
            mAutoSliceCanvas.drawRect(xEnd, 0, xEnd + sliceLineWidth, h, mAutoSlicePaint);
        }

    }

    /**
     * These three getters return silent placeholders while mIsEmptyFile is set, so drawing and
     * time math work without loaded audio.
     */
    private float getMaxAudioValue() {
        return mIsEmptyFile ? 0 : mMaxAudioValue;
    }

    private int[] getAudioValues() {
        return mIsEmptyFile ? new int[]{0} : mAudioValues;
    }

    private long getNumFrames() {
        return mIsEmptyFile ? 0 : mNumFrames;
    }

    /**
     * Line coordinate buffers reused across redraws and only reallocated when they must grow. Four
     * floats describe one vertical line.
     */
    float[] mainLines;
    float[] alphaLines;
    /**
     * Redraws the waveform for the current zoom window. Each bar samples one histogram value
     * snapped to a power-of-two grid. Example: width 600 and bar width 3 give 200 bars, step 150
     * over 0..30000, xForDrawMax 199, step2 ≈150.75, grid 256. Snapping keeps the same indices
     * chosen while scrolling.
     */
    public void generateHistogramBitmap() {
        long t = SystemClock.elapsedRealtime();

        int width = this.getWidth();
        int height = this.getHeight();

        MiscUtils.log("Generating waveform bitmap. Width: " + width + ", height: " + height, false);

        mSampleCanvas.drawRect(0,0, mSampleCanvas.getWidth(), mSampleCanvas.getHeight(), mClearPaint);

        int visibleAreaValuesCount = mZoomEnd - mZoomStart;

        float nBarsPerScreen = (float)width / mBarWidthPixels;
        // Equals 1 / bar width, so dividing a bar number by it gives pixels: bar x sits at x × bar
        // width.
        float histogramBarsWidthK = nBarsPerScreen / width;

        float step = visibleAreaValuesCount / (float)width / histogramBarsWidthK;

        // Scales audio values so the maximum value reaches half the height, above and below the
        // centre line.
        float kY = height / getMaxAudioValue() / 2;
        float halfH =  height / 2.0f;

        MiscUtils.log("nBarsPerScreen: " + nBarsPerScreen + ", histogramBarsWidthK: " + histogramBarsWidthK + "step: " + step + ", kY: " + kY, false);

        float yBegin = height;

        float alpha1 = 0.0f;
        float alphaFade1 = 0.0f;

        float audioValueFadeIn;
        float fadedValue;
        float barWidth;
        float currentPos;

        float audioValue;

        int bestIndex;
        int shiftedBestIndex;

        int audioValues[] = getAudioValues();

        float visibleAreaValuesCountF = (float)(mZoomEnd - mZoomStart);
        float xForDrawMax = (float)(width * histogramBarsWidthK - 1);

        float step2 = visibleAreaValuesCountF / xForDrawMax;

        int subSampleWidth = getNearestBiggerPowerOf2(step2);

        if (subSampleWidth > 1) {
            // Opacity of the extra half-grid bars. It is 1 when step2 is just above half the grid
            // and falls to 0 as step2 reaches the grid. Example: (150.75 − 128) / 128 ≈ 0.18 gives
            // alpha ≈ 0.82. This lets extra detail fade in and out smoothly between grid levels.
            alpha1 = 1.0f - (step2 - (float)(subSampleWidth / 2.0f)) / (float)(subSampleWidth / 2.0f);
        } else {
            alpha1 = 0.0f;
        }

        // Selection bounds as fractions 0..1, the same units timeMsFromIndex returns, so they can
        // be compared directly.
        float startTime = mPositionStart / (float) HISTOGRAM_VALUES_COUNT;
        float endTime = mPositionEnd / (float) HISTOGRAM_VALUES_COUNT;

        mModulationLinePath.rewind();
        boolean isModulationLinePathStarted = false;
        float modulationLinePathLastX = 0;

        // One main line per bar and up to two alpha lines per bar, hence the doubled buffer.
        int mainLinesCount = (int)Math.ceil(xForDrawMax) * 4;
        int alphaLines2Count = mainLinesCount * 2;
        if (mainLines == null || mainLinesCount > mainLines.length) {
            mainLines = new float[mainLinesCount];
        }
        if (alphaLines == null || alphaLines2Count > alphaLines.length) {
            alphaLines = new float[alphaLines2Count];
        }
        int mainLinesIdx = 0;
        int alphaLinesIdx = 0;

        for (float x = 0; x < xForDrawMax; x++) {
            bestIndex = findBestMatchingIndex((int)(x * step) + mZoomStart, subSampleWidth);
            currentPos = x / histogramBarsWidthK;
            barWidth = (x + 1) / histogramBarsWidthK - (x / histogramBarsWidthK);

            if (audioValues != null) {
                if (bestIndex < audioValues.length) {
                    audioValue = audioValues[bestIndex];
                } else {
                    audioValue = 0;
                }
            } else {
                MiscUtils.log("Error generating waveform: audioValues == null!", true);
                break;
            }

            // Draw fade-in/fade-out line
            audioValueFadeIn = 1;
            // Fade gain on a constant 1 gives the height of the fade curve at this bar. y = height
            // − gain × height, so full gain touches the top.
            audioValueFadeIn = (float) processFadeInOutValue(audioValueFadeIn, timeMsFromIndex(bestIndex), mFadeIn, mFadeOut, startTime, endTime);
            float fadeLineYPosition = height - (audioValueFadeIn * height);

            // The fade area polygon starts at the bottom at the first bar inside the selection. It
            // adds a point only where the snapped index is a multiple of 20, which thins the path.
            if (timeMsFromIndex(bestIndex) >= startTime && timeMsFromIndex(bestIndex) <= endTime) {
                if (!isModulationLinePathStarted) {
                    mModulationLinePath.moveTo(currentPos, yBegin);
                    isModulationLinePathStarted = true;
                }
                if (bestIndex % 20 == 0) {
                    modulationLinePathLastX = (x + 1) / histogramBarsWidthK + barWidth;
                    mModulationLinePath.lineTo(modulationLinePathLastX, fadeLineYPosition);
                }
            }



            // When bars skip values, the values half a grid before and after the chosen index are
            // also drawn in the same column, using alpha1 opacity.
            if (subSampleWidth > 1) {
                shiftedBestIndex = bestIndex - subSampleWidth / 2;
                if (shiftedBestIndex >= 0) {
                    if (shiftedBestIndex < audioValues.length) {
                        alphaFade1 = audioValues[shiftedBestIndex];
                    } else {
                        alphaFade1 = 0;
                    }
                    addLineValue(alphaLines, alphaLinesIdx, (float) (processFadeInOutValue(alphaFade1, timeMsFromIndex(bestIndex), mFadeIn, mFadeOut, startTime, endTime) * mMasterVolume), kY, halfH, currentPos, yBegin);
                    alphaLinesIdx++;
                }

                shiftedBestIndex = bestIndex + subSampleWidth / 2;
                if (shiftedBestIndex < HISTOGRAM_VALUES_COUNT) {
                    if (shiftedBestIndex < audioValues.length) {
                        alphaFade1 = audioValues[shiftedBestIndex];
                    } else {
                        alphaFade1 = 0;
                    }
                    addLineValue(alphaLines, alphaLinesIdx, (float) (processFadeInOutValue(alphaFade1, timeMsFromIndex(bestIndex), mFadeIn, mFadeOut, startTime, endTime) * mMasterVolume), kY, halfH, currentPos, yBegin);
                    alphaLinesIdx++;
                }
            }

            fadedValue = (float) (processFadeInOutValue(audioValue, timeMsFromIndex(bestIndex), mFadeIn, mFadeOut, startTime, endTime) * mMasterVolume);
            addLineValue(mainLines, mainLinesIdx, fadedValue, kY, halfH, currentPos, yBegin);
            mainLinesIdx++;
        }

        // Closes the fade polygon down to the bottom at its last point and fills it beneath the
        // waveform lines.
        mModulationLinePath.lineTo(modulationLinePathLastX, height);
        mModulationLinePath.close();
        mSampleCanvas.drawPath(mModulationLinePath, mFadeLinePaint);

        mSamplePaint.setAlpha(255);
        // drawLines takes a float count, so line counts are shifted left by 2, that is × 4.
        mSampleCanvas.drawLines(mainLines, 0, mainLinesIdx << 2, mSamplePaint);

        mSamplePaint.setAlpha((int)(255.0f * alpha1));
        mSampleCanvas.drawLines(alphaLines, 0, alphaLinesIdx << 2, mSamplePaint);

        mSampleView.invalidate();
        if (!mIsMainVersion) {
            generateAutoSliceAreaBitmap();
        }
        t = SystemClock.elapsedRealtime() - t;
        MiscUtils.log("Generate sample bitmap took: " + t, false);
    }

    /**
     * Despite its name, this returns the index as a fraction of HISTOGRAM_VALUES_COUNT: 15000
     * gives 0.5.
     */
    private float timeMsFromIndex(int index) {
        return (float) (index / (double) HISTOGRAM_VALUES_COUNT);
    }

    /**
     * Rectangle form of the bar geometry in addLineValue, with the paint alpha set from the alpha
     * argument before drawing.
     */
    private void drawValue(float audioValue, float kY, float halfH, float left, float right, float yBegin, float alpha) {
        float minHeightToDraw = 2.0f / kY;
        float barFadedHeight = audioValue;

        if (barFadedHeight * kY < 2.0f) {
            barFadedHeight = minHeightToDraw;
        }

        float h1 = halfH + barFadedHeight * kY;
        float h2 = halfH - barFadedHeight * kY;
        mSamplePaint.setAlpha((int)(alpha * 255.0f));
        mSampleCanvas.drawRect(left, yBegin - h1, right, yBegin - h2, mSamplePaint);
    }

    /**
     * Writes one vertical line centred on halfH. Heights below 2 px are raised to 2 px each side,
     * so silence still shows a 4 px mark. Example: height 200, max 1000, kY 0.1, value 500 gives y
     * 50..150.
     */
    private void addLineValue(float[] lines, int iterator, float audioValue, float kY, float halfH, float currentPos, float yBegin) {
        float minHeightToDraw = 2.0f / kY;
        float barFadedHeight = audioValue;

        if (barFadedHeight * kY < 2.0f) {
            barFadedHeight = minHeightToDraw;
        }

        float h1 = halfH + barFadedHeight * kY;
        float h2 = halfH - barFadedHeight * kY;
        lines[iterator * 4 + 0] = currentPos;
        lines[iterator * 4 + 1] = yBegin - h1;
        lines[iterator * 4 + 2] = currentPos;
        lines[iterator * 4 + 3] = yBegin - h2;
    }

    /**
     * Rounds the index down to a multiple of width: 1000 with width 256 gives 768.
     */
    private int findBestMatchingIndex(int index, int width) {
        int bestIndex = index / width * width;
        return bestIndex;
    }

    /**
     * Converts ms to histogram units through the sample length. Example: 441000 frames is 10000
     * ms, so 2500 ms gives 7500.
     */
    public void setTimeLinePositionMs(float positionMs) {
        mPositionTimeLine = (int) (positionMs / (getNumFrames() / 44.1f) * HISTOGRAM_VALUES_COUNT);
        moveMarkersForZoom(mZoomStart, mZoomEnd);
        setOverlayWidths(true);
    }

    /**
     * All four time getters convert with frames / 44.1 = ms. Example: position 15000 of 441000
     * frames gives 0.5 × 441000 / 44.1 = 5000 ms. The per-pad variants need the slice arrays to
     * exist.
     */
    public int getSelectionTimeStartMs() {
        float start = mPositionStart / (float) HISTOGRAM_VALUES_COUNT;
        return (int) ((start * getNumFrames()) / 44.1f);
    }

    public int getSelectionTimeEndMs() {
        float end = mPositionEnd / (float) HISTOGRAM_VALUES_COUNT;
        return (int) ((end * getNumFrames()) / 44.1f);
    }

    public int getSelectionTimeStartForPadMs(int padNumber) {
        float start = mAutoSliceSelectionStarts[padNumber] / (float) HISTOGRAM_VALUES_COUNT;
        return (int) ((start * getNumFrames()) / 44.1f);
    }

    public int getSelectionTimeEndForPadMs(int padNumber) {
        float end = mAutoSliceSelectionEnds[padNumber] / (float) HISTOGRAM_VALUES_COUNT;
        return (int) ((end * getNumFrames()) / 44.1f);
    }

    /**
     * Shows the bounds of whichever selection is active, main or slice, and mirrors them to any
     * external labels.
     */
    private void setSelectionTime() {
        float start = getSelectionTimeStartMs();
        float end = getSelectionTimeEndMs();
        if (mSelectionMode > 0) {
            start = getSelectionTimeStartForPadMs(mSelectionMode - 1);
            end = getSelectionTimeEndForPadMs(mSelectionMode - 1);
        }
        mStartTime.setText(MiscUtils.msToSecMillisecTime((int)start) + "s");
        mEndTime.setText(MiscUtils.msToSecMillisecTime((int)end) + "s");

        if (mTimeEndExternal != null) {
            mTimeEndExternal.setText(mEndTime.getText());
        }
        if (mTimeStartExternal != null) {
            mTimeStartExternal.setText(mStartTime.getText());
        }


    }

    /**
     * Keeps the selector fully inside this view: margin between 0 and view width minus selector
     * width.
     */
    private void checkMargins(FrameLayout.LayoutParams layoutParams, View selector) {
        if (layoutParams.leftMargin  < 0) {
            layoutParams.leftMargin = 0;
        }
        if (layoutParams.leftMargin > getWidth() - selector.getWidth()) {
            layoutParams.leftMargin = getWidth() - selector.getWidth();
        }
    }

    /**
     * The left selector may not go past the right selector's right edge, less 2 px, so the
     * selection never inverts.
     */
    private void checkMarginsLeftSelector(FrameLayout.LayoutParams layoutParams, View selector) {
        FrameLayout.LayoutParams layoutParamsRightSelector = (FrameLayout.LayoutParams) mRightSelector.getLayoutParams();

        if (layoutParams.leftMargin > layoutParamsRightSelector.leftMargin + mRightSelector.getWidth() - 2) {
            layoutParams.leftMargin = layoutParamsRightSelector.leftMargin + mRightSelector.getWidth() - 2;
        }
    }

    /**
     * Mirror rule: the right selector's margin may not fall below the left selector's margin minus
     * its width plus 2, so its right edge stays just right of the left selector.
     */
    private void checkMarginsRightSelector(FrameLayout.LayoutParams layoutParams, View selector) {
        FrameLayout.LayoutParams layoutParamsLeftSelector = (FrameLayout.LayoutParams) mLeftSelector.getLayoutParams();

        if (layoutParams.leftMargin < layoutParamsLeftSelector.leftMargin - mRightSelector.getWidth() + 2) {
            layoutParams.leftMargin = layoutParamsLeftSelector.leftMargin - mRightSelector.getWidth() + 2;
        }
    }

    /**
     * Sizes the shaded overlays outside the selection. When the flag is false it also converts
     * selector margins back to positions in the active selection. Old main bounds are captured
     * first so auto-slice mode can rescale slices from them. A selector outside the image gives a
     * zero-width overlay.
     */
    private void setOverlayWidths(boolean isCalledFromMoveMarkersForZoom) {
        FrameLayout.LayoutParams layoutParamsLeftOverlay = (FrameLayout.LayoutParams) mLeftOverlay.getLayoutParams();
        FrameLayout.LayoutParams layoutParamsLeftSelector = (FrameLayout.LayoutParams) mLeftSelector.getLayoutParams();
        FrameLayout.LayoutParams layoutParamsRightOverlay = (FrameLayout.LayoutParams) mRightOverlay.getLayoutParams();
        FrameLayout.LayoutParams layoutParamsRightSelector = (FrameLayout.LayoutParams) mRightSelector.getLayoutParams();

        float oldPositionStart = mPositionStart;
        float oldPositionEnd = mPositionEnd;

        if (layoutParamsLeftSelector.leftMargin >= 0 && layoutParamsLeftSelector.leftMargin <= mSampleView.getWidth()) {
            layoutParamsLeftOverlay.width = layoutParamsLeftSelector.leftMargin;
            if (!isCalledFromMoveMarkersForZoom) {
                // Pixel to position through the zoom window. Example: margin 150 of 600 with zoom
                // 0..30000 gives 7500.
                float position = (float)layoutParamsLeftSelector.leftMargin / ((float) mSampleView.getWidth());
                float newPositionStart = mZoomStart + position * (mZoomEnd - mZoomStart);
                if (mSelectionMode == 0) {
                    mPositionStart = newPositionStart;
                } else {
                    mAutoSliceSelectionStarts[mSelectionMode - 1] = newPositionStart;
                }
            }
        } else {
            layoutParamsLeftOverlay.width = 0;
        }

        if (layoutParamsRightSelector.leftMargin + mRightSelector.getWidth() >=0 && layoutParamsRightSelector.leftMargin + mRightSelector.getWidth() <= mSampleView.getWidth()) {
            layoutParamsRightOverlay.width = getWidth() - layoutParamsRightSelector.leftMargin - mRightSelector.getWidth();
            if (!isCalledFromMoveMarkersForZoom) {
                float position = ((float) (layoutParamsRightSelector.leftMargin + mRightSelector.getWidth())) / (float) (mSampleView.getWidth());
                float newPositionEnd = mZoomStart + position * (mZoomEnd - mZoomStart);
                if (mSelectionMode == 0) {
                    mPositionEnd = newPositionEnd;
                } else {
                    mAutoSliceSelectionEnds[mSelectionMode - 1] = newPositionEnd;
                }
            }
        } else {
            layoutParamsRightOverlay.width = 0;
        }

        // If both selectors lie off the same side of the visible window, the whole window is
        // outside the selection and is fully shaded.
        if (layoutParamsRightSelector.leftMargin + mRightSelector.getWidth() < 0 && layoutParamsLeftSelector.leftMargin + mLeftSelector.getWidth() < 0
                || layoutParamsLeftSelector.leftMargin > mSampleView.getWidth() && layoutParamsRightSelector.leftMargin + mRightSelector.getWidth() > mSampleView.getWidth()) {
            layoutParamsLeftOverlay.width = mSampleView.getWidth();
        }

        mLeftOverlay.setLayoutParams(layoutParamsLeftOverlay);
        mRightOverlay.setLayoutParams(layoutParamsRightOverlay);

        if (!mIsMainVersion) {
            if (mSelectionMode == 0) {
                recountAutoSliceSelections(oldPositionStart, oldPositionEnd);
            }
            generateAutoSliceAreaBitmap();
        }
    }

    private int mSelectionMode;

    /**
     * Selects which selection the handles edit: 0 for the main one, n for slice n-1. Handles are
     * placed from stored positions, so the flag true keeps those positions unchanged.
     */
    public void setSelectionMode(int selectionMode) {
        mSelectionMode = selectionMode;

        FrameLayout.LayoutParams layoutParamsLeftSelector = (FrameLayout.LayoutParams) mLeftSelector.getLayoutParams();
        FrameLayout.LayoutParams layoutParamsRightSelector = (FrameLayout.LayoutParams) mRightSelector.getLayoutParams();

        if (mSelectionMode == 0) {
            layoutParamsLeftSelector.leftMargin = (int) getXbyPosition(mPositionStart);
            layoutParamsRightSelector.leftMargin = (int) getXbyPosition(mPositionEnd) - mRightSelector.getWidth();
            setOverlayWidths(true);
        } else {
            layoutParamsLeftSelector.leftMargin = (int) getXbyPosition(mAutoSliceSelectionStarts[mSelectionMode - 1]);
            layoutParamsRightSelector.leftMargin = (int) getXbyPosition(mAutoSliceSelectionEnds[mSelectionMode - 1]) - mRightSelector.getWidth();
            setOverlayWidths(true);
        }

        setSelectionTime();
    }

    /**
     * Shrinks the selection to the given duration from its start, unless the selection is already
     * shorter. Example: 10000 ms sample, 1000 ms gives 3000 units. Start 28000 would reach 31000,
     * so the selection shifts to 26999..29999.
     */
    public void selectFragmentByDuration(float fragmentDurationMs, boolean isZooming) {
        float start = getSelectionTimeStartMs();
        float end = getSelectionTimeEndMs();

        if (end - start < fragmentDurationMs) return;

        float duration = (fragmentDurationMs / (getNumFrames() / 44.1f) * HISTOGRAM_VALUES_COUNT);

        mPositionEnd = mPositionStart + duration;

        if ((int)mPositionEnd >= HISTOGRAM_VALUES_COUNT) {
            mPositionEnd = HISTOGRAM_VALUES_COUNT - 1;
            mPositionStart = HISTOGRAM_VALUES_COUNT - 1 - duration;
        }

        // When zooming, the window pads the fragment by one fragment length on each side, clamped
        // to 0..30000. Otherwise the current window is kept.
        int zoomStart = (int)(mPositionStart - duration);
        int zoomEnd = (int)(mPositionEnd + duration);
        if (zoomStart < 0) {
            zoomStart = 0;
        }
        if (zoomEnd > HISTOGRAM_VALUES_COUNT) {
            zoomEnd = HISTOGRAM_VALUES_COUNT;
        }

        if (!isZooming) {
            zoomStart = mZoomStart;
            zoomEnd = mZoomEnd;
        }

        moveMarkersForZoom(zoomStart, zoomEnd);

        mZoomStart = zoomStart;
        mZoomEnd = zoomEnd;

        setOverlayWidths(true);

        generateHistogramBitmap();
        if (!mIsMainVersion) {
            generateAutoSliceAreaBitmap();
        }
        setSelectionTime();
    }

    /**
     * Turns the current selection into crop limits and zooms to exactly that range. Later zoom,
     * scroll and resets stay inside it until resetForNewSample clears it.
     */
    public void limitToSelectedFragment() {
        mPositionStartCrop = (int)mPositionStart;
        mPositionEndCrop = (int)mPositionEnd;

        moveMarkersForZoom((int) mPositionStart, (int) mPositionEnd);

        mZoomStart = (int) mPositionStart;
        mZoomEnd = (int) mPositionEnd;

        setOverlayWidths(true);
        generateHistogramBitmap();
        if (!mIsMainVersion) {
            generateAutoSliceAreaBitmap();
        }
        setSelectionTime();
    }


    public FrameLayout getTimeLine() {
        return mTimeLine;
    }

    /**
     * Both setters store the value and redraw at once, since fades and volume are applied while
     * drawing.
     */
    public void setFadeInOut(float fadeIn, float fadeOut) {
        mFadeIn = fadeIn;
        mFadeOut = fadeOut;
        generateHistogramBitmap();
    }

    public void setMasterVolume(float masterVolume) {
        mMasterVolume = masterVolume;
        generateHistogramBitmap();
    }


    /**
     * Smallest power of two not below the value, at least 1: 150.75 gives 256, 64 gives 64, 0.5
     * gives 1.
     */
    private int getNearestBiggerPowerOf2(float value) {
        int intPart = 1;
        while (intPart < value) {
            intPart *= 2;
        }
        return intPart;
    }


    /**
     * @return value multiplied by the fade-in/out coefficient
     */
    public static double processFadeInOutValue(double value, double currentTime, double fadeIn, double fadeOut, double startTime, double endTime) {

        // Values outside the selection, or in a zero-length selection, are returned unchanged.
        if (currentTime < startTime || currentTime > endTime || startTime == endTime) {
            return value;
        }

        double selectionDuration = endTime - startTime;
        double selectionPassed = currentTime - startTime;
        double selectionProgress = (selectionPassed) / selectionDuration;

        double fadeInProgress;
        double fadeOutProgress;

        // Fades that together exceed the selection are resolved by shortening the fade-out so the
        // two just meet.
        if (fadeIn + fadeOut > 1) {
            fadeOut = 1 - fadeIn;
        }


        if (fadeIn > 0) {
            fadeInProgress = selectionProgress / fadeIn;
            fadeInProgress = (fadeInProgress > 1) ? 1 : fadeInProgress;
            fadeInProgress = (fadeInProgress < 0) ? 0 : fadeInProgress;
        } else {
            fadeInProgress = 1;
        }

        if (fadeOut > 0) {
            fadeOutProgress = (1 - selectionProgress) / fadeOut;
            fadeOutProgress = (fadeOutProgress > 1) ? 1 : fadeOutProgress;
            fadeOutProgress = (fadeOutProgress < 0) ? 0 : fadeOutProgress;
        } else {
            fadeOutProgress = 1;
        }

        // The fade-in ramp is used until it reaches 1, then the fade-out ramp. Example: fadeIn 0.2
        // and fadeOut 0.3 give gain 0.5 at progress 0.1, 1 at 0.5 and 0.5 at 0.85.
        value *= (fadeInProgress < 1) ? fadeInProgress : fadeOutProgress;

        return value;
    }
}
