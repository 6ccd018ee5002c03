/*
 * Pad view for the pad grid: in play mode it inflates the play layout, keeps four 16-step patterns
 * and can overlay a PatternView showing the active one, while in editor mode it inflates the
 * editor layout and most pattern methods return early. In loop mode, pattern changes go to the
 * sound player's sequencer under the pad's sample index, which is the numeric tag minus one.
 * Lighting follows the OR of a touch flag and a code flag, and the background is told only when
 * that result changes. initLayout must run before any method that uses the inflated child views.
 */
package com.calrozo.sellebex24base.padsViews;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.lightShow.LightShowPadBackground;
import com.calrozo.sellebex24soundlibrary.SoundPoolPadsPlayer;
import com.calrozo.myutillibrary.androidViews.TypefaceTextView;

public class PadButton extends PadButtonBase {

    private LightShowPadBackground mPadBackground;
    private View mSelectionStroke;
    /**
     * Scene this pad belongs to; PadsSlidingTouchView only hit-tests pads whose scene matches its
     * current one.
     */
    private int mScene;

    private boolean mIsPitchMode = false;
    private boolean mIsLoopMode = false;
    /**
     * Set by initLayout(false); while true, pattern setters, resets and pattern view changes
     * return early.
     */
    private boolean mIsPadEditorMode = false;

    TypefaceTextView mDragTextView;
    /**
     * Must be set through setSoundPoolPadsPlayerInsatnce before setIsLoopMode(true), which uses
     * it.
     */
    SoundPoolPadsPlayer mSoundPoolPadsPlayer;

    /**
     * Non-null only while shown by showPatternView; the pattern data stays in mPatterns when it is
     * removed.
     */
    private PatternView mPatternView = null;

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

    /**
     * In play mode, pitch mode is cleared before the patterns are reset; with loop mode still off,
     * this removes any pattern view.
     */
    public void initLayout(boolean isPlayMode){
        if (!isPlayMode){
            inflate(getContext(), R.layout.pad_button_pad_editor, this);
            mIsPadEditorMode = true;
        }
        else {
            inflate(getContext(), R.layout.pad_button, this);
            setIsPitchMode(false);
            resetPatterns();
        }

        // Later methods use these fields without null checks, so they depend on the inflated
        // layout containing these ids.
        mPadBackground = (LightShowPadBackground) findViewById(R.id.light_show_pad_background);
        mSelectionStroke = findViewById(R.id.pad_button_selection_stroke);
        mDragTextView = (TypefaceTextView) findViewById(R.id.pad_button_hold_and_drag_label);

    }

    /**
     * After the next layout pass, pins the layout params to the size the view was given, so later
     * layouts keep that exact width and height; the listener removes itself, so each call acts
     * once.
     */
    public void fixButtonSize(){
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getLayoutParams().width = getWidth();
                getLayoutParams().height = getHeight();
                requestLayout();
                invalidate();
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

    }

    public void setSoundPoolPadsPlayerInsatnce(SoundPoolPadsPlayer soundPoolPadsPlayer){
        mSoundPoolPadsPlayer = soundPoolPadsPlayer;
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

    }

    /**
     * Centres the pattern area in the pad: its height is 60% of the pad, its width is that height
     * divided by 1.2, and the remaining space is split into equal margins. For a 200x200 pad:
     * height 120, width 100, top margin 40, left margin 50, giving params of 100x120. Only
     * showPatternView calls this, after mPatternView has been created and added.
     */
    private void setLayoutViewPattern(){
        if (mIsPadEditorMode){
            return;
        }

        int areaWidth = getWidth();
        int areaHeight= getHeight();

        int patternHeight = (int) (areaHeight*0.6);
        int patternWidth = (int) ((double)patternHeight/1.2);

        int topMargin = (int)((float) (areaHeight - patternHeight) / 2);
        int leftMargin = (int)((float) (areaWidth - patternWidth) / 2);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPatternView.getLayoutParams();
        params.setMargins(leftMargin, topMargin, 0, 0);

        params.width = areaWidth - 2* leftMargin;
        params.height = areaHeight - 2* topMargin;

        mPatternView.setLayoutParams(params);
        // The point and tab views receive the full pad size, not the reduced area.
        mPatternView.layoutPatternPointViews(areaWidth, areaHeight);
        mPatternView.layoutPatternTabViews(areaWidth, areaHeight, false);

        mPatternView.setActiveTabAtIndex(mCurrentPattern);
        mPatternView.updatePointsWithPattern(mPatterns[mCurrentPattern]);

    }

