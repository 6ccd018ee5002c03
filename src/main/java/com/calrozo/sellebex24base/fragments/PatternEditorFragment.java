/*
 * Edits four 16-step on/off patterns for one pad and adjusts the tempo stored in the player's
 * preset config. onCreateView wires the views: touching a point toggles a step, and the prev/next
 * arrows cycle through the patterns via setActivePattern; both push the current pattern row into
 * the player's sequencer data. Tempo buttons change bpm by one within 20..250 on each press. A
 * long press sets a flag and starts a Handler-posted repeater that keeps stepping until release or
 * cancel clears the flag. The player must be supplied through setSoundPoolPadsPlayerInsatnce
 * before any pattern or tempo interaction, and manualLayout must be called once the view exists so
 * the pattern view is sized.
 */
package com.calrozo.sellebex24base.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrozo.sellebex24base.R;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.sellebex24base.util.UiElementsFactory;
import com.calrozo.sellebex24base.padsViews.PatternView;
import com.calrozo.sellebex24soundlibrary.SoundLibraryConstants;
import com.calrozo.sellebex24soundlibrary.SoundPoolPadsPlayer;

public class PatternEditorFragment extends Fragment {
    private PatternView mViewPattern;

    private SoundPoolPadsPlayer mSoundPoolPadsPlayer;
    /**
     * Set true by setLayoutViewPatternEditorInFullSize so manualLayout does not repeat the layout;
     * callers can reset it through the setter to force a new layout.
     */
    private boolean mIsViewCurrentPatternConfigured = false;

    private TextView mBtnClosePatternEditor;

    /**
     * Index of the shown pattern, kept within 0..3 by the wrap-around arrow listeners.
     */
    private int mCurrentPattern = 0;
    /**
     * First index is the pattern (0..3), second is the step (0..15) matching point tags
     * point1..point16; setPatterns swaps in the caller's array and getPatterns hands back this
     * same reference.
     */
    private boolean[][] mPatterns = new boolean[4][16];
    /**
     * One-based pad number; the sequencer is addressed with this value minus one.
     */
    private int mRelatedPadNumber = 1;

    private TextView mTvCurrentPattern;
    private View mFragmentView;
    /**
     * Applied to the Done button both in setDoneButtonColor and during the full-size layout, so a
     * color set before the view exists still takes effect.
     */
    private int mDoneButtonTextColor = 0;

    /**
     * Handler() binds to the Looper of the thread creating the fragment; it runs the
     * ButtonTouchRepeater chain.
     */
    private Handler mRepeatUpdateHandler = new Handler();
    /**
     * Set by a long click and cleared on ACTION_UP/ACTION_CANCEL; the repeater keeps rescheduling
     * itself only while one of these flags is true.
     */
    private boolean mAutoIncrement = false;
    private boolean mAutoDecrement = false;

    /**
     * Run when Done is tapped; when it is null, tapping Done does nothing.
     */
    Runnable mClosePatternEditorRunnable = null;

    public void setClosePatternEditonRunnable(Runnable r) {
        mClosePatternEditorRunnable  = r;
    }

    public boolean getIsViewCurrentPatternConfigured() {
        return mIsViewCurrentPatternConfigured;
    }

    public void setIsViewCurrentPatternConfigured(boolean isViewConfigured) {
        mIsViewCurrentPatternConfigured = isViewConfigured;
    }

    /**
     * Stores the color for later layouts and also recolors the button at once if the view already
     * exists.
     */
    public void setDoneButtonColor(int doneButtonColor) {
        mDoneButtonTextColor = doneButtonColor;

        if (getView() != null) {
            TextView doneButton = (TextView) getView().findViewById(R.id.pattern_editor_button_done);
            doneButton.setTextColor(mDoneButtonTextColor);
        }
    }

    /**
     * Reads bpm from the preset, adds one, clamps to 250 and writes it back; for example 250 stays
     * 250. Requires the player to be set.
     */
    private int incrementBpm() {
        int bpm = mSoundPoolPadsPlayer.getPresetConfig().getBpm();
        bpm += 1;
        if (bpm > 250) {
            bpm = 250;
        }

        mSoundPoolPadsPlayer.getPresetConfig().setBpm(bpm);
        return bpm;
    }

