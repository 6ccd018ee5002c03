/*
 * Hosts 24 pad buttons split into two scenes of 12 inside a view flipper, sends pad touches to a
 * sound player and a light-show animator, and lets pads be dragged to swap or duplicate them.
 * initView must run first: it stores the activity, inflates the layout, builds the pad arrays,
 * hooks a global-layout listener, sets up the drag-and-drop layout and selects pad 0. A
 * SoundPoolPadsPlayer must then be supplied before touches have any effect or colours can be
 * drawn. Each pad's identity is its 1-based string tag, and swaps keep slot i of mPadButtons
 * holding the view tagged i+1. recycle drops the held references.
 */
package com.calrozo.sellebex24base.padsViews;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.eventListeners.OnPadSelectedListener;
import com.calrozo.sellebex24base.eventListeners.OnSwapPadViewsListener;
import com.calrozo.sellebex24base.eventListeners.OnSwitchSceneListener;
import com.calrozo.sellebex24base.fragments.DragAndDropEventsListener;
import com.calrozo.sellebex24base.lightShow.LightShowAnimator;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.padsEditor.PadEditor;
import com.calrozo.sellebex24base.tutorial.TutorialWorker;
import com.calrozo.sellebex24soundlibrary.SoundPoolPadsPlayer;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;

import java.util.ArrayList;

/**
 * The base class for Pads View.
 */
public class PadsViewBase extends FrameLayout implements DragAndDropEventsListener {

    /**
     * Pads 0-11 form scene A and pads 12-23 form scene B; every per-pad array is sized by this, so
     * padButtonResIds must list exactly this many ids.
     */
    protected static final int PADS_COUNT = 24;

    /**
     * Indexed by pad index; once pads are swapped, slot i may hold a different view than the one
     * with id padButtonResIds[i].
     */
    protected PadButton mPadButtons[] = new PadButton[PADS_COUNT];
    /**
     * Tag snapshots written by savePadsState and written back onto the buttons by
     * restorePadsState.
     */
    protected String mPadTags[] = new String[PADS_COUNT];
    /**
     * initLayout looks these ids up in order, so entry i becomes pad i and falls in scene A for i
     * below 12.
     */
    protected int padButtonResIds[] = {
            R.id.padButton1, R.id.padButton2, R.id.padButton3, R.id.padButton4, R.id.padButton5, R.id.padButton6,
            R.id.padButton7, R.id.padButton8, R.id.padButton9, R.id.padButton10, R.id.padButton11, R.id.padButton12,
            R.id.padButton13, R.id.padButton14, R.id.padButton15, R.id.padButton16, R.id.padButton17, R.id.padButton18,
            R.id.padButton19, R.id.padButton20, R.id.padButton21, R.id.padButton22, R.id.padButton23, R.id.padButton24};

    /**
     * Null until setSoundPoolPadsPlayerInstance or initPlayerAndButtons runs; the touch listener
     * ignores touches while it is null, and setPadButtonColors reads colours from it.
     */
    protected SoundPoolPadsPlayer mSoundPoolPadsPlayer;
    protected boolean mIsPitchMode = false;
    protected boolean mIsLoopMode = false;
    protected boolean mIsDragMode = false;
    protected boolean mIsDuplicateMode = false;
    /**
     * When false, switchScenes gives the scene animations a 1 ms duration, so the flip is
     * effectively instant but the animation callbacks still fire.
     */
    protected boolean mUseAnimation  = false;

    protected DragAndDropViewFlipperLayout mDragAndDropLayout;
    protected SquarePadsViewFlipper mFlipperScenes;
    protected FrameLayout mLayoutScenes;
    /**
     * initView always sets this true: one layout then holds both scenes as a single flipper child
     * and mViewSceneB stays null.
     */
    protected boolean mIsDoubleScenes;

    protected ImageButton mBtnBack;
    protected LinearLayout mScenesContainerLayout;
    protected FrameLayout mViewSceneA;
    protected FrameLayout mViewSceneB;

    protected boolean mIsPadSelectionMode = false;
    private boolean mIsCurrentSceneA = true;
    protected boolean mIsBaseView = true;

    private OnSwitchSceneListener mOnSwitchSceneListener = null;
    private OnPadSelectedListener mOnPadSelectedListener = null;

    protected ScenesAnimationListener mScenesAnimationListener = null;

    protected LightShowAnimator mLightShowAnimator;

    /**
     * Two arrays of 12 pad views, scene A first, handed to the drag-and-drop layout.
     */
    private ArrayList<View[]> mViewArray;

    protected TopMenuView mTopMenuView;

    /**
     * Every constructor ends in init, which does nothing, so no child views exist until initView
     * is called.
     */
    public PadsViewBase(Context context) {
        super(context);
        init(context);
    }