    /**
     * The pattern view shows only when pitch mode is off and loop mode is on; any other
     * combination removes it.
     */
    public void setIsPitchMode(boolean newStateIsPitchMode){

        if (mIsPadEditorMode){
            return;
        }

        mIsPitchMode = newStateIsPitchMode;
        if (!newStateIsPitchMode && mIsLoopMode){
            showPatternView();
        }
        else {
            hidePatternView();
        }
    }

    public boolean isLoopMode(){
        return mIsLoopMode;
    }

    /**
     * Unlike the pattern setters, this also runs in editor mode: the flag and the sequencer update
     * still happen there, and only the pattern view is left alone. Turning loop on shows the
     * pattern view whatever mIsPitchMode is.
     */
    public void setIsLoopMode(boolean newStatIsLoopMode){
        mIsLoopMode = newStatIsLoopMode;

        if (!mIsPadEditorMode) {
            if (newStatIsLoopMode) {
                showPatternView();
            } else {
                hidePatternView();
            }
        }

        if (newStatIsLoopMode){
            // The tag must be a number string; tag 1 maps to sample index 0, and a missing or
            // non-numeric tag throws here.
            int sampleIndex = Integer.parseInt(getTag().toString()) - 1;
            mSoundPoolPadsPlayer.getSequencerData().setSampleSequence(sampleIndex, mPatterns[mCurrentPattern]);
        }
        else {
            // Turning loop off drops any code highlight left from sequencer playback, while a hand
            // touch keeps the pad lit.
            setIsHighlightedByCode(false);
        }
    }

    private boolean mIsTouchedByHand = false;
    private boolean mIsTouchedByCode = false;
    /**
     * Cached OR of the two flags above, so the background hears only about real changes.
     */
    private boolean mIsTouched = false;

    // Four patterns of 16 steps each
    private boolean[][] mPatterns = new boolean[4][16];

    /**
     * Index into mPatterns; switchToNextPattern keeps it in 0..3, and callers of the setters must
     * pass a value in that range.
     */
    private int mCurrentPattern = 0;

    /**
     * Returns the live array, so changes made by the caller affect this pad directly.
     */
    public boolean[][] getPatterns() {
        return mPatterns;
    }

    public int getCurrentPattern(){
        return mCurrentPattern;
    }

    /**
     * Stores the caller's array itself and refreshes neither an open pattern view nor the
     * sequencer.
     */
    public void setPatterns(boolean[][] patterns) {

        if (mIsPadEditorMode){
            return;
        }

        mPatterns = patterns;
    }

    /**
     * Refreshes the shown points but not the active tab or the sequencer.
     */
    public void setPatterns(boolean[][] patterns, int activePattern) {

        if (mIsPadEditorMode){
            return;
        }

        mPatterns = patterns;
        mCurrentPattern = activePattern;
        if (mPatternView != null){
            mPatternView.updatePointsWithPattern(patterns[activePattern]);
        }
    }

    public int getActivePattern() {
        return mCurrentPattern;
    }

    /**
     * Uses the player and sample index passed in, not the stored player, and updates the sequencer
     * even when no pattern view is shown.
     */
    public void setActivePattern(int pattern, int sampleIndex, SoundPoolPadsPlayer soundPoolPadsPlayer) {

        if (mIsPadEditorMode){
            return;
        }

        mCurrentPattern = pattern;

        if (mPatternView != null){
            mPatternView.setActiveTabAtIndex(mCurrentPattern);
            mPatternView.updatePointsWithPattern(mPatterns[mCurrentPattern]);
        }

        soundPoolPadsPlayer.getSequencerData().setSampleSequence(sampleIndex, mPatterns[mCurrentPattern]);
    }

    /**
     * Convenience form that returns a new Rect holding the visible area in root-view coordinates.
     */
    public Rect getGlobalVisibleRect(){
        Rect region = new Rect();
        getGlobalVisibleRect(region);

        return region;
    }

