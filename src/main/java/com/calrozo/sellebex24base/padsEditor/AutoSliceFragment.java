/*
 * Shows a waveform above a grid of numbered pads, so the user can set a time range for each pad,
 * preview it, and then chop the loaded sound across the pads. Setup waits for both `setupViews`
 * and the first finished layout before it builds the pads and puts the waveform into slice mode.
 * Touching a pad plays its range through the `MediaPlayer` and makes that pad the one edited on
 * the waveform. Applying first checks every pad's range, then runs an asynchronous chain: each pad
 * is cropped in turn, then each pad's sound is replaced in turn. Each step is started from the
 * previous step's listener, and a cancel flag is checked between steps.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.eventListeners.OnAnyEventListener;
import com.calrozo.sellebex24base.fragments.AbstractMenuFragment;
import com.calrozo.sellebex24constants.Constants;
import com.calrozo.myutillibrary.androidViews.TypefaceTextView;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;

public class AutoSliceFragment extends AbstractMenuFragment {

    private LinearLayout mRootView;
    private ImageButton mBtnBack;
    private ProjectsFragment mProjectsFragment;
    /**
     * Indexed by pad number minus one and filled by `populatePadsRow`, so pad 1 lands at index 0.
     */
    private FrameLayout[] padViews = new FrameLayout[Constants.LDP_NUM_SAMPLES];
    private WaveformView mWaveformView;
    private TextView mDoneButton;
    private MediaPlayer mMediaPlayer;
    /**
     * The stroke view of the pad highlighted last, kept so the next selection or a reset can hide
     * it; null until a pad is touched.
     */
    private View mLastSelectionStroke = null;
    /**
     * Runs only the delayed pause that ends a pad preview, so `removeCallbacksAndMessages(null)`
     * is used freely to cancel a preview.
     */
    Handler mHandler = new Handler();
    private TextView mCancelButton;
    /**
     * True from a Done press until `completeAutoSlice`, or cleared early by `applySlices` when a
     * range fails validation.
     */
    private boolean mIsAutoSliceInProgress = false;
    /**
     * Checked only between chained steps, so a crop or replace that is already running still
     * finishes and reports back before the run stops.
     */
    private boolean mIsAutoSliceCancelled = false;
    private TextView mBoundsButton;
    /**
     * Shared by the crop phase and the replace phase; it is set to -1 before each phase because
     * each step increments it before use.
     */
    private int mAutoSliceProcessIndex = 0;
    /**
     * Set once by the layout listener, after the waveform has a nonzero height.
     */
    private boolean mIsLayoutDone = false;
    private TextView mResetButton;
    private LinearLayout mPadsContainer;

    public AutoSliceFragment(Context context) {
        super(context);

        View v =  inflate(context, R.layout.autoslice_view, this);
        mRootView = (LinearLayout)v;
        mBtnBack = (ImageButton)v.findViewById(R.id.menu_title_button_back);
        mBtnBack.setOnClickListener(onBackClickListener);
        setDrawerArrowImage(mBtnBack);
        mWaveformView = (WaveformView)v.findViewById(R.id.autoslice_waveform_view);

        mDoneButton = (TextView)v.findViewById(R.id.autoslice_done_button);
        mDoneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mRootView.setVisibility(View.INVISIBLE);
                resetSelections();
            }
        });
        // This listener starts a slicing run; both flags are reset so that a cancel from an
        // earlier run does not stop this one at its first step.
        mDoneButton = (TextView)v.findViewById(R.id.autoslice_done_button);
        mDoneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsAutoSliceInProgress = true;
                mIsAutoSliceCancelled = false;
                applySlices();
            }
        });
        mCancelButton = (TextView)v.findViewById(R.id.autoslice_cancel_button);
        mCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mRootView.setVisibility(View.INVISIBLE);
                resetSelections();
            }
        });

        mBoundsButton = (TextView)v.findViewById(R.id.autoslice_bounds_button);
        mBoundsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPadUnselectedHandler();
            }
        });

        mResetButton = (TextView)v.findViewById(R.id.autoslice_reset_button);
        mResetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mWaveformView.resetAutoSliceSelection();
                onPadUnselectedHandler();
            }
        });

        TextView txtMenuTitle = (TextView)v.findViewById(R.id.menu_title_text);
        txtMenuTitle.setText(getResources().getText(R.string.chop_to_pads));
        mPadsContainer = (LinearLayout)v.findViewById(R.id.projects_autoslice_pads_container);
        // The listener sizes the waveform and pad area, then calls `tryInitLayout` once layout has
        // settled.
        v.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

    /**
     * Called from both `setupViews` and the layout listener, so whichever of the two arrives
     * second builds the pads and starts the waveform's slice mode. `createNewPad` reads resources
     * through `mProjectsFragment`, so the pads can't be built before it is set.
     */
    private void tryInitLayout() {
        if(mProjectsFragment == null || !mIsLayoutDone) return;
        populatePadContainers();
        mWaveformView.initForAutoSliceMode(mProjectsFragment);
    }

    public void setupViews(ProjectsFragment projectsFragment) {
        mProjectsFragment = projectsFragment;
        tryInitLayout();
    }

    View.OnClickListener onBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AutoSliceFragment.this.onBackPressed();
        }
    };

    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener
            = new ViewTreeObserver.OnGlobalLayoutListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {

            // While the waveform still has zero height it is given a fixed height, which triggers
            // another layout pass; only a later pass marks layout as done.
            if(mWaveformView != null && mWaveformView.getLayoutParams().height == 0) {
                mWaveformView.setMaxFixedHeight(getMainActivity(), 350);
            } else if (!mIsLayoutDone) {
                mIsLayoutDone = true;
                tryInitLayout();
            }

            // Runs only while the container's height is still 0, so the container is sized once
            // from its first measured size.
            if(mPadsContainer != null && mPadsContainer.getLayoutParams().height == 0) {
                int padsContainerWidth = mPadsContainer.getWidth();
                int padsContainerHeight = mPadsContainer.getHeight();
                int pxMenuItemHeight =
                        getResources().getDimensionPixelSize(R.dimen.ldp_menu_item_height);

                // Room for the pads is the container height minus one menu item. Example: width
                // 600, height 500, item 60 gives 440 free; the desired height 600×4/6 = 400 fits,
                // so params become 600×460.
                padsContainerHeight -= pxMenuItemHeight;

                int desiredHeight = (int)(padsContainerWidth * 4.0f / 6.0f);
                if(desiredHeight > padsContainerHeight) desiredHeight = padsContainerHeight;
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(
                                padsContainerWidth,
                                desiredHeight + pxMenuItemHeight);

                mPadsContainer.setLayoutParams(params);
            }
        }
    };

    private OnAnyEventListener mOnAutoSliceReplaceSingleFileCompleteListener = new OnAnyEventListener() {
        @Override
        public void onEvent(Object... params) {
            replaceNextSlice();
        }
    };

    private OnAnyEventListener mOnAutoSliceSingleFileCroppedListener = new OnAnyEventListener() {
        @Override
        public void onEvent(Object... params) {
            // A result of 0 moves on to the next pad; any other value ends the whole run through
            // `completeAutoSlice`.
            int cropResult = (int)params[0];
            if(cropResult == 0) {
                nextSlice();
            } else {
                completeAutoSlice();
            }
        }
    };

    private void applySlices() {
        // Collects the 1-based numbers of pads whose range fails `checkFragmentLength`. The range
        // is passed in seconds, hence the division by 1000. Example: pads 3 and 7 fail, giving "3,
        // 7" with a count of 2, so the plural message is shown.
        int tooLongPadNumber = 0;
        String tooLongPads = "";
        for(int padIndex = 0; padIndex < Constants.LDP_NUM_SAMPLES; padIndex ++) {
            if (!WavFileCropper.checkFragmentLength(
                    mWaveformView.getSelectionTimeStartForPadMs(padIndex) / 1000.0f,
                    mWaveformView.getSelectionTimeEndForPadMs(padIndex) / 1000.0f)) {
                tooLongPadNumber++;
                if(tooLongPadNumber == 1)
                    tooLongPads += (padIndex + 1);
                else
                    tooLongPads += (", " + (padIndex + 1));
                // A failed check ends the run before it starts, so the in-progress flag set by
                // Done is dropped here.
                mIsAutoSliceInProgress = false;
            }
        }

        if(tooLongPadNumber > 0) {
            if(tooLongPadNumber == 1) {
                ToastFactory.makeText(getMainActivity(),
                        getResources().getString(R.string.project_slice_too_long,
                                tooLongPads,
                                5),
                        Toast.LENGTH_LONG).show();
            } else {
                ToastFactory.makeText(getMainActivity(),
                        getResources().getString(R.string.project_slices_are_too_long,
                                tooLongPads,
                                5),
                        Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Hides this screen before the chain starts; the chain then runs on the projects side, and
        // its listeners call back into this object.
        onBackPressed();
        mProjectsFragment.prepareForAutoSlice();
        mAutoSliceProcessIndex = -1;
        nextSlice();

    }

    /**
     * Each call crops one pad and returns; the crop listener calls back here for the next pad, so
     * the pads are processed strictly one after another. After the last pad the index is set to -1
     * and the replace phase starts.
     */
    private void nextSlice() {
        if(mIsAutoSliceCancelled) {
            completeAutoSlice();
        } else {
            mAutoSliceProcessIndex++;
            if(mAutoSliceProcessIndex < Constants.LDP_NUM_SAMPLES) {
                mProjectsFragment.cropAndApplySoundPart(
                        mWaveformView.getSelectionTimeStartForPadMs(mAutoSliceProcessIndex),
                        mWaveformView.getSelectionTimeEndForPadMs(mAutoSliceProcessIndex),
                        true,
                        mAutoSliceProcessIndex,
                        mOnAutoSliceSingleFileCroppedListener
                );
            } else {
                mAutoSliceProcessIndex = -1;
                replaceNextSlice();
            }
        }
    }

    /**
     * Works like `nextSlice`: one replace per call, continued by the replace listener, with
     * `completeAutoSlice` after the last pad or on cancel.
     */
    private void replaceNextSlice() {
        if(mIsAutoSliceCancelled) {
            completeAutoSlice();
        } else {
            mAutoSliceProcessIndex++;
            if(mAutoSliceProcessIndex < Constants.LDP_NUM_SAMPLES) {
                mProjectsFragment.replaceSoundForAutoSlice(
                        mAutoSliceProcessIndex,
                        mOnAutoSliceReplaceSingleFileCompleteListener
                );
            } else {
                completeAutoSlice();
            }
        }
    }

    /**
     * The single exit of a run, whether it finished, was cancelled or hit a crop failure; it
     * always hides the view, clears selections and reports to `mProjectsFragment` before it drops
     * the in-progress flag.
     */
    private void completeAutoSlice() {
        mRootView.setVisibility(View.INVISIBLE);
        resetSelections();
        mProjectsFragment.completeAutoSlice(0);
        mIsAutoSliceInProgress = false;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
    }


    /**
     * Puts the screen back to its starting state: no highlighted pad, zoom and selectors reset,
     * pad ranges cleared, histogram redrawn. It also cancels any pending preview pause.
     */
    private void resetSelections() {
        if(mLastSelectionStroke != null) mLastSelectionStroke.setVisibility(View.INVISIBLE);
        onPadUnselectedHandler();
        mWaveformView.resetZoom();
        mWaveformView.resetSelectorsLayout();
        mWaveformView.resetAutoSliceSelections();
        mWaveformView.generateHistogramBitmap();
        mHandler.removeCallbacksAndMessages(null);
    }

    private void populatePadContainers() {
        LinearLayout leftPadsContainer =
                (LinearLayout)mRootView.findViewById(R.id.autoslice_left_pads_container);
        LinearLayout rightPadsContainer =
                (LinearLayout)mRootView.findViewById(R.id.autoslice_right_pads_container);
        // The right column starts at 13 because `populatePadsRow` fills 4 rows of 3 pads, so the
        // left column holds pads 1 to 12.
        populatePadsRow(leftPadsContainer, 1);
        populatePadsRow(rightPadsContainer, 13);

    }

    private void populatePadsRow(LinearLayout row, int firstPadNumber) {
        int padNumber = firstPadNumber;
        for (int i = 0; i < 4; i++) {
            LinearLayout newRowLayout = createNewRow();

            for(int k = 0; k < 3; k++) {
                FrameLayout newPadLayout = createNewPad(padNumber);
                padViews[padNumber - 1] = newPadLayout;
                newRowLayout.addView(newPadLayout);
                padNumber++;
            }
            row.addView(newRowLayout);
        }
    }

    private LinearLayout createNewRow() {
        LinearLayout newRowLayout = new LinearLayout(getMainActivity());
        LinearLayout.LayoutParams rowLayoutParams =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        rowLayoutParams.weight = 1.0f;
        newRowLayout.setLayoutParams(rowLayoutParams);
        return newRowLayout;
    }

    private FrameLayout createNewPad(final int padNumber) {
        FrameLayout padLayout = new FrameLayout(getMainActivity());
        LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        fl.weight = 1.0f;
        int padMargin = (int)MiscUtils.dpToPx(getMainActivity(), 1.5f);
        // A 1.5 dp margin can round to 0 px on low-density screens; the clamp keeps at least a 1
        // px gap between pads.
        if(padMargin < 1) padMargin = 1;
        fl.setMargins(padMargin, padMargin, padMargin, padMargin);

        padLayout.setLayoutParams(fl);
        padLayout.setBackgroundColor(mProjectsFragment.getResources().getColor(R.color.ldp_color_blue));
        TypefaceTextView padText = new TypefaceTextView(getMainActivity());
        padText.setText(""+padNumber);
        FrameLayout.LayoutParams textLayoutParams =
                new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);
        padText.setGravity(Gravity.CENTER_HORIZONTAL |Gravity.CENTER_VERTICAL);
        padText.setLayoutParams(textLayoutParams);
        padText.setTextColor(mProjectsFragment.getResources().getColor(R.color.ldp_white));
        padLayout.addView(padText);

        // The tag holds the zero-based pad index, which the touch listener uses to read that pad's
        // range from the waveform.
        padLayout.setTag((padNumber - 1));
        // Selection stroke shown when the pad is selected
        View selectionStroke = new View(getMainActivity());
        selectionStroke.setLayoutParams(
                new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));
        selectionStroke.setBackgroundResource(R.drawable.selection_stroke);
        selectionStroke.setVisibility(View.INVISIBLE);
        // `onPadClickHandler` finds the stroke again by this tag, so the string must match there.
        selectionStroke.setTag("selection_stroke_tag");
        padLayout.addView(selectionStroke);
        padLayout.setClickable(true);
        padLayout.setOnTouchListener(mOnPadTouchListener);
        padLayout.setSoundEffectsEnabled(false); // to prevent sound effect for click
        return padLayout;
    }

    /**
     * `setMediaPlayer` must have been called before any pad is touched, since every action
     * dereferences `mMediaPlayer` directly.
     */
    private View.OnTouchListener mOnPadTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Lifting the finger or a cancelled gesture stops the preview at once, before the
            // delayed pause would fire.
            if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                if(mMediaPlayer.isPlaying()) mMediaPlayer.pause();
                mHandler.removeCallbacksAndMessages(null);
            }

            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                if(mMediaPlayer.isPlaying()) mMediaPlayer.pause();
                mHandler.removeCallbacksAndMessages(null);
                final Integer padIndex = (Integer) v.getTag();
                mMediaPlayer.seekTo(mWaveformView.getSelectionTimeStartForPadMs(padIndex));
                mMediaPlayer.start();
                // Plays only the pad's range by pausing after its length. Example: start 1200 ms,
                // end 1700 ms gives a pause 500 ms after `start`.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mMediaPlayer != null) mMediaPlayer.pause();
                    }
                }, mWaveformView.getSelectionTimeEndForPadMs(padIndex) - mWaveformView
                        .getSelectionTimeStartForPadMs(padIndex));

                onPadClickHandler(v);
            }

            // Returning false leaves the event unconsumed, so other handling of the touch still
            // runs.
            return false;
        }
    };

    /**
     * Clears views, callbacks and the projects reference; after this, any method that touches
     * these fields throws a `NullPointerException`, so only a fresh instance should be used.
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

    public boolean isAutoSliceInProgress() {
        return mIsAutoSliceInProgress;
    }

    /**
     * Sets the flag only; the running chain sees it at its next step and ends through
     * `completeAutoSlice`.
     */
    public void cancelAutoSlice() {
        mIsAutoSliceCancelled = true;
    }

    private void onPadSelectedHandler(int padNumber) {
        // The waveform's selection mode uses pad index plus one, because 0 is the value
        // `onPadUnselectedHandler` passes to mean that no pad is selected.
        mWaveformView.setSelectionMode(padNumber + 1);
        mWaveformView.generateAutoSliceAreaBitmap();
    }

    private void onPadUnselectedHandler() {
        if(mLastSelectionStroke != null) mLastSelectionStroke.setVisibility(View.INVISIBLE);

        mWaveformView.setSelectionMode(0);
        mWaveformView.generateAutoSliceAreaBitmap();
    }

    private void onPadClickHandler(View v) {
        View selectionStroke = v.findViewWithTag("selection_stroke_tag");
        // Hides the previous pad's stroke unless the same pad was touched again, in which case its
        // stroke stays visible.
        if(mLastSelectionStroke != null && mLastSelectionStroke != selectionStroke) {
            mLastSelectionStroke.setVisibility(View.INVISIBLE);
        }
        selectionStroke.setVisibility(View.VISIBLE);
        mLastSelectionStroke = selectionStroke;
        Integer padIndex = (Integer) v.getTag();
        onPadSelectedHandler(padIndex);
    }

    public void show() {
        mRootView.setVisibility(View.VISIBLE);
        mWaveformView.generateHistogramBitmap();
    }

    @Override
    public boolean onBackPressed() {
        // Returns false when `setupViews` has not run, so the caller can handle back itself;
        // otherwise it asks the projects fragment to hide this screen.
        if(mProjectsFragment == null) return false;
        mProjectsFragment.hideCurrentFragment();
        return true;
    }
}