    public PadsViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PadsViewBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public PadsViewBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public void setTopMenuView(TopMenuView topMenuView)
    {
        mTopMenuView = topMenuView;
    }

    protected View mPadsView;

    private void init(Context context)
    {
    }

    /**
     * Null before initView and after recycle; most methods dereference it without a check.
     */
    protected MainActivity mActivity = null;
    /**
     * -1 means no pad is selected, and reselectPad then does nothing; initView sets it to 0
     * through selectPad(0).
     */
    protected int mSelectedPadIndex = -1;

    /**
     * Initializes screen view.
     * @param activity main activity
     */
    public void initView(MainActivity activity, boolean isRecreated) {
        mActivity = activity;
        mIsDoubleScenes = true;

        // Because this view is the root, the layout is attached to it and this view is returned,
        // so the later findViewById calls search the inflated children.
        mPadsView = inflate(getContext(), R.layout.view_projects_pads_double_scenes, this);

        PadEditor.logTime("inflated pad view");

        mFlipperScenes = (SquarePadsViewFlipper) mPadsView.findViewById(R.id.projects_flipper_scenes);
        mFlipperScenes.setDoubleScenes(mIsDoubleScenes);

        mLayoutScenes = (FrameLayout)mPadsView.findViewById(R.id.projects_layout);
        mDragAndDropLayout = (DragAndDropViewFlipperLayout)mPadsView.findViewById(R.id.projects_drag_and_drop_layout);
        mScenesContainerLayout = (LinearLayout) mPadsView.findViewById(R.id.projects_pads_container);

        if(mFlipperScenes == null) Log.w("DP24", "flipper is null!");
        if(mDragAndDropLayout == null) Log.w("DP24", "mDragAndDropLayout is null!");
        if(mScenesContainerLayout == null) Log.w("DP24", "mScenesContainerLayout is null!");

        PadEditor.logTime("findViewById calls completed");

        // Needs mFlipperScenes and mPadsView, which are set above.
        mViewArray = initLayout(false);

        PadEditor.logTime("init layout completed");

        loadButtonBitmaps();

        PadEditor.logTime("button bitmaps loaded");

        // Runs on every layout pass of the inflated tree; see onGlobalLayoutListenerBase for when
        // it acts.
        mPadsView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListenerBase);

        //set pad selection mode
        mIsPadSelectionMode = true;

        initDragAndDropLayout();
        PadEditor.logTime("drag and drop layout completed");

        if(mActivityWasNotReady){
            mActivityWasNotReady = false;
        }

        selectPad(0);