    /**
     * Mirror of incrementBpm with a floor of 20; for example 20 stays 20.
     */
    private int decrementBpm() {
        int bpm = mSoundPoolPadsPlayer.getPresetConfig().getBpm();
        bpm -= 1;
        if (bpm < 20) {
            bpm = 20;
        }

        mSoundPoolPadsPlayer.getPresetConfig().setBpm(bpm);
        return bpm;
    }

    public PatternEditorFragment () {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_pattern_editor, container, false);

        //set points onTouchListeners
        mViewPattern = (PatternView) mFragmentView.findViewById(R.id.viewPatternFullScreen);

        // Looks up tags "point1".."point16" inside the PatternView; a missing tag is skipped
        // rather than failing.
        for (int pointIndex = 0; pointIndex < 16; pointIndex ++) {
            final View viewPoint = mViewPattern.findViewWithTag("point" + (pointIndex + 1));
            if (viewPoint != null) {
                viewPoint.setOnTouchListener(onPointTouchListener);
            }
        }


        //setup change patterns arrows
        final ImageButton btnPrevPattern = (ImageButton) mFragmentView.findViewById(R.id.btnPrevPattern);
        final ImageButton btnNextPattern = (ImageButton) mFragmentView.findViewById(R.id.btnNextPattern);

        btnPrevPattern.setOnClickListener(onPrevPatternClickListener);

        btnNextPattern.setOnClickListener(onNextPatternClickListener);

        //текст, отображающий текущий паттерн
        mTvCurrentPattern = (TextView) mFragmentView.findViewById(R.id.tvCurrentPattern);

