/*
 * Shows a waveform with 24 numbered pads built in code, lets the user mark a time range per pad on
 * the waveform, previews a pad's range through a shared MediaPlayer while the pad is held, and
 * then slices the sound onto the pads. Pads and waveform are initialised by tryInitLayout only
 * once both the host ProjectsFragment has been passed to setupViews and the first usable global
 * layout has run, whichever comes second. Pressing Done starts an asynchronous chain: nextSlice
 * asks the host to crop each pad's range in turn, each crop callback advances to the next pad,
 * then replaceNextSlice walks the pads again so the host swaps the sounds in. completeAutoSlice
 * ends the chain by hiding the view and resetting selections. cancelAutoSlice only sets a flag
 * that the chain checks before each step.
 */
package com.calrozo.sellebex24base.projectsEditor;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.eventListeners.OnAnyEventListener;
import com.calrozo.sellebex24base.fragments.AbstractMenuFragment;
import com.calrozo.myutillibrary.androidViews.TypefaceTextView;
import com.calrozo.sellebex24constants.Constants;
import com.calrozo.sellebex24constants.MiscUtils;
import com.calrozo.sellebex24constants.ToastFactory;

public class AutoSliceFragment extends AbstractMenuFragment {
    private LinearLayout mRootView;
    private ProjectsFragment mProjectsFragment;
    private WaveformView mWaveformView;
    /**
     * Indexed by pad number minus one; populatePadsRow fills it while building the pads.
     */
    private FrameLayout[] padViews = new FrameLayout[Constants.LDP_NUM_SAMPLES];
    /**
     * Stroke of the currently highlighted pad, kept so that selecting another pad can hide it and
     * only one stroke shows at a time.
     */
    private View mLastSelectionStroke = null;
    /**
     * Holds the delayed pause that ends a pad preview; its messages are cleared on release, on a
     * new press, on reset and in recycle.
     */
    Handler mHandler = new Handler();
    private MediaPlayer mMediaPlayer;
    private LinearLayout mPadsContainer;
    private TextView mDoneButton;
    private TextView mCancelButton;
    private TextView mResetButton;
    private TextView mBoundsButton;
    private ImageButton mBtnBack;

    /**
     * Set by the Done button, cleared when a slice range is rejected or when completeAutoSlice
     * runs.
     */
    private boolean mIsAutoSliceInProgress = false;
    private boolean mIsAutoSliceCancelled = false;

    /**
     * Pad currently being cropped or replaced; each pass sets it to -1 because nextSlice and
     * replaceNextSlice increment before use, so the first pad handled is index 0.
     */
    private int mAutoSliceProcessIndex = 0;