    /**
     * Pattern p gets a hit every 16 / 2^p steps: pattern 0 only on step 0, pattern 1 on 0 and 8,
     * pattern 2 on 0, 4, 8 and 12, and pattern 3 on every even step. The sequencer is not updated
     * here.
     */
    public void resetPatterns(){

        if (mIsPadEditorMode){
            return;
        }

        for (int p = 0; p < 4; p++) {

            int interval = (int) (16 / Math.pow(2, p));

            int i = 0;
            for (int a = 0; a < 16; a++) {

                // i counts steps since the last hit and wraps at interval; with interval 4, i is 0
                // at a = 0, 4, 8 and 12.
                mPatterns[p][a] = i == 0;
                i++;
                if (i == interval){
                    i = 0;
                }
            }
        }

        mCurrentPattern = 0;
        if (mPatternView != null){
            mPatternView.setActiveTabAtIndex(0);
            mPatternView.updatePointsWithPattern(mPatterns[mCurrentPattern]);
        }
    }

    /**
     * Cycles 0, 1, 2, 3, 0 and applies the new pattern to the view and the sequencer.
     */
    public void switchToNextPattern(int sampleIndex, SoundPoolPadsPlayer soundPoolPadsPlayer){

        if (mIsPadEditorMode){
            return;
        }

        mCurrentPattern++;
        if (mCurrentPattern == 4){
            mCurrentPattern = 0;
        }

        setActivePattern(mCurrentPattern, sampleIndex, soundPoolPadsPlayer);
    }

    /**
     * The pattern view reports whether the point at pointIndex is lit. The pad lights from code
     * only then and only in loop mode, so with no pattern view any code highlight is cleared.
     */
    public void highlightCurrentPoint(int pointIndex){

        if (mIsPadEditorMode){
            return;
        }

        boolean isHighlighted = false;
        if (mPatternView != null){
            isHighlighted = mPatternView.highlightCurrentPoint(pointIndex);
        }

       setIsHighlightedByCode(isHighlighted && mIsLoopMode);
    }

    public void setIsHighlightedByCode(boolean newStateIsHighlightedByCode){
        mIsTouchedByCode = newStateIsHighlightedByCode;
        checkForTouchEvent();
    }

    public void setIsHighlightedByTouch(boolean newStateIsHighlightedByTouch){
        mIsTouchedByHand = newStateIsHighlightedByTouch;
        checkForTouchEvent();
    }

    private void checkForTouchEvent(){
        boolean newIsTouchedState = mIsTouchedByCode || mIsTouchedByHand;

        if (newIsTouchedState != mIsTouched){ // State changed
            mPadBackground.setIsHold(newIsTouchedState);
            mIsTouched = newIsTouchedState;
        }

    }

    public LightShowPadBackground getLightShowPadBackground(){
        return mPadBackground;
    }

    /**
     * The hold-and-drag label shows only when the pad is selected and isNormal is true; the stroke
     * follows isSelected alone.
     */
    public void setSelectionStrokeVisibility(boolean isSelected, boolean isNormal) {
        mSelectionStroke.setVisibility(isSelected  ? VISIBLE : INVISIBLE);
        if (isSelected && isNormal){
            mDragTextView.setVisibility(VISIBLE);
        }
        else {
            mDragTextView.setVisibility(INVISIBLE);
        }
    }

    public void setScene(int scene) {
        mScene = scene;
    }

    @Override
    public int getScene(){
        return mScene;
    }

    /**
     * Does nothing if the view is already shown; otherwise it adds a full-size PatternView,
     * narrows it with setLayoutViewPattern and loads the active pattern.
     */
    private void showPatternView(){
        if (mPatternView != null){
            return;
        }

        mPatternView = new PatternView(getContext());
        addView(mPatternView,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setLayoutViewPattern();

        mPatternView.setActiveTabAtIndex(mCurrentPattern);
        mPatternView.updatePointsWithPattern(mPatterns[mCurrentPattern]);

    }

    /**
     * Removing the view leaves mPatterns untouched, so a later show restores the same steps.
     */
    private void hidePatternView(){
        if (mPatternView == null){
            return;
        }

        removeView(mPatternView);
        mPatternView = null;
    }

    public void setUseColorFilterAllowed(boolean isAllowed){
        mPadBackground.setUseColorFilterAllowed(isAllowed);
    }
}
