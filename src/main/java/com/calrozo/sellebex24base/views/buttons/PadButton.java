/*
 * A pad view inflated from a layout that holds a sound button, pitch up and down buttons with a
 * label, and a pattern view of 16 step points. It keeps four step patterns and a current pattern
 * index. When loop mode is enabled or the pattern changes, it pushes the selected pattern to the
 * sequencer data of a SoundPoolPadsPlayer. The pad's index is its tag parsed as an integer minus
 * one, so the tag must hold a number counted from 1. The player must be set before a pitch touch
 * or before loop mode is enabled. setBitmaps must come before setSoundButtonColor, because the
 * bitmaps are handed over only at that call.
 */
package com.calrozo.sellebex24base.views.buttons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.views.widgets.CustomBackgroundView;
import com.calrozo.sellebex24base.views.widgets.PatternView;
import com.calrozo.sellebex24soundlibrary.SoundPoolPadsPlayer;

/*****
 *
 * View class, that extends FrameLayout.
 * In addition to the sound button its responsible for pitch, loop and patterns views and their logic.
 *
 */
public class PadButton extends FrameLayout {

    private Button mBtnDecrementPitch;
    private Button mBtnIncrementPitch;
    private TextView mTvPitch;
    private PatternView mViewPattern;

    /**
     * Receives its normal and active backgrounds from setSoundButtonColor, and carries the
     * highlight flags set by code and by touch.
     */
    CustomBackgroundView mSoundButton;

    // circular pitch value, changed by the pitch buttons
    // if pitch value > maxpitchvalue then new pitch = minpitchvalue and vice versa
    private int mPitch = 0;

    /**
     * Together with the loop flag, decides whether the pattern view or the pitch controls are
     * visible.
     */
    private boolean mIsPitchMode = false;
    private boolean mIsLoopMode = false;

    // Current pad button color
    int mColor = 0;

    /**
     * These stay null until setBitmaps is called.
     */
    private Bitmap mButtonGreen;
    private Bitmap mButtonGreenActive;
    private Bitmap mButtonOrange;
    private Bitmap mButtonOrangeActive;
    private Bitmap mButtonBlue;
    private Bitmap mButtonBlueActive;
    private Bitmap mButtonPurple;
    private Bitmap mButtonPurpleActive;

    // object, that allows to use SoundPool audio library functions
    SoundPoolPadsPlayer mSoundPoolPadsPlayer;

    /**
     * Index into the first dimension of mPatterns, kept in the range 0 to 3.
     */
    private int mCurrentPattern = 0;

    // Bool [patternIndex][ pointIndex ]
    // patternIndex 0, 1, 2, 3 for 1/1, 1/2, 1/4, 1/8 note
    private boolean mPatterns[][] = new boolean[4][16];

    public PadButton(Context context) {
        super(context);
        init(context, null, 0);
    }

    public PadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public PadButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Inflating with this as root attaches the layout's children to the pad, so the lookups
        // below find them.
        final View view = inflate(getContext(), R.layout.pad_button, this);

        mBtnDecrementPitch = (Button)view.findViewById(R.id.btnDecrementPitch);
        mBtnIncrementPitch = (Button)view.findViewById(R.id.btnIncrementPitch);

        mTvPitch = (TextView)view.findViewById(R.id.tvPitch);
        mViewPattern = (PatternView)findViewById(R.id.viewPattern);

        mSoundButton = (CustomBackgroundView)findViewById(R.id.soundButton);