        PadEditor.logTime("initViews call completed");
    }

    /**
     * Set by the global-layout listener when a layout pass happens before an activity is attached;
     * initView clears it.
     */
    private boolean mActivityWasNotReady = false;

    /**
     * Together with the next field this forms a two-step handshake: setReadyToFixComponentSizes
     * raises the request, the next layout pass turns this on and returns, and every later pass
     * fixes sizes, since neither flag is ever reset.
     */
    private boolean mIsReadyToFixComponentSizes = false;
    private boolean mFixComponentSizesOnNextCall = false;

    /**
     * Only records the request; the global-layout listener acts on it.
     */
    public void setReadyToFixComponentSizes()
    {
        mFixComponentSizesOnNextCall = true;
    }
   
    /**
     * Until the handshake completes, each pass returns right after updating the flags; from then
     * on each pass applies MiscUtils.fixComponentSize to the three containers.
     */
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListenerBase = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

            if(mActivity != null){
                mActivityWasNotReady = false;
            }
            else{
                mActivityWasNotReady = true;
            }

            if(!mIsReadyToFixComponentSizes){
                {
                    // sizes get fixed starting from the layout pass after the one that saw the request
                    if(mFixComponentSizesOnNextCall){
                        mIsReadyToFixComponentSizes = true;
                    }

                    return;
                }
            }

            MiscUtils.fixComponentSize(mScenesContainerLayout);
            MiscUtils.fixComponentSize(mDragAndDropLayout);
            MiscUtils.fixComponentSize(mFlipperScenes);

            // The null check guards only the log message, which reads the flipper height.
            if(mFlipperScenes!=null)PadEditor.logTime("pads view: components size fixed in global layout. Flipper height: " + mFlipperScenes.getHeight());
        }
    };

    /**
     * A second call finds the scenes already inflated, detaches them from the flipper and keeps
     * the same views, so initLayout can add them again without adding them twice; the first call
     * needs mActivity.
     */
    protected void inflateScenes() {
        if(mViewSceneA != null) {
            detachScenes();
            return;
        }

        LayoutInflater layoutInflater = mActivity.getLayoutInflater();
        // Separate mode builds two grey scene layouts; double mode inflates one layout holding
        // both scenes.
        if(!mIsDoubleScenes) {
            mViewSceneA = (FrameLayout) layoutInflater.inflate(R.layout.layout_scene_a, null);
            mViewSceneB = (FrameLayout) layoutInflater.inflate(R.layout.layout_scene_b, null);

            mViewSceneA.setBackgroundColor(getResources().getColor(R.color.ldp_background_grey));
            mViewSceneB.setBackgroundColor(getResources().getColor(R.color.ldp_background_grey));
        }
        else
        {
            mViewSceneA = (FrameLayout) layoutInflater.inflate(R.layout.double_scenes_layout, null);
        }
    }

    /**
     * In double mode only scene A is removed, because mViewSceneB was never inflated.
     */
    protected void detachScenes() {
        mFlipperScenes.removeView(mViewSceneA);
        if(!mIsDoubleScenes) mFlipperScenes.removeView(mViewSceneB);
    }

    /**
     * Initializes the pad buttons of both scenes
     * @param forEditor passed on to each pad button's initLayout
     * @return pad views of scene A and of scene B
     */
    public ArrayList<View[]> initLayout(boolean forEditor) {
        // Scenes are added to the flipper before the loop so the pad buttons inside them can be
        // found from mPadsView.
        inflateScenes();

        PadEditor.logTime("init layout: scenes inflated");

        mFlipperScenes.addView(mViewSceneA);
        if(!mIsDoubleScenes) mFlipperScenes.addView(mViewSceneB);

        PadEditor.logTime("init layout: scenes added");

        ArrayList<View[]> viewArray = new ArrayList<View[]>();
        View[] sceneAPadButtons = new View[PADS_COUNT / 2];
        View[] sceneBPadButtons = new View[PADS_COUNT / 2];

        // Each button gets the shared touch listener and its scene number; for example i = 15
        // lands in sceneBPadButtons[3] with scene 1.
        for (int i = 0; i < PADS_COUNT; i++) {
            mPadButtons[i] = (PadButton) mPadsView.findViewById(padButtonResIds[i]);
            mPadButtons[i].initLayout(forEditor);
            mPadButtons[i].setOnTouchListener(onPadTouchListener);
            if (i < PADS_COUNT / 2) {
                sceneAPadButtons[i] = mPadButtons[i];
                mPadButtons[i].setScene(0);
            }
            else {
                sceneBPadButtons[i - PADS_COUNT / 2] = mPadButtons[i];
                mPadButtons[i].setScene(1);
            }
        }

        viewArray.add(sceneAPadButtons);
        viewArray.add(sceneBPadButtons);

        PadEditor.logTime("init layout: view array loaded");

        return viewArray;
    }

    /**
     * Needs mActivity and mViewArray, so it must follow initLayout.
     */
    public void initDragAndDropLayout() {
        mDragAndDropLayout.init(mActivity, this, mIsDoubleScenes);
        mDragAndDropLayout.setTableViews(mViewArray);
    }
    
    /**
     * Makes a 16 by 16 ARGB_8888 bitmap filled with one colour.
     */
    private Bitmap createSolidColorBitmap(int color)
    {
		Bitmap tempBitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		Canvas tempCanvas = new Canvas(tempBitmap);
		tempCanvas.drawColor(color);
		return tempBitmap;	
    }

    /**
     * Backs up the pad button, its resource id and its tag at the given index.
     * Used before pad buttons get swapped
     */
    protected void savePadsState(int index)
    {
        // Stores the view reference, not a copy, so the snapshot records which view sat in each
        // slot.
        mPadButtonsState[index] = mPadButtons[index];
        padButtonResIdsState[index] = padButtonResIds[index];
        mPadTags[index] = (String)mPadButtons[index].getTag();
    }

    /**
     * Snapshot arrays filled by savePadsState; the flag is set by the first real swap in
     * onSwapPads.
     */
    protected PadButton[] mPadButtonsState = new PadButton[PADS_COUNT];
    protected int[] padButtonResIdsState = new int[PADS_COUNT];
    protected boolean mHasPadsBeenSwapped = false;

    /**
     * Does nothing until a swap has happened; then it puts each snapshotted view back in its slot,
     * rewrites its tag and clears its patterns, and because the flag is never cleared, later calls
     * restore again.
     */
    protected void restorePadsState()
    {
        if(!mHasPadsBeenSwapped) return;

        for (int i = 0; i < PADS_COUNT; i++) {
            mPadButtons[i] = mPadButtonsState[i];
            padButtonResIds[i] = padButtonResIdsState[i];
            mPadButtons[i].setTag(mPadTags[i]);
            mPadButtons[i].resetPatterns();
        }
    }

    /**
     * Only recolours the pads; unlike initPlayerAndButtons it neither restores pad order nor
     * passes the player to the buttons.
     */
    public void setSoundPoolPadsPlayerInstance(SoundPoolPadsPlayer soundPoolPadsPlayer)
    {
        mSoundPoolPadsPlayer = soundPoolPadsPlayer;
        setPadButtonColors();
    }

    public void initPlayerAndButtons(SoundPoolPadsPlayer soundPoolPadsPlayer) {

        // Restoring first means each slot again holds its original view before colours for index i
        // are read from the player and applied to slot i.
        restorePadsState();

        mSoundPoolPadsPlayer = soundPoolPadsPlayer;
        setPadButtonColors();
        for (int i = 0; i < PADS_COUNT; i++) {
            mPadButtons[i].resetPatterns();
            mPadButtons[i].setSoundPoolPadsPlayerInsatnce(soundPoolPadsPlayer);
        }
    }

    /**
     * Linear search by tag; returns null when no tag maps to index, and a pad with a null tag
     * throws in getPadIndexFromTag.
     */
    private View findPadButtonWithIndex(int index)
    {
        for(PadButton padButton: mPadButtons)
        {
            if(getPadIndexFromTag(padButton) == index) return padButton;
        }
        return null;
    }

    /**
     * Replaces any earlier animator, whose refresh callback invalidates every pad background, then
     * picks each pad's drawable from the player's colour code and empty state. For example, code 3
     * on a non-empty pad outside selection mode gives pad_orange, while the same pad when empty
     * gives pad_gray. Needs mActivity and mSoundPoolPadsPlayer.
     */
    public void setPadButtonColors() {
        if(mLightShowAnimator != null) {
            mLightShowAnimator.recycle();
        }

        mLightShowAnimator = new LightShowAnimator(mActivity, new Runnable() {
            @Override
            public void run() {
                for ( int i = 0; i < mPadButtons.length; i++)  {
                    mPadButtons[i].getLightShowPadBackground().invalidate();
                }
            }
        }, mPadButtons.length);

        for ( int i = 0; i < mPadButtons.length; i++)  {
            int color = mSoundPoolPadsPlayer.getPadColor(i);

            int backgroundDrawableId = mIsPadSelectionMode ?  R.drawable.pad_editor_pad_grey : R.drawable.pad_gray;
            // 1 - blue, 2 - green, 3 - orange, 4 - purple, anything else stays grey
            switch(color)
            {
                case 1:      backgroundDrawableId =  mIsPadSelectionMode ? R.drawable.pad_editor_pad_blue : R.drawable.pad_blue;      break;
                case 2:      backgroundDrawableId =  mIsPadSelectionMode ? R.drawable.pad_editor_pad_green : R.drawable.pad_green;     break;
                case 3:      backgroundDrawableId =  mIsPadSelectionMode ? R.drawable.pad_editor_pad_orange : R.drawable.pad_orange;    break;
                case 4:      backgroundDrawableId =  mIsPadSelectionMode ? R.drawable.pad_editor_pad_purple : R.drawable.pad_purple;    break;
            }
            
            // An empty pad is grey whatever colour code it holds.
            if(mSoundPoolPadsPlayer.isPadEmpty(i))
            {
                if(mIsPadSelectionMode) backgroundDrawableId = R.drawable.pad_editor_pad_grey;
                else backgroundDrawableId = R.drawable.pad_gray;
            }

            // The pad index i is passed along so the animator can address this pad.
            mPadButtons[i].getLightShowPadBackground().initForAnimation(mLightShowAnimator, backgroundDrawableId, R.drawable.pad_filter, i);

        }

        updatePadsAnimationState();
    }

    /**
     * Selection mode always disables the light-show animations; otherwise the stored preference
     * decides.
     */
    public void updatePadsAnimationState()
    {
        if(mLightShowAnimator == null) return;

        if(mIsPadSelectionMode){
            mLightShowAnimator.setAnimationsDisabled(true);
        }
        else {
            mLightShowAnimator.setAnimationsDisabled(isPadsAnimationDisabledBySettings());
        }
    }

    /**
     * Defaults to enabled, so a missing key leaves animations on.
     */
    private boolean isPadsAnimationDisabledBySettings() {
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
        return !sharedPreferences.getBoolean("LDP_SHARED_PREFERENCES_LIGHTSHOW_ENABLED", true);
    }

    /**
     * Each scene's one-time setup flag, set by configureSceneA or configureSceneB.
     */
    private boolean mIsSceneABaseConfigured;
    private boolean mIsSceneBBaseConfigured;

    /**
     * Empty hooks here; configurePatternViewsForPad runs for each pad when a scene is configured,
     * and restoreButtonStatesAfterTransition runs after a scene switch with the new child index.
     */
    protected void configurePatternViewsForPad(int index){}
    protected void restoreButtonStatesAfterTransition(int a){}

    /**
     * Configures only the scene currently displayed, at most once each, so scene B is first
     * configured the first time it is on screen when this runs.
     */
    protected void initScenes()
    {
        if(mFlipperScenes.getDisplayedChild() == 0 && !mIsSceneABaseConfigured) {MiscUtils.log("call configureSceneA base", false);configureSceneA();}
        if(mFlipperScenes.getDisplayedChild() == 1 && !mIsSceneBBaseConfigured) {MiscUtils.log("call configureSceneB base", false);configureSceneB();}
    }

    public void reselectPad()
    {
        if(mSelectedPadIndex >= 0) selectPad(mSelectedPadIndex);
    }

    /**
     * Returns early outside selection mode. It clears the stroke on all pads, then shows it on
     * index, with the second argument telling whether drag or duplicate mode is on; index must be
     * 0-23.
     */
    public void selectPad(int index) {

        if(!mIsPadSelectionMode) return;

        for (PadButton padButton : mPadButtons) {
            padButton.setSelectionStrokeVisibility(false, mIsDragMode || mIsDuplicateMode);
        }

        mPadButtons[index].setSelectionStrokeVisibility(true, mIsDragMode || mIsDuplicateMode);
        mSelectedPadIndex = index;

        if(mOnPadSelectedListener != null) mOnPadSelectedListener.onPadSelected(index);
    }

    /**
     * Codes 2, 3 and 4 map to the activity's green, orange and purple filters; code 1 and any
     * other value get null.
     */
    public ColorFilter getColorFilterForSparksEffect(int padColor)
    {
		switch(padColor)
		{
		case 3: return mActivity.mOrangeFilter;
		case 2: return mActivity.mGreenFilter;
		case 4: return mActivity.mPurpleFilter;
		}
		return null;
    }

    /**
     * Tags hold 1-based decimal numbers, so tag "7" gives index 6; a non-numeric tag throws
     * NumberFormatException and a null tag throws NullPointerException.
     */
    protected int getPadIndexFromTag(View padButton)
    {
        String tagStr = padButton.getTag().toString();
        int index = Integer.parseInt(tagStr) - 1;
        return index;
    }

    /**
     * Takes a 0-based index and compares it as a 1-based string, so 5 matches tag "6"; returns
     * null when no pad matches.
     */
    public View getPadViewByIndexTag(int padIndexTag)
    {
        padIndexTag ++;
        for(int i = 0; i < mPadButtons.length;i++)
        {
            PadButton padButton = mPadButtons[i];
            if(padButton.getTag().equals("" + padIndexTag)) return padButton;
        }
        return  null;
    }

    /**
     * Empty hook that initView calls after the pad layout is built.
     */
    public void loadButtonBitmaps(){}

    /**
     * Starts out set for a move to scene B, then switches to the previous-scene animations and
     * scene A if child 1 is showing. The listener learns the new scene before the flip, and the
     * transition flags set at the end are cleared by ScenesAnimationListener.onAnimationEnd.
     */
    public void switchScenes() {

        int in = R.anim.go_to_next_scene_in, out = R.anim.go_to_next_scene_out;
        int newSceneIndex = 0;

        mIsCurrentSceneA = false;
        if(mPadsSlidingTouchView != null) mPadsSlidingTouchView.setCurrentScene(1);
        if (mFlipperScenes.getDisplayedChild() == 1) {
            in = R.anim.go_to_prev_scene_out;
            out = R.anim.go_to_prev_scene_in;
            newSceneIndex = 0;
            mIsCurrentSceneA = true;
            if(mPadsSlidingTouchView != null) mPadsSlidingTouchView.setCurrentScene(0);
        }
        else{
            newSceneIndex = 1;
        }

        if (mOnSwitchSceneListener != null) {
            mOnSwitchSceneListener.onSwitchScene(mIsCurrentSceneA);
        }
        mDragAndDropLayout.setCurrentSceneIndex(newSceneIndex);

        Animation inAnim = AnimationUtils.loadAnimation(mActivity.getApplicationContext(), in);
        Animation outAnim = AnimationUtils.loadAnimation(mActivity.getApplicationContext(), out);

        // A 1 ms duration rather than no animation keeps onAnimationEnd firing, which clears the
        // transition flags.
        if (mUseAnimation) {
            inAnim.setDuration(getResources().getInteger(R.integer.ldp_switch_scenes_duration_fast));
            outAnim.setDuration(getResources().getInteger(R.integer.ldp_switch_scenes_duration_fast));
        } else {
            inAnim.setDuration(1);
            outAnim.setDuration(1);
        }

        mFlipperScenes.setInAnimation(inAnim);
        mFlipperScenes.setOutAnimation(outAnim);
        mFlipperScenes.setDisplayedChild(newSceneIndex);

        // Created once and reused; only its target child index changes per switch.
        if (mScenesAnimationListener == null) {
            mScenesAnimationListener = new ScenesAnimationListener();
        }
        mScenesAnimationListener.setNewDisplayedChild(newSceneIndex);
        mFlipperScenes.getInAnimation().setAnimationListener(mScenesAnimationListener);
        mFlipperScenes.getOutAnimation().setAnimationListener(mScenesAnimationListener);

        mDragAndDropLayout.setIsSceneTransition(true);
        if(mPadsSlidingTouchView != null) mPadsSlidingTouchView.setIsSceneTransition(true);
    }

    public void setUseAnimation(boolean useAnim) {
        mUseAnimation = useAnim;
    }

    /**
     * Never assigned in this class; all uses except setPadsSlidingTouchViewPlayMode check it for
     * null.
     */
    protected PadsSlidingTouchView mPadsSlidingTouchView = null;

    /**
     * Enabling turns off loop mode, stops recording, shows the tip until a swap marks it seen,
     * attaches the click listener and starts the wobble. Disabling tears these down only when
     * duplicate mode is also off, since both modes share the click listener and the wobble. The
     * final selectPad refreshes the stroke style.
     */
    public void setDragMode(boolean enabled) {

        initScenes();

        mIsDragMode = enabled;

        if (enabled) {
            loopModeTurnOff();
            if(mTopMenuView != null) mTopMenuView.stopRecordOnButtonClick();

            //show toast if it hasn't been shown yet
            if (!isDragPadsToastShown()) {
                ToastFactory.showToastParams(mActivity, mActivity.getString(R.string.drag_pads_tip_text), true, true);
            }

            for (int i = 0; i < PADS_COUNT; i++) {
                mPadButtons[i].setOnClickListener(onPadClickListener);
            }
            mDragAndDropLayout.startWobbleAnimation();
        } else if (!mIsDuplicateMode){
            for (int i = 0; i < PADS_COUNT; i++) {
                mPadButtons[i].setOnClickListener(null);
            }

            mDragAndDropLayout.endDragAndDrop();
            mDragAndDropLayout.stopWobble(true);
        }

        selectPad(mSelectedPadIndex);
    }
    
    /**
     * Mirrors setDragMode without the loop, recording and tip steps; teardown waits until drag
     * mode is off too.
     */
    public void setDuplicateMode(boolean enabled) {

        initScenes();

        mIsDuplicateMode = enabled;

        if (enabled) {
            for (int i = 0; i < PADS_COUNT; i++) {
                mPadButtons[i].setOnClickListener(onPadClickListener);
            }
            mDragAndDropLayout.startWobbleAnimation();
        } else if(!mIsDragMode){
            for (int i = 0; i < PADS_COUNT; i++) {
                mPadButtons[i].setOnClickListener(null);
            }

            mDragAndDropLayout.endDragAndDrop();
            mDragAndDropLayout.stopWobble(true);
        }

        selectPad(mSelectedPadIndex);
    }

    /**
     * Empty hooks: the first runs when drag mode is enabled, the second on touch release while
     * global loop mode is on.
     */
    protected void loopModeTurnOff(){}
    protected void switchLoopModeForPadOnActionUp(int padIndex){}

    /**
     * In duplicate mode nothing moves here; the listener gets (drop index, dragged index, true)
     * unless duplicate is set. Otherwise tags and slots are swapped. Example: dragged tag "3",
     * drop tag "8": after the tag swap padFrom = 7 and padTo = 2, slot 7 gets the dragged view and
     * slot 2 the drop view, and the pattern exchange leaves each slot's patterns in place. The
     * listener gets (2, 7, false), and pad 2 is selected.
     */
    @Override
    public void onSwapPads(View draggedPad, View dropPadButton, boolean duplicate) {

        MiscUtils.log("Starting to swapViews: " + draggedPad.getTag() + ", " + dropPadButton.getTag(), false);

        initScenes();

        if(mIsDuplicateMode){
            if(mOnSwapPadViewsListener != null && !duplicate)
            {
                int draggedPadIndex = getPadIndexFromTag(draggedPad);
                int padToIndex = getPadIndexFromTag(dropPadButton);
                mOnSwapPadViewsListener.onSwapPadViews(padToIndex, draggedPadIndex, true);
            }
            return;
        }

        //hide drag pads tip
        setDragPadsToastShown();

        //if this is first saving of views
        if(!mHasPadsBeenSwapped) {
            MiscUtils.log("Saving states for pads", false);
            mHasPadsBeenSwapped = true;
            for (int i = 0; i < PADS_COUNT; i++) {
                savePadsState(i);
            }
        }

        //swapViews tags
        String buf2 = (String) draggedPad.getTag();
        draggedPad.setTag((String) dropPadButton.getTag());
        dropPadButton.setTag(buf2);

        int padFrom = getPadIndexFromTag(draggedPad);
        int padTo = getPadIndexFromTag(dropPadButton);

        int bufInt = padTo;

        //swapViews buttons
        PadButton bufButton = mPadButtons[padFrom];
        mPadButtons[padFrom] = mPadButtons[bufInt];
        mPadButtons[bufInt] = bufButton;

        boolean[][] patterns1 = mPadButtons[padFrom].getPatterns();
        boolean[][] patterns2 = mPadButtons[bufInt].getPatterns();

        int currentPattern = mPadButtons[padFrom].getCurrentPattern();
        int currentPatternReversed = mPadButtons[bufInt].getCurrentPattern();

        mPadButtons[padFrom].setPatterns(patterns2, currentPatternReversed);
        mPadButtons[bufInt].setPatterns(patterns1, currentPattern);

        //swapViews player state
        setPadButtonColors();

        if(mOnSwapPadViewsListener != null && !duplicate)
        {
            mOnSwapPadViewsListener.onSwapPadViews(bufInt, padFrom, false);
        }

        //select the drop target pad
        selectPad(getPadIndexFromTag(dropPadButton));
    }
    
    @Override
    public void onSceneChangeRequested() {
        switchScenes();
    }

    /**
     * Needs mLightShowAnimator, so setPadButtonColors must have run; it plays one
     * press-and-release after the given delay and records that the animation was shown.
     */
    public void showWelcomeAnimation(int delayToStartAnimFirstTime, boolean onWelcomeScreen)
    {
        if(mActivity.isWelcomeAnimationAllowed() || onWelcomeScreen){
            mLightShowAnimator.padPressed(delayToStartAnimFirstTime, true);
            mLightShowAnimator.padReleased();
            mActivity.setWelcomeAnimationShown(true);
        }
    }

    /**
     * Handles pads 12-23 and snapshots each one, so a later restorePadsState puts back the order
     * at configuration time.
     */
    protected void configureSceneB()
    {
        MiscUtils.log("configuring scene B", false);
        for (int i = PADS_COUNT/2; i < PADS_COUNT; i++) {
            configurePatternViewsForPad(i);
            mPadButtons[i].fixButtonSize();

            savePadsState(i);
        }
        mIsSceneBBaseConfigured = true;
    }

    protected void configureSceneA()
    {
        for (int i = 0; i < PADS_COUNT / 2; i++) {
            configurePatternViewsForPad(i);
            mPadButtons[i].fixButtonSize();

            savePadsState(i);
        }
        mIsSceneABaseConfigured = true;
    }

    /**
     * Releases the animator and drag layout and drops references; afterwards anything touching
     * mActivity, the flipper or the drag layout must not be called, though mPadButtons is kept.
     */
    public void recycle() {

        if(mLightShowAnimator != null) {
            mLightShowAnimator.recycle();
        }

        if(mDragAndDropLayout != null){
            mDragAndDropLayout.recycle();
            mDragAndDropLayout = null;
        }

        mFlipperScenes = null;
        mLayoutScenes = null;
        mDragAndDropLayout = null;
        mScenesContainerLayout = null;
        mScenesAnimationListener = null;

        if(mViewArray != null)
        {
            mViewArray.clear();
            mViewArray = null;
        }

        mPadsSlidingTouchView = null;
        mTopMenuView = null;

        mActivity = null;

        MiscUtils.log("PadsViewBase recycled", false);
    }

    /**
     * Defaults to false, so the drag tip shows until setDragPadsToastShown runs.
     */
    protected boolean isDragPadsToastShown() {
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("drag_pads_toast_shown", false);
    }

    /**
     * apply writes in the background, so the change is visible to the next read through the same
     * preferences.
     */
    protected void setDragPadsToastShown() {
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("drag_pads_toast_shown", true);
        editor.apply();
    }

    /**
     * One instance serves both the in and the out animation, so onAnimationEnd can run for each;
     * initScenes is guarded, and the restore hook gets the same child index both times.
     */
    class ScenesAnimationListener implements Animation.AnimationListener {

        private int newDisplayedChild = 0;

        public void setNewDisplayedChild(int newDisplayedChild) {
            this.newDisplayedChild = newDisplayedChild;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            initScenes();
            restoreButtonStatesAfterTransition(newDisplayedChild);
            mDragAndDropLayout.setIsSceneTransition(false);
            if(mPadsSlidingTouchView != null) mPadsSlidingTouchView.setIsSceneTransition(false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    public void setOnSwitchSceneListener(OnSwitchSceneListener listener) {
        mOnSwitchSceneListener = listener;
    }

    public void setOnPadSelectedListener(OnPadSelectedListener listener)
    {
        mOnPadSelectedListener = listener;
    }

    private OnSwapPadViewsListener mOnSwapPadViewsListener = null;

    public void setOnSwapPadViewsListener(OnSwapPadViewsListener listener) {
        mOnSwapPadViewsListener = listener;
    }

    /**
     * The first switch handles selection, highlight and drag start in every mode; the second plays
     * or stops samples only outside drag and duplicate modes. Returning false lets the view handle
     * the event too, which lets the click listener fire in drag modes.
     */
    public OnTouchListener onPadTouchListener = new OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {

            if(mSoundPoolPadsPlayer == null) return false;

            MainApplication mainApplication = (MainApplication) mActivity.getApplication();
            TutorialWorker tutorialWorker = mainApplication.getTutorialWorker();

            // The index comes from the tag, so after swaps it follows the pad's current slot.
            int padIndex = getPadIndexFromTag(view);

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    selectPad(padIndex);
                    if (mLightShowAnimator != null && !mSoundPoolPadsPlayer.isPadEmpty(padIndex)) {
                        mPadButtons[padIndex].setIsHighlightedByTouch(true);
                        mLightShowAnimator.padPressed(padIndex);
                    }

                    // The colour filter is off only while startDrag runs and is switched back on
                    // right after.
                    if (mIsDragMode || mIsDuplicateMode) {
                        mDragAndDropLayout.setAnchorPoint(event.getRawX(), event.getRawY());
                        mPadButtons[padIndex].setUseColorFilterAllowed(false);
                        mDragAndDropLayout.startDrag(mPadButtons[padIndex], mIsDuplicateMode);
                        mPadButtons[padIndex].setUseColorFilterAllowed(true);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (mLightShowAnimator != null && !mSoundPoolPadsPlayer.isPadEmpty(padIndex)) {
                        mPadButtons[padIndex].setIsHighlightedByTouch(false);
                        mLightShowAnimator.padReleased();
                    }
                    break;
                case MotionEvent.ACTION_UP:

                    if (mLightShowAnimator != null && !mSoundPoolPadsPlayer.isPadEmpty(padIndex)) {
                        mPadButtons[padIndex].setIsHighlightedByTouch(false);
                        mLightShowAnimator.padReleased();
                    }
                    break;
            }

            if (!mIsDragMode && !mIsDuplicateMode) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Loop handling happens on release, so a press in global or per-pad loop
                        // mode plays nothing.
                        if (mIsLoopMode || mPadButtons[padIndex].isLoopMode()) {
                            break;
                        }

                        // Playback is suppressed while the tutorial is visible, and only a
                        // ScenesPadsView registers the click with the tutorial.
                        if (!tutorialWorker.isTutorialVisible()){
                            mSoundPoolPadsPlayer.playSample(padIndex, false, true);
                        }
                        if(PadsViewBase.this instanceof ScenesPadsView){
                            if(!tutorialWorker.isTutorialVisible()) tutorialWorker.registerPadClick(mActivity.getMainContainer());
                        }

                        boolean currentSceneIsA = mIsBaseView;

                        if (mLightShowAnimator != null && !mSoundPoolPadsPlayer.isPadEmpty(padIndex)) {
                            mPadButtons[padIndex].setIsHighlightedByTouch(true);
                            mLightShowAnimator.padPressed(padIndex);
                        }
                        break;
                    // Release goes to the loop hook in global loop mode, advances the pad's
                    // pattern in per-pad loop mode, and otherwise ends the light effect and stops
                    // the sample.
                    case MotionEvent.ACTION_UP:
                        if (mIsLoopMode) {
                            switchLoopModeForPadOnActionUp(padIndex);
                        } else if (mPadButtons[padIndex].isLoopMode()) {
                            mPadButtons[padIndex].switchToNextPattern(padIndex, mSoundPoolPadsPlayer);
                        } else {

                            if (mLightShowAnimator != null && !mSoundPoolPadsPlayer.isPadEmpty(padIndex)) {
                                mLightShowAnimator.padReleased();
                            }

                            mSoundPoolPadsPlayer.stopSample(padIndex, false, true);
                        }
                        break;
                }
            }

            return false;
        }
    };

    /**
     * Attached only while drag or duplicate mode is on, so a tap there plays the pad's sample.
     */
    public OnClickListener onPadClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            int padIndex = getPadIndexFromTag(view);
            if (mIsDragMode || mIsDuplicateMode) {
                mSoundPoolPadsPlayer.playSample(padIndex, true, true);
            }
        }
    };

    /**
     * mPadsSlidingTouchView must be non-null before this is called.
     */
    public void setPadsSlidingTouchViewPlayMode(boolean playMode)
    {
        mPadsSlidingTouchView.setPlayMode(playMode);
    }

}