        mBtnClosePatternEditor = (TextView) mFragmentView.findViewById(R.id.pattern_editor_button_done);
        mBtnClosePatternEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mClosePatternEditorRunnable != null) {
                    mClosePatternEditorRunnable.run();
                }
            }
        });

        ImageButton bpmDown = (ImageButton) mFragmentView.findViewById(R.id.btnDecrementTempo);
        ImageButton bpmUp = (ImageButton) mFragmentView.findViewById(R.id.btnIncrementTempo);

        final TextView tvTempo = (TextView) mFragmentView.findViewById(R.id.tvTempo);

        // ACTION_DOWN steps once immediately; returning false leaves the event to the view's own
        // handling, so holding the button can still fire the long-click listener that starts
        // auto-repeat.
        bpmDown.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    tvTempo.setText("" + decrementBpm());
                }

                // Clearing the flag makes the next repeater run stop rescheduling, which ends the
                // chain.
                if (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mAutoDecrement = false;
                }

                return false;
            }
        });

        bpmUp.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    tvTempo.setText("" + incrementBpm());
                }

                if (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mAutoIncrement = false;
                }

                return false;
            }
        });

        // A long click sets the flag and posts a repeater right away, on top of the single step
        // already made on ACTION_DOWN.
        bpmUp.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                mAutoIncrement = true;
                mRepeatUpdateHandler.post( new ButtonTouchRepeater(tvTempo) );

                return false;
            }
        });

        bpmDown.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                mAutoDecrement = true;
                mRepeatUpdateHandler.post( new ButtonTouchRepeater(tvTempo) );

                return false;
            }
        });

        return mFragmentView;
    }

    /** Repeats the bpm change while a tempo button is held down. */
    class ButtonTouchRepeater implements Runnable {

        /**
         * Label refreshed with the bpm on every run.
         */
        TextView tvTempo;

        public ButtonTouchRepeater(TextView tvTempo) {
            this.tvTempo = tvTempo;
        }

        @Override
        public void run() {

            // Ends the chain when the activity is gone or finishing, or no player is set.
            if(getActivity() == null || getActivity().isFinishing() || mSoundPoolPadsPlayer == null)
            {
                return;
            }

            // Each run makes one step and posts a fresh instance after LDP_TOUCH_REPEAT_DELAY;
            // increment is checked first, so if both flags were true only increment would apply.
            if( mAutoIncrement ){
                incrementBpm();
                mRepeatUpdateHandler.postDelayed( new ButtonTouchRepeater(tvTempo), SoundLibraryConstants.LDP_TOUCH_REPEAT_DELAY);
            }
            else if( mAutoDecrement ){
                decrementBpm();
                mRepeatUpdateHandler.postDelayed( new ButtonTouchRepeater(tvTempo), SoundLibraryConstants.LDP_TOUCH_REPEAT_DELAY );
            }

            // Runs even when neither flag is set, so the run after release still shows the final
            // bpm.
            tvTempo.setText("" + mSoundPoolPadsPlayer.getPresetConfig().getBpm());
        }
    }

    public int getRelatedPadNumber() {
        return mRelatedPadNumber;
    }

    public void setRelatedPadNumber(int padNumber) {
        this.mRelatedPadNumber = padNumber;
    }

    public boolean[][] getPatterns() {
        return mPatterns;
    }

    public void setPatterns(boolean[][] patterns) {
        this.mPatterns = patterns;
    }

    public int getActivePattern() {
        return mCurrentPattern;
    }


    public void setSoundPoolPadsPlayerInsatnce(SoundPoolPadsPlayer instance) {
        this.mSoundPoolPadsPlayer = instance;
    }


    /**
     * Wraps downward: from 0 the index becomes -1, then 3.
     */
    private View.OnClickListener onPrevPatternClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mCurrentPattern--;
            mCurrentPattern = mCurrentPattern == -1 ? 3 : mCurrentPattern;
            setActivePattern(mCurrentPattern);
        }
    };

    /**
     * Wraps upward: from 3 the index becomes 4, then 0.
     */
    private View.OnClickListener onNextPatternClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mCurrentPattern++;
            mCurrentPattern = mCurrentPattern == 4 ? 0 : mCurrentPattern;
            setActivePattern(mCurrentPattern);
        }
    };

    /**
     * Switches the tab and point views to the chosen row, sets the label to the 1-based number
     * (index 2 shows "… 3"), and makes that row the pad's sequence. An index outside 0..3 throws
     * ArrayIndexOutOfBoundsException; the view must exist and the player must be set.
     */
    public void setActivePattern(int patternIndex) {
        mCurrentPattern = patternIndex;
        mViewPattern.setActiveTabAtIndex(mCurrentPattern);
        mViewPattern.updatePointsWithPattern(mPatterns[mCurrentPattern]);

        mTvCurrentPattern.setText(getResources().getString(R.string.pattern) + " " + (mCurrentPattern + 1));

        // Pad 1 maps to sequencer index 0; the row array itself is passed.
        mSoundPoolPadsPlayer.getSequencerData().setSampleSequence(
                getRelatedPadNumber() - 1, mPatterns[mCurrentPattern]);
    }


    public View.OnTouchListener onPointTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Strips "point" from the tag: "point7" gives 7, stored at step index 6.
            int pointNumber = Integer.parseInt(view.getTag().toString().replace("point",""));
            int pointIndex = pointNumber - 1;

            // Shrinks the point to 90% around its centre as touch feedback.
            Animation anim = new ScaleAnimation(
                    1f, 0.9f, // Start and end values for the X axis scaling
                    1f, 0.9f, // Start and end values for the Y axis scaling
                    Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                    Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling

            anim.setRepeatMode(Animation.REVERSE);
            anim.setDuration(getActivity().getResources().getInteger(R.integer.ldp_pattern_point_click_duration));



            // ACTION_DOWN only animates; the step is toggled on ACTION_UP, so each tap flips it
            // once.
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    view.startAnimation(anim);
                    break;
                case MotionEvent.ACTION_UP:
                    // Flips the step, updates that single point's look, then resends the whole
                    // current row to the sequencer.
                    mPatterns[mCurrentPattern][pointIndex] = !mPatterns[mCurrentPattern][pointIndex];
                    mViewPattern.setPointStateAtIndex(mPatterns[mCurrentPattern][pointIndex], pointIndex);
                    mSoundPoolPadsPlayer.getSequencerData().
                            setSampleSequence(getRelatedPadNumber() - 1, mPatterns[mCurrentPattern]);


                    break;
            }
            // Consuming every event is what makes ACTION_UP reach this listener after ACTION_DOWN.
            return true;
        }
    };


    /**
     * Lays out at most once until the configured flag is reset.
     */
    public void manualLayout() {
        if (!mIsViewCurrentPatternConfigured) {
            setLayoutViewPatternEditorInFullSize();
        }
    }

    /**
     * Forwards the uri only when a listener is present; onDetach clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }


    /** sizes the PatternView and styles the Done button according to the screen size **/
    private void setLayoutViewPatternEditorInFullSize() {
        // Logs and returns when the fragment's view has not been created yet.
        if (getView() == null) {
            MiscUtils.log("Error: setLayoutViewPatternEditorInFullSize was called when view is null", true);
            return;
        }

        PatternView mViewPattern = (PatternView) getView().findViewById(R.id.viewPatternFullScreen);
        int deviceWidthPixels = getResources().getDisplayMetrics().widthPixels;
        // Portrait default: height is 1.2 times the screen width, e.g. 1080 px wide gives 1296.
        int patternViewHeight = (int) (deviceWidthPixels * 1.2);

        //style the Done button
        final TextView doneButton = (TextView) getView().findViewById(R.id.pattern_editor_button_done);
        final float cornerRadius = getResources().getDimensionPixelSize(R.dimen.ldp_rounded_button_corner_radius);
        final int colorActive = getResources().getColor(R.color.ldp_white_alpha2);

        // setBackground exists from API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            doneButton.setBackground(UiElementsFactory.getRoundedButtonBackground(colorActive, cornerRadius));
        }
        else {
            doneButton.setBackgroundDrawable(UiElementsFactory.getRoundedButtonBackground(colorActive, cornerRadius));
        }
        doneButton.setTextColor(mDoneButtonTextColor);

        // padding
        int viewPatternPaddingLeftRight = (int) (deviceWidthPixels * 0.2);
        int viewPatternPaddingTopBottom = (int) (deviceWidthPixels * 0.2);

        // When wider than tall, height becomes the screen height and padding 20% of it, e.g.
        // 1920x1080 gives height 1080 and padding 216.
        if (deviceWidthPixels > getResources().getDisplayMetrics().heightPixels) {
            patternViewHeight = getResources().getDisplayMetrics().heightPixels;
            viewPatternPaddingLeftRight = (int) (patternViewHeight * 0.2);
            viewPatternPaddingTopBottom = (int) (patternViewHeight * 0.2);
        }


        LinearLayout.LayoutParams patViewParams = (LinearLayout.LayoutParams) mViewPattern.getLayoutParams();
        // Only a left margin is set, equal to the side padding, so the view sits centered
        // horizontally; with 1080 px width the size becomes 648x864.
        patViewParams.setMargins(viewPatternPaddingLeftRight, 0, 0, 0);
        patViewParams.width = deviceWidthPixels - viewPatternPaddingLeftRight * 2;
        patViewParams.height = patternViewHeight - viewPatternPaddingTopBottom * 2;

        mViewPattern.setLayoutParams(patViewParams);
        mViewPattern.requestLayout();

        // requestLayout is asynchronous, so this may still log the width from before the new
        // params apply.
        Log.i("DP24", "mViewPattern.getWidth() = " + mViewPattern.getWidth());


        // Points and tabs are positioned from the full screen width and computed height, not from
        // the reduced layout params.
        mViewPattern.layoutPatternPointViews(deviceWidthPixels, patternViewHeight);
        mViewPattern.layoutPatternTabViews(deviceWidthPixels, patternViewHeight, true);
        mIsViewCurrentPatternConfigured = true;
    }

    /**
     * Delegates to the pattern view; needs onCreateView to have run.
     */
    public void highlightCurrentPoint(int pointNumber) {
        mViewPattern.highlightCurrentPoint(pointNumber);
    }
}