    /**
     * Handles click action for back arrow button
     */
    View.OnClickListener onBackClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };


    /**
     * Becomes true on the first layout pass in which the waveform already has a nonzero height, so
     * tryInitLayout runs from here at most once.
     */
    private boolean mIsLayoutDone = false;

    /**
     * Runs on every layout pass because it is never removed. While the waveform's height parameter
     * is still 0 it passes 350 to setMaxFixedHeight; initialisation waits for a later pass that
     * sees a nonzero height.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (mWaveformView != null && mWaveformView.getLayoutParams().height == 0) {
                mWaveformView.setMaxFixedHeight(AutoSliceFragment.this.getActivity(), 350);
            }
            else if (!mIsLayoutDone)
            {
                mIsLayoutDone = true;
                tryInitLayout();
            }

            // Sizes the pads container once, while its height parameter is 0: the pad area gets
            // 4/6 of the width, capped to what is left under the title row. Example: width 600,
            // height 700, title 48 gives available 652 and preferable 400, so the params become
            // 600 x 448; at width 1200 the preferable 800 is capped to 652, giving 700.
            if (mPadsContainer != null && mPadsContainer.getLayoutParams().height == 0)
            {
                int parentWidth = mPadsContainer.getWidth();
                int parentHeight = mPadsContainer.getHeight();
                int titleHeight = getResources().getDimensionPixelSize(R.dimen.ldp_menu_item_height);

                int availableHeight = parentHeight - titleHeight;

                int preferableHeight = (int) (parentWidth * 4.0f / 6.0f);

                if (preferableHeight > availableHeight)
                {
                    preferableHeight = availableHeight;
                }


                ViewGroup.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(parentWidth, preferableHeight + titleHeight);

                mPadsContainer.setLayoutParams(layoutParams);
            }
        }
    };

    private OnAnyEventListener mOnAutoSliceReplaceSingleFileCompleteListener = new OnAnyEventListener() {
        @Override
        public void onEvent(int resultCode) {
            replaceNextSlice();
        }
    };

    private OnAnyEventListener mOnAutoSliceSingleFileCroppedListener = new OnAnyEventListener() {
        @Override
        public void onEvent(int resultCode) {
            if (resultCode == 0)
            {
                nextSlice();
            }
            else
            {
                completeAutoSlice();
            }
        }
    };

    /**
     * Holding a pad plays its range and releasing stops it. Returning false leaves the event
     * unconsumed, so the clickable pad's own touch handling still runs.
     */
    private View.OnTouchListener mOnPadTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL ||
                    motionEvent.getAction() == MotionEvent.ACTION_UP)
            {
                // mMediaPlayer is dereferenced without a null check, so setMediaPlayer must have
                // been called before any pad is touched.
                if (mMediaPlayer.isPlaying())
                {
                    mMediaPlayer.pause();
                }
                mHandler.removeCallbacksAndMessages(null);
            }

            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
            {
                if (mMediaPlayer.isPlaying())
                {
                    mMediaPlayer.pause();
                }
                mHandler.removeCallbacksAndMessages(null);

                // The tag is the zero-based pad index that createNewPad stores.
                Integer padIndex = (Integer) view.getTag();
                mMediaPlayer.seekTo(mWaveformView.getSelectionTimeStartForPadMs(padIndex));
                mMediaPlayer.start();

                // Schedules the pause for the range's length, for example start 1000 ms and end
                // 2500 ms pause after 1500 ms.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mMediaPlayer != null)
                        {
                            mMediaPlayer.pause();
                        }
                    }
                }, mWaveformView.getSelectionTimeEndForPadMs(padIndex) - mWaveformView.getSelectionTimeStartForPadMs(padIndex));

                onPadClickHandler(view);
            }

            return false;
        }
    };


    /**
     * Checks every pad's range with WavFileCropper.checkFragmentLength before cropping anything.
     * Rejected pads are listed as one-based numbers, for example pads 3 and 7 give "3, 7" and pick
     * the plural message. If any range fails, nothing is cropped and the view stays open;
     * otherwise this menu is hidden, the host prepares, and the crop chain starts.
     */
    private void applySlices()
    {
        int numInvalidSlices = 0;
        String invalidPads = "";

        for (int padIndex = 0; padIndex < Constants.LDP_NUM_SAMPLES; padIndex++)
        {
            float startTimeSec = mWaveformView.getSelectionTimeStartForPadMs(padIndex) / 1000.0f;
            float endTimeSec = mWaveformView.getSelectionTimeEndForPadMs(padIndex) / 1000.0f;
            if (!WavFileCropper.checkFragmentLength(startTimeSec, endTimeSec))
            {
                numInvalidSlices += 1;
                if (numInvalidSlices == 1)
                {
                    invalidPads += (padIndex + 1);
                } else {
                    invalidPads += ", " + (padIndex + 1);
                }

                mIsAutoSliceInProgress = false;
            }
        }

        if (numInvalidSlices > 0)
        {
            if (numInvalidSlices == 1)
            {
                ToastFactory.makeText(mProjectsFragment.getActivity(),
                        mProjectsFragment.getString(R.string.project_slice_too_long, invalidPads,
                                Integer.valueOf(5)),
                        Toast.LENGTH_LONG).show();
            }
            else
            {
                ToastFactory.makeText(mProjectsFragment.getActivity(),
                        mProjectsFragment.getString(R.string.project_slices_are_too_long, invalidPads,
                                Integer.valueOf(5)),
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            onBackPressed();

            mProjectsFragment.prepareForAutoSlice();

            // -1 so that the increment in nextSlice lands on pad 0.
            mAutoSliceProcessIndex = -1;

            nextSlice();

        }
    }


    /**
     * Reached at the end of the replace pass, on a failed crop, or after cancellation; reports 0
     * to the host and clears the in-progress flag.
     */
    private void completeAutoSlice()
    {
        mRootView.setVisibility(View.INVISIBLE);

        resetSelections();

        mProjectsFragment.completeAutoSlice(0);
        mIsAutoSliceInProgress = false;
    }

    /**
     * padNum is the one-based label shown on the pad, while the tag stores padNum - 1 for
     * indexing. Pads share the row width equally through weight 1 with width 0. A hidden selection
     * stroke child, found later by its tag, marks the selected pad.
     */
    private FrameLayout createNewPad(int padNum)
    {
        FrameLayout newPad = new FrameLayout(mProjectsFragment.getActivity());

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);

        layoutParams.weight = 1.0f;

        int padSideMargin = (int)MiscUtils.dpToPx(getActivity(), 1.5f);

        // The cast truncates, so on a low-density screen 1.5 dp can become 0 px; for example 0.75
        // px truncates to 0 and is raised to 1.
        if (padSideMargin < 1)
        {
            padSideMargin = 1;
        }

        layoutParams.setMargins(padSideMargin, padSideMargin, padSideMargin, padSideMargin);


        newPad.setLayoutParams(layoutParams);
        newPad.setBackgroundColor(mProjectsFragment.getResources().getColor(R.color.ldp_color_blue));

        TypefaceTextView newPadText = new TypefaceTextView(mProjectsFragment.getActivity());
        newPadText.setText("" + padNum);
        FrameLayout.LayoutParams textLayoutParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        newPadText.setGravity(Gravity.CENTER);
        newPadText.setLayoutParams(textLayoutParams);
        newPadText.setTextColor(mProjectsFragment.getResources().getColor(R.color.ldp_white));

        newPad.addView(newPadText);

        newPad.setTag(padNum - 1);


        // add selection stroke
        View selectionStroke = new View(mProjectsFragment.getActivity());
        selectionStroke.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        selectionStroke.setBackgroundResource(R.drawable.selection_stroke);
        selectionStroke.setVisibility(View.INVISIBLE);
        selectionStroke.setTag("selection_stroke_tag");
        newPad.addView(selectionStroke);

        newPad.setClickable(true);

        newPad.setOnTouchListener(mOnPadTouchListener);

        newPad.setSoundEffectsEnabled(false);

        return newPad;
    }

    /**
     * Height 0 with weight 1 makes the four rows split the column's height equally.
     */
    private LinearLayout createNewRow()
    {
        LinearLayout newRowLayout = new LinearLayout((mProjectsFragment).getActivity());

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);

        layoutParams.weight = 1.0f;

        newRowLayout.setLayoutParams(layoutParams);

        return newRowLayout;
    }

    /**
     * Crop pass: asks the host to crop the current pad's range, and the crop listener calls back
     * here on result 0 or ends the chain on any other result. After the last pad it resets the
     * index and starts the replace pass.
     */
    private void nextSlice()
    {
        if (mIsAutoSliceCancelled)
        {
            completeAutoSlice();
        }
        else {

            mAutoSliceProcessIndex++;
            if (mAutoSliceProcessIndex < Constants.LDP_NUM_SAMPLES) {
                mProjectsFragment.cropAndApplySoundPart(
                        mWaveformView.getSelectionTimeStartForPadMs(mAutoSliceProcessIndex),
                        mWaveformView.getSelectionTimeEndForPadMs(mAutoSliceProcessIndex),
                        true,
                        mAutoSliceProcessIndex,
                        mOnAutoSliceSingleFileCroppedListener);
            } else {
                mAutoSliceProcessIndex = -1;
                replaceNextSlice();
            }

        }
    }

    private void onPadClickHandler(View clickedPadView) {
        View selectionStroke = clickedPadView.findViewWithTag("selection_stroke_tag");

        if (mLastSelectionStroke != null && mLastSelectionStroke != selectionStroke)
        {
            mLastSelectionStroke.setVisibility(View.INVISIBLE);
        }

        selectionStroke.setVisibility(View.VISIBLE);
        mLastSelectionStroke = selectionStroke;

        onPadSelectedHandler((Integer) clickedPadView.getTag());
    }

    /**
     * Selection mode is the pad index plus one because 0 means no pad selected, as
     * onPadUnselectedHandler uses.
     */
    private void onPadSelectedHandler(int padNum) {
        mWaveformView.setSelectionMode(padNum + 1);
        mWaveformView.generateAutoSliceAreaBitmap();
    }

    private void onPadUnselectedHandler()
    {
        if (mLastSelectionStroke != null) {
            mLastSelectionStroke.setVisibility(View.INVISIBLE);
        }

        mWaveformView.setSelectionMode(0);
        mWaveformView.generateAutoSliceAreaBitmap();
    }

    /**
     * The left column gets pads 1 to 12 and the right column 13 to 24.
     */
    private void populatePadContainers()
    {
        LinearLayout leftContainer = (LinearLayout) mRootView.findViewById(R.id.autoslice_left_pads_container);
        LinearLayout rightContainer = (LinearLayout) mRootView.findViewById(R.id.autoslice_right_pads_container);

        populatePadsRow(leftContainer, 1);
        populatePadsRow(rightContainer, 13);
    }

    /**
     * The outer loop builds four rows and the inner loop three pads per row, so a start of 13
     * yields pads 13 to 24.
     */
    private void populatePadsRow(LinearLayout parentContainer, int starPadNum)
    {
        int currentPadNum = starPadNum;

        for (int colIndex = 0; colIndex < 4; colIndex++)
        {
            LinearLayout rowContainer = createNewRow();

            for (int padIndex = 0; padIndex < 3; padIndex++)
            {
                FrameLayout newPad = createNewPad(currentPadNum);
                padViews[currentPadNum - 1] = newPad;
                rowContainer.addView(newPad);
                currentPadNum += 1;
            }

            parentContainer.addView(rowContainer);
        }
    }

    /**
     * Replace pass: the host swaps in the sound for each pad, and its completion listener calls
     * back here whatever the result code, until every pad is done.
     */
    private void replaceNextSlice()
    {
        if (mIsAutoSliceCancelled)
        {
            completeAutoSlice();
        }
        else {
            mAutoSliceProcessIndex++;
            if (mAutoSliceProcessIndex < Constants.LDP_NUM_SAMPLES) {
                mProjectsFragment.replaceSoundForAutoSlice(mAutoSliceProcessIndex,
                        mOnAutoSliceReplaceSingleFileCompleteListener);
            } else {
                completeAutoSlice();
            }

        }
    }


    /**
     * Returns the waveform and pads to their initial state and drops any pending preview pause.
     */
    private void resetSelections()
    {
        if (mLastSelectionStroke != null) {
            mLastSelectionStroke.setVisibility(View.INVISIBLE);
        }
        onPadUnselectedHandler();

        mWaveformView.resetZoom();
        mWaveformView.resetSelectorsLayout();
        mWaveformView.resetAutoSliceSelections();
        mWaveformView.generateHistogramBitmap();

        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Called from both setupViews and the layout listener; it does its work only when the host is
     * set and the layout is done.
     */
    private void tryInitLayout() {

        if (mProjectsFragment != null && mIsLayoutDone) {

            populatePadContainers();

            mWaveformView.initForAutoSliceMode(mProjectsFragment);
        }
    }


    /**
     * Takes effect at the next step of the chain, so a crop or replace already requested still
     * finishes.
     */
    public void cancelAutoSlice()
    {
        mIsAutoSliceCancelled = true;
    }

    public boolean isAutoSliceInProgress()
    {
        return mIsAutoSliceInProgress;
    }

    /**
     * Returns false when there is no host, leaving back handling to the caller.
     */
    public boolean onBackPressed() {
        if (mProjectsFragment == null)
            return false;

        mProjectsFragment.hideCurrentFragment();

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = null;

        // A recreated fragment returns no view and sets mIsRecreated, so onViewCreated skips the
        // layout listener.
        if (savedInstanceState != null)
        {
            mIsRecreated = true;
        }
        else {
            rootView = inflater.inflate(R.layout.autoslice_view, container, false);

            mRootView = (LinearLayout) rootView;

            mBtnBack = (ImageButton)rootView.findViewById(R.id.menu_title_button_back);

            mBtnBack.setOnClickListener(onBackClickListener);


            mWaveformView = (WaveformView) rootView.findViewById(R.id.autoslice_waveform_view);

            mDoneButton = (TextView) rootView.findViewById(R.id.autoslice_done_button);

            mDoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mRootView.setVisibility(View.INVISIBLE);

                    resetSelections();
                }
            });

            mDoneButton = (TextView) rootView.findViewById(R.id.autoslice_done_button);

            // Done marks slicing as in progress and clears any earlier cancel before validating
            // and applying the slices.
            mDoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mIsAutoSliceInProgress = true;
                    mIsAutoSliceCancelled = false;

                    applySlices();
                }
            });

            mCancelButton = (TextView) rootView.findViewById(R.id.autoslice_cancel_button);

            mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mRootView.setVisibility(View.INVISIBLE);

                    resetSelections();
                }
            });


            mBoundsButton = (TextView) rootView.findViewById(R.id.autoslice_bounds_button);

            // Deselects any pad, putting the waveform back in selection mode 0.
            mBoundsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPadUnselectedHandler();
                }
            });

            mResetButton = (TextView) rootView.findViewById(R.id.autoslice_reset_button);
            mResetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears the waveform's auto-slice selection, then deselects the pad so its
                    // stroke and the area bitmap update.
                    mWaveformView.resetAutoSliceSelection();
                    onPadUnselectedHandler();
                }
            });

            //Set title text.
            TextView titleText = ((TextView)rootView.findViewById(R.id.menu_title_text));
            titleText.setText(getResources().getText(R.string.chop_to_pads));

            // Its real size is set later by the global layout listener.
            mPadsContainer = (LinearLayout) rootView.findViewById(R.id.projects_autoslice_pads_container);

        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (!mIsRecreated) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        }
    }

    /**
     * Releases the waveform and drops references; afterwards touches, show and resets would
     * dereference null fields, so this must be the last call.
     */
    public void recycle() {
        mWaveformView.recycle();
        mWaveformView = null;
        mRootView = null;
        mProjectsFragment = null;
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        padViews = null;
        mLastSelectionStroke = null;
        mDoneButton = null;
        mCancelButton = null;
        mIsAutoSliceInProgress = false;
        mIsAutoSliceCancelled = false;
        mBoundsButton = null;
        mResetButton = null;
        mPadsContainer = null;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
    }

    public void setupViews(ProjectsFragment fragment)
    {
        mProjectsFragment = fragment;

        tryInitLayout();
    }

    /**
     * Requires a view built by a fresh onCreateView, since mRootView and mWaveformView are used
     * without checks.
     */
    public void show() {
        mRootView.setVisibility(View.VISIBLE);

        mWaveformView.generateHistogramBitmap();
    }
}