        mBtnDecrementPitch.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Wraps within -5 to 10. For example, decrementing from -5 gives -6, which is
                    // below -5, so the pitch becomes 10.
                    mPitch = (mPitch - 1) < -5 ? 10 : (mPitch - 1);
                    mTvPitch.setText("" + mPitch);
                    // A tag of "1" gives index 0. The tag must be non-null and numeric, or parsing
                    // throws.
                    int buttonIndex = Integer.parseInt( getTag().toString() ) - 1;
                    mSoundPoolPadsPlayer.setPitch( buttonIndex, mPitch );
                    mSoundPoolPadsPlayer.playSample( buttonIndex, true );
                }

                // Returning false leaves the event unconsumed, so the button still gets its normal
                // touch handling.
                return false;
            }
        });

        mBtnIncrementPitch.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Incrementing from 10 gives 11, which is above 10, so the pitch wraps to -5.
                    mPitch = (mPitch + 1) > 10 ? -5 : (mPitch + 1);
                    mTvPitch.setText("" + mPitch);
                    int buttonIndex = Integer.parseInt( getTag().toString() ) - 1;
                    mSoundPoolPadsPlayer.setPitch( buttonIndex, mPitch );
                    mSoundPoolPadsPlayer.playSample( buttonIndex, true );
                }

                return false;
            }
        });

        // Must run after the child lookups above, since both calls touch those views. Together
        // they hide the pitch controls and build the default patterns.
        setIsPitchMode(false);
        resetPatterns();
    }

    /**
     * Only stores the bitmaps; the button's background changes when setSoundButtonColor is called
     * next.
     */
    public void setBitmaps(Bitmap green, Bitmap greenActive,
                           Bitmap orange, Bitmap orangeActive,
                           Bitmap blue, Bitmap blueActive,
                           Bitmap purple, Bitmap purpleActive) {
        mButtonGreen = green;
        mButtonGreenActive = greenActive;
        mButtonOrange = orange;
        mButtonOrangeActive = orangeActive;
        mButtonBlue = blue;
        mButtonBlueActive = blueActive;
        mButtonPurple = purple;
        mButtonPurpleActive = purpleActive;
    }

    public void setSoundPoolPadsPlayerInsatnce(SoundPoolPadsPlayer soundPoolPadsPlayerInsatnce) {
        mSoundPoolPadsPlayer = soundPoolPadsPlayerInsatnce;
    }

    public void setSoundButtonColor(int color) {
        mColor = color;

        // Codes 1 to 4 select blue, green, orange and purple. Any other value is stored but leaves
        // the current background in place.
        switch (mColor) {
            case 1:
                mSoundButton.setBackgroundBitmaps(mButtonBlue, mButtonBlueActive);
                break;
            case 2:
                mSoundButton.setBackgroundBitmaps(mButtonGreen, mButtonGreenActive);
                break;
            case 3:
                mSoundButton.setBackgroundBitmaps(mButtonOrange, mButtonOrangeActive);
                break;
            case 4:
                mSoundButton.setBackgroundBitmaps(mButtonPurple, mButtonPurpleActive);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the pad's current size, so it gives zeros before layout. Example: width 300 and height
     * 200 give a pattern height of 120 and a width of (int)(120 / 1.2) = 100, with a vertical
     * margin of 40 and a horizontal margin of 100.
     */
    public void setLayoutViewPattern() {
        final int width = getWidth();
        final int height = getHeight();

        final int viewPatternHeight = (int)(height * 0.6);
        final int viewPatternWidth = (int)(viewPatternHeight / 1.2);

        final int viewPatterntPaddingVertical = (int)((height - viewPatternHeight) / 2.0f);
        final int viewPatterntPaddingHorizontal = (int)((width - viewPatternWidth) / 2.0f);

        final FrameLayout.LayoutParams paramsViewPattern =
                (LayoutParams) mViewPattern.getLayoutParams();

        paramsViewPattern.setMargins(viewPatterntPaddingHorizontal,
                viewPatterntPaddingVertical,
                0, 0);
        // Size is rebuilt from the truncated margins, so it can differ by one from the computed
        // size. For example, width 301 gives a margin of 100 and a width of 101.
        paramsViewPattern.width = width - viewPatterntPaddingHorizontal * 2;
        paramsViewPattern.height = height - viewPatterntPaddingVertical * 2;

        mViewPattern.setLayoutParams(paramsViewPattern);

        mViewPattern.layoutPatternPointViews(width, height);
        mViewPattern.layoutPatternTabViews(width, height, false);

        mViewPattern.setActiveTabAtIndex(mCurrentPattern);
        mViewPattern.updatePointsWithPattern(mPatterns[mCurrentPattern]);

        // Always hidden after layout; setIsPitchMode or setIsLoopMode shows it again.
        mViewPattern.setVisibility(View.GONE);
    }

    public void setIsPitchMode(boolean isPitchMode) {
        mIsPitchMode = isPitchMode;
        int pitchViewsVisibility = (mIsPitchMode) ? View.VISIBLE : View.GONE;
        mBtnDecrementPitch.setVisibility(pitchViewsVisibility);
        mBtnIncrementPitch.setVisibility(pitchViewsVisibility);
        mTvPitch.setVisibility(pitchViewsVisibility);

        // View pattern visibility
        // View pattern shown, if current pad is looping and not in pitch mode
        // View pattern hidden, if current pad looping in pitch mode
        // If current pad is not looping, then view pattern is hidden
        int viewPatternVisibility = (!mIsPitchMode && mIsLoopMode) ? View.VISIBLE : View.INVISIBLE;

        // INVISIBLE keeps the pattern view's space in the layout, unlike the GONE used elsewhere.
        mViewPattern.setVisibility(viewPatternVisibility);
    }

    public boolean isLoopMode() {
        return mIsLoopMode;
    }

    public void setIsLoopMode(boolean isLoopEnabled) {
        mIsLoopMode = isLoopEnabled;

        // Shown whenever looping, whatever the pitch mode.
        int viewPatterntVisibility = (mIsLoopMode) ? View.VISIBLE : View.GONE;
        mViewPattern.setVisibility(viewPatterntVisibility);

        if (isLoopEnabled) {
            // Sends the current pattern to the sequencer slot for this pad, which needs the player
            // to be set and the tag to be numeric.
            int buttonIndex = Integer.parseInt(getTag().toString()) - 1;
            mSoundPoolPadsPlayer.
                    getSequencerData().
                    setSampleSequence(buttonIndex, mPatterns[mCurrentPattern]);
        } else {
            // Clears any highlight left on the sound button by highlightCurrentPoint.
            setIsHighlightedByCode(false);
        }
    }

    public boolean[][] getPatterns() {
        // Returns the live array, so changes by the caller alter the pad's patterns directly.
        return mPatterns;
    }

    public int getCurrentPattern() {
        return mCurrentPattern;
    }

    public void setPatterns(boolean[][] patterns) {
        // Stores the reference only; the current index, the pattern view and the sequencer are
        // left as they were.
        mPatterns = patterns;
    }

    public void setPatterns(boolean[][] patterns, int currentPattern) {
        mPatterns = patterns;
        mCurrentPattern = currentPattern;
        // Refreshes the points but not the active tab or the sequencer data.
        mViewPattern.updatePointsWithPattern(patterns[mCurrentPattern]);
    }

    public int getActivePattern() {
        return mCurrentPattern;
    }

    public void setActivePattern(
            int patternIndex,
            int buttonIndex,
            SoundPoolPadsPlayer soundPoolPadsPlayer) {
        mCurrentPattern = patternIndex;
        mViewPattern.setActiveTabAtIndex(mCurrentPattern);
        mViewPattern.updatePointsWithPattern(mPatterns[mCurrentPattern]);
        // Uses the passed player and index rather than the stored player and the tag.
        soundPoolPadsPlayer.getSequencerData().setSampleSequence(
                buttonIndex,
                mPatterns[mCurrentPattern]);
    }

    public Rect getGlobalVisibleRect() {
        Rect r = new Rect();
        getGlobalVisibleRect(r);
        return r;
    }

    // Pattern for button
    // Contains boolean values, which correspond 16 pattern points
    // If button has pattern [false, false, false, true, false, false, false, true, ...]
    // Then it will play only 4th and 8th point from total 16 points
    public void resetPatterns() {

        // The step is 16, 8, 4 and 2 for indexes 0 to 3. For index 2 the step is 4, so points 0,
        // 4, 8 and 12 are true.
        for (int patternIndex = 0; patternIndex < 4; patternIndex++) {
            // Fill patternIndex 0 with falses except 1st point
            // Fill patternIndex 1 with falses except 1st and 9th points
            // Fill patternIndex 2 with falses except 1st, 5th, 9th, 13th points
            // Fill patternIndex 3 with falses except 1st, 3rd, 5th, 7th, ..., 15th points
            int pointsDivisionStep = (int)(16 / Math.pow(2, patternIndex));

            // point counts up from 0 and restarts at the step, so true falls on every step-th slot
            // starting at slot 0.
            for (int i = 0, point = 0; i < 16; i++) {
                mPatterns[patternIndex][i] = (point == 0);
                point++;
                if (point == pointsDivisionStep)
                    point = 0;
            }
        }

        // Selects pattern 0 and refreshes the view; the sequencer is not updated here.
        mCurrentPattern = 0;

        mViewPattern.setActiveTabAtIndex(mCurrentPattern);
        mViewPattern.updatePointsWithPattern(mPatterns[mCurrentPattern]);
    }

    public void switchToNextPattern(int buttonIndex, SoundPoolPadsPlayer soundPoolPadsPlayer) {
        // Cycles 0, 1, 2, 3, then back to 0.
        mCurrentPattern++;
        if (mCurrentPattern == 4)
            mCurrentPattern = 0;
        setActivePattern(mCurrentPattern, buttonIndex, soundPoolPadsPlayer);
    }

    // highlights current pad and button point
    public void highlightCurrentPoint(int currentPoint) {
        // The pattern view marks the point and reports whether the sound button should light up
        // for it.
        boolean shouldButtonBehindViewPointBeHighlighted =
                mViewPattern.highlightCurrentPoint(currentPoint);

        // Masking with the loop flag keeps a pad that is not looping from ever being highlighted
        // this way.
        shouldButtonBehindViewPointBeHighlighted &= mIsLoopMode;

        setIsHighlightedByCode(shouldButtonBehindViewPointBeHighlighted);
    }

    public void setIsHighlightedByCode(boolean isHighlighted) {
        // Highlighting by code and by touch are kept as separate flags on the sound button.
        mSoundButton.setIsHighLightedByCode(isHighlighted);
    }

    public void setIsHighlightedByTouch(boolean isHighlighted) {
        mSoundButton.setIsHighLightedByTouch(isHighlighted);
    }
}
