/*
 * Hosts 24 sample pads split into two scenes of 12 in a ViewFlipper. Touches play and stop samples
 * through a SoundPoolPadsPlayer, arm and toggle per-pad loop mode, or, in drag mode, reorder pads
 * through a DragAndDropViewFlipperLayout that calls back into onSwapViews. Holding a pad's small
 * editor button grows a PatternEditorFragment container from the pad to full screen, and closing
 * it writes the edited patterns back to the pad. Calls must follow this order: onCreateView,
 * initLayout, setPatternEditorFragmentInstance, then setSoundPoolPadsPlayerInstance. Several
 * parallel arrays indexed by pad index (tag minus one) hold the shared state, and each scene's
 * pattern views are configured lazily the first time that scene is shown.
 */
package com.calrozo.sellebex24base.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.R;
import com.calrozo.myutillibrary.otherUtils.LayoutHelper;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.sellebex24base.views.buttons.PadButton;
import com.calrozo.sellebex24base.views.widgets.DragAndDropViewFlipperLayout;
import com.calrozo.sellebex24soundlibrary.BundleParameterRunnable;
import com.calrozo.sellebex24soundlibrary.SoundLibraryConstants;
import com.calrozo.sellebex24soundlibrary.SoundPoolPadsPlayer;

import java.util.ArrayList;

public class PadsFragment extends Fragment implements
        DragAndDropEventsListener {

	/**
	 * Pads 0..11 belong to the first scene (scene number 1, flipper child 0) and pads 12..23 to
	 * the second (scene number 2, child 1); several loops split on PADS_COUNT / 2.
	 */
	private static final int PADS_COUNT = 24;
	/**
	 * Set by setPitchMode and pushed to every pad only when the value actually changes.
	 */
	private boolean mIsPitchMode = false;
	/**
	 * Armed loop mode: the next pad release toggles that pad's own loop state, and
	 * switchLoopModeForPad then disarms it again.
	 */
	private boolean mIsLoopMode = false;
	/**
	 * While true, pads carry click and long-click listeners, and the touch listener only
	 * highlights instead of playing.
	 */
	private boolean mIsDragMode = false;
	ViewFlipper mFlipperScenes;
	FrameLayout mLayoutScenes;
	LinearLayout mBottomBannerContainer;
	DragAndDropViewFlipperLayout mDragAndDropLayout;
	private FrameLayout mViewSceneA;
	private FrameLayout mViewSceneB;
	/**
	 * Set once a scene's pad pattern views and editor buttons are laid out; the sequencer
	 * callbacks skip highlighting pads of an unconfigured scene.
	 */
	private boolean mIsViewPatternSceneAConfigured = false;
	private boolean mIsViewPatternSceneBConfigured = false;
	/**
	 * One listener is reused across scene switches and retargeted through setNewDisplayedChild.
	 */
	private ScenesAnimationListener mScenesAnimationListener = null;
	
	private SoundPoolPadsPlayer mSoundPoolPadsPlayer;
	private View mFragmentView;
	/**
	 * Entry i is the button whose tag currently reads i + 1; onSwapViews keeps that true by
	 * exchanging entries whenever it exchanges tags.
	 */
	private PadButton[] mPadButtons = new PadButton[PADS_COUNT];
	
	/**
	 * Resource ids in initial pad order, used by initLayout to find the pad views.
	 */
	private int[] padButtonResIds = new int[] {
			R.id.padButton1,
			R.id.padButton2,
			R.id.padButton3,
			R.id.padButton4,
			R.id.padButton5,
			R.id.padButton6,
			R.id.padButton7,
			R.id.padButton8,
			R.id.padButton9,
			R.id.padButton10,
			R.id.padButton11,
			R.id.padButton12,
			R.id.padButton13,
			R.id.padButton14,
			R.id.padButton15,
			R.id.padButton16,
			R.id.padButton17,
			R.id.padButton18,
			R.id.padButton19,
			R.id.padButton20,
			R.id.padButton21,
			R.id.padButton22,
			R.id.padButton23,
			R.id.padButton24};
	
	/**
	 * Filled by setLayoutBtnShowPatternEditor when a scene is configured, so entries stay null
	 * until then; several loops check for null for this reason.
	 */
	Button[] mShowPatternEditorButtons = new Button[PADS_COUNT];
	/**
	 * Holds the scene (1 or 2) in which the editor button at each index physically sits.
	 * onSwapViews exchanges the values so they follow the button's position rather than its index.
	 */
	int[] mShowPatternEditorButtonSceneNumbers = new int[PADS_COUNT];
	
	private int[] mBtnShowPatternEditorResIds = new int[] {
			R.id.btnShowPatternEditor1,
			R.id.btnShowPatternEditor2,
			R.id.btnShowPatternEditor3,
			R.id.btnShowPatternEditor4,
			R.id.btnShowPatternEditor5,
			R.id.btnShowPatternEditor6,
			R.id.btnShowPatternEditor7,
			R.id.btnShowPatternEditor8,
			R.id.btnShowPatternEditor9,
			R.id.btnShowPatternEditor10,
			R.id.btnShowPatternEditor11,
			R.id.btnShowPatternEditor12,
			R.id.btnShowPatternEditor13,
			R.id.btnShowPatternEditor14,
			R.id.btnShowPatternEditor15,
			R.id.btnShowPatternEditor16,
			R.id.btnShowPatternEditor17,
			R.id.btnShowPatternEditor18,
			R.id.btnShowPatternEditor19,
			R.id.btnShowPatternEditor20,
			R.id.btnShowPatternEditor21,
			R.id.btnShowPatternEditor22,
			R.id.btnShowPatternEditor23,
			R.id.btnShowPatternEditor24};
	
	/**
	 * These snapshot arrays copy the parallel arrays and tags as they were before the first swap;
	 * restorePadsState copies them back.
	 */
	private PadButton[] mPadButtonsState = new PadButton[PADS_COUNT];
	private int[] padButtonResIdsState = new int[PADS_COUNT];
	private Button[] mShowPatternEditorButtonsState = new Button[PADS_COUNT];
	private int[] mShowPatternEditorButtonSceneNumbersState = new int[PADS_COUNT];
	private int[] mBtnShowPatternEditorResIdsState = new int[PADS_COUNT];
	private String[] mPadTags = new String[PADS_COUNT];
	private String[] mShowPatternEditorTagsState = new String[PADS_COUNT];
	/**
	 * Becomes true on the first swap so the snapshot is taken only once, and gates
	 * restorePadsState.
	 */
	private boolean mHasPadsBeenSwapped = false;
	
	/**
	 * Used for the delayed long-press that opens the pattern editor; release clears all its
	 * callbacks at once.
	 */
	private Handler mHandlerShowPatternEditor = new Handler();
	
	private boolean mIsViewPatternEditorConfigured = false;
	private Runnable mRunnableShowPatternEditor;
	
	LinearLayout mScenesContainerLayout;
	FrameLayout mViewPatternEditorInFullSize;
	private PatternEditorFragment mFragmentPatternEditor;
	FrameLayout mShowPatternEditorButtonsContainer;
	
	private boolean mIsAdsLoaded = false;
	private boolean mIsAdmobShown = false;
	
	/**
	 * Decoded once by loadButtonBitmaps and shared by all 24 pads.
	 */
	private Bitmap mButtonGreen, mButtonGreenActive, 
			mButtonOrange, mButtonOrangeActive,
			mButtonBlue, mButtonBlueActive,
			mButtonPurple, mButtonPurpleActive;

	// Listener for calculating top menu size
	private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			// Free space is the screen height minus the ad, flipper and current top-menu height.
			// For example: screen 1920, ad 150, flipper 1400, top menu 200 gives 170 free; with a
			// 300 cap, 370 exceeds it, so only 100 is added.
			AdView mAdView = (AdView) mFragmentView.findViewById(R.id.fragment_scenes_bottom_banner);
			int adHeight = mAdView.getHeight();
			int heightExceptTopMenu = adHeight + mFlipperScenes.getHeight();
			// Includes the size added on earlier passes, so the amount converges. After the 100
			// above, the next pass sees a top menu of 300 and 70 free, computes 0 and changes
			// nothing, provided the ad and flipper heights stay the same.
			int topMenuHeight = getResources().getDimensionPixelSize(R.dimen.ldp_top_menu_height) + MiscUtils.topMenuIncreasedSize;
			int freeSpace = MiscUtils.getScreenHeightInPixels(getActivity()) - heightExceptTopMenu - topMenuHeight;
			int maxAddedSize = getResources().getDimensionPixelSize(R.dimen.ldp_top_submenu_max_height);
			int desiredAddSize = freeSpace;
			if (desiredAddSize > 0){
				int newHeight = topMenuHeight + desiredAddSize;
				if (newHeight > maxAddedSize) desiredAddSize = maxAddedSize - topMenuHeight;

			}

			// When the top menu already exceeds the cap, the capped value goes negative, and
			// clamping here makes the pass a no-op.
			if (desiredAddSize < 0) desiredAddSize = 0;

			// The same amount goes to the scenes container margin, the menu slider, the shared
			// size counter and the editor buttons container. The drag layout's Y shift is updated
			// too, so touch positions line up with the moved views.
			if (desiredAddSize > 0) {
				increaseContainerLayoutMargin(desiredAddSize);
				getTopMenuFragment().addTopMenuSliderHeight(desiredAddSize);
				MiscUtils.topMenuIncreasedSize = MiscUtils.topMenuIncreasedSize + desiredAddSize;
				increaseMarginBtnShowPatternEditor(desiredAddSize);
				mDragAndDropLayout.setPositionShiftY(MiscUtils.getTopMenuSize(getActivity()));
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater,
	        ViewGroup container, Bundle savedInstanceState) {
		// Only inflates the layout and looks up the main views; pads are wired later in
		// initLayout, which relies on mFragmentView set here.
		mFragmentView = inflater.inflate(R.layout.fragment_scenes, container, false); 
		
		mFlipperScenes = (ViewFlipper) mFragmentView.findViewById(R.id.flipperScenes);
		mLayoutScenes = (FrameLayout) mFragmentView.findViewById(R.id.layoutScenes);
		mBottomBannerContainer = (LinearLayout) mFragmentView.findViewById(R.id.fragment_scenes_bottom_banner_container);
		mDragAndDropLayout =  (DragAndDropViewFlipperLayout) mFragmentView
				.findViewById(R.id.scenes_drag_and_drop_layout);
		mScenesContainerLayout = (LinearLayout) mFragmentView.findViewById(R.id.scenes_container_layout);
		return mFragmentView;
	}
	
	/**
	 * Takes the editor-buttons container from outside this fragment's view and must run after
	 * onCreateView. It hands the drag layout two arrays of 12 pads, one per scene.
	 */
	public void initLayout(FrameLayout showPatternEditorButtonsContainer){
		mShowPatternEditorButtonsContainer = showPatternEditorButtonsContainer;
		
		mViewSceneA = (FrameLayout) mFragmentView.findViewById(R.id.layoutSceneA);
		mViewSceneB = (FrameLayout) mFragmentView.findViewById(R.id.layoutSceneB);
		
		ArrayList<View[]> viewArray = new ArrayList<View[]>();
		View[] firstScene = new View[PADS_COUNT / 2];
		View[] secondScene = new View[PADS_COUNT / 2];
		for (int i = 0; i < PADS_COUNT; i++){
			mPadButtons[i] = (PadButton) mFragmentView.findViewById(padButtonResIds[i]);
			mPadButtons[i].setOnTouchListener(onPadTouchListener);
			
			if (i < PADS_COUNT/2)
				firstScene[i] = mPadButtons[i];
			else
				secondScene[i-PADS_COUNT/2] = mPadButtons[i];
		}
		viewArray.add(firstScene);
		viewArray.add(secondScene);
		
		// Scene numbers start out matching the pad index split; swaps may later move them.
		for (int i = 0; i < PADS_COUNT; i++){
			if (i < PADS_COUNT/2)
				mShowPatternEditorButtonSceneNumbers[i] = 1;
			else
				mShowPatternEditorButtonSceneNumbers[i] = 2;
		}
		
		// Resets the top-menu size to its default before the global layout listener grows it
		// again.
		setupBottomBanner(mFragmentView);
		mDragAndDropLayout.init(getActivity(), MiscUtils.getTopMenuSize(getActivity()), this);
		mDragAndDropLayout.setTableViews(viewArray);
		
		mFragmentView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
	}
	
	/**
	 * The null check on mButtonGreen makes repeat calls a no-op until onDestroyView clears it; the
	 * method needs initLayout first because it writes into mPadButtons.
	 */
	public void loadButtonBitmaps(){
		if (mButtonGreen == null) {
			mButtonGreen = loadBitmapResource(R.drawable.pad_green);
			mButtonGreenActive = loadBitmapResource(R.drawable.pad_green_highlighted);
			
			mButtonOrange = loadBitmapResource(R.drawable.pad_orange);
			mButtonOrangeActive = loadBitmapResource(R.drawable.pad_orange_highlighted);
			
			mButtonBlue = loadBitmapResource(R.drawable.pad_blue);
			mButtonBlueActive = loadBitmapResource(R.drawable.pad_blue_highlighted);
			
			mButtonPurple = loadBitmapResource(R.drawable.pad_purple);
			mButtonPurpleActive = loadBitmapResource(R.drawable.pad_purple_highlighted);

			for (int i = 0; i < PADS_COUNT; i++) {
				mPadButtons[i].setBitmaps(mButtonGreen, mButtonGreenActive,
						mButtonOrange, mButtonOrangeActive,
						mButtonBlue, mButtonBlueActive,
						mButtonPurple, mButtonPurpleActive);
			}
		}
	}
	
	public void setPatternEditorFragmentInstance(PatternEditorFragment fragment,
			FrameLayout fragmentContainer){
		mFragmentPatternEditor = fragment;
		
		// Lets the editor's own done action route back to closePatternEditor, which saves its
		// patterns to the pad.
		Runnable closePatternEditorRunnable = new Runnable() {
			@Override
			public void run() {
				closePatternEditor();
			}
		};
		
		mFragmentPatternEditor.setClosePatternEditonRunnable(
				closePatternEditorRunnable);
		mViewPatternEditorInFullSize = fragmentContainer; 
	}
	
	/**
	 * Sets the shared added size back to the sub-buttons height and reapplies the margins from it.
	 * The slider is reset only when the top menu fragment is found.
	 */
	private void resetTopMenuSize(){
		MiscUtils.topMenuIncreasedSize = getResources()
				.getDimensionPixelSize(R.dimen.ldp_top_menu_subbuttons_height);
		resetContainerLayoutMargin();
		setDefaultMarginBtnShowPatternEditor();
		if (getTopMenuFragment() != null){
			getTopMenuFragment().setDefaultTopMenuSliderHeight();
		}
	}

	/**
	 * Adds to the current top margin, so the scenes container moves down by the sum of all
	 * increases since the last reset.
	 */
	private void increaseContainerLayoutMargin(int addSize){
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mScenesContainerLayout.getLayoutParams();
		params.setMargins(params.leftMargin, params.topMargin + addSize,
				params.rightMargin, params.bottomMargin);
		mScenesContainerLayout.requestLayout();
	}
	
	/**
	 * Sets an absolute top margin (added size plus base menu height), undoing any earlier
	 * increases.
	 */
	private void resetContainerLayoutMargin(){
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mScenesContainerLayout.getLayoutParams();
		params.setMargins(params.leftMargin,
				MiscUtils.topMenuIncreasedSize + getResources().getDimensionPixelSize(R.dimen.ldp_top_menu_height),
				params.rightMargin, params.bottomMargin);
		mScenesContainerLayout.requestLayout();
	}
	
	/**
	 * Unlike the container margin, this replaces the top margin with addSize rather than adding to
	 * it.
	 */
	private void increaseMarginBtnShowPatternEditor(int addSize){
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mShowPatternEditorButtonsContainer
				.getLayoutParams();
		params.topMargin = addSize;
		mShowPatternEditorButtonsContainer.setLayoutParams(params);
		mShowPatternEditorButtonsContainer.requestLayout();
	}

	private void setDefaultMarginBtnShowPatternEditor(){
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mShowPatternEditorButtonsContainer
				.getLayoutParams();
		params.setMargins(params.leftMargin, 0,
				params.rightMargin, params.bottomMargin);
		mShowPatternEditorButtonsContainer.requestLayout();
	}

	/**
	 * Resets the menu size, sizes the ad placeholder to the smart-banner height, then shows or
	 * hides the ad. A request is loaded at most once per fragment instance, as tracked by
	 * mIsAdsLoaded.
	 */
	public void setupBottomBanner(View viewRoot){
		resetTopMenuSize();
		AdView mAdView = (AdView) mFragmentView.findViewById(R.id.fragment_scenes_bottom_banner);

		if (viewRoot != null){
			ImageView admobPlaceholder = (ImageView) viewRoot.findViewById(R.id.fragment_scenes_admob_placeholder);
			admobPlaceholder.getLayoutParams().height = AdSize.SMART_BANNER.getHeightInPixels(getActivity());
			admobPlaceholder.getLayoutParams().width = AdSize.SMART_BANNER.getHeightInPixels(getActivity());
			admobPlaceholder.requestLayout();
			MiscUtils.log("AdmobPlaceholder size is: " + admobPlaceholder.getLayoutParams().height, false);
		}

		// INVISIBLE keeps the banner's layout space, so the flipper position stays the same
		// whether or not ads are shown.
		if (((MainActivity) getActivity()).isAdsRemoved() || VersionConfig.BUILD_VERSION == 1){
			mIsAdmobShown = false; 
			mAdView.setVisibility(View.INVISIBLE);
		}else{
			MiscUtils.log("Ads initialized", false);
			mIsAdmobShown = true;
			mAdView.setVisibility(View.VISIBLE);
			if (mIsAdsLoaded == false){
				AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("9D91B11AA4F633B62D945A737753A6A2")
				.addTestDevice("EB331B418C1C8164145226F2E3083D39")
				.build();
				mAdView.loadAd(adRequest);
				mIsAdsLoaded = true;
			}
		}
	}
	
	/**
	 * Copies slot i of every parallel array plus the pad's and the editor button's string tags
	 * into the snapshot arrays.
	 */
	private void savePadsState(int i){
		mPadButtonsState[i] = mPadButtons[i];
		padButtonResIdsState[i] = padButtonResIds[i];
		mShowPatternEditorButtonsState[i] = mShowPatternEditorButtons[i];
		mShowPatternEditorButtonSceneNumbersState[i] = mShowPatternEditorButtonSceneNumbers[i];
		mBtnShowPatternEditorResIdsState[i] = mBtnShowPatternEditorResIds[i];
		if (mShowPatternEditorButtons[i] != null)
			mShowPatternEditorTagsState[i] = (String) mShowPatternEditorButtons[i].getTag();
		mPadTags[i] = (String) mPadButtons[i].getTag();
	}
	
	/**
	 * Does nothing until a swap has happened. After one, it puts every slot and tag back to the
	 * snapshot and clears each pad's patterns, so indexes again match the original pad order.
	 */
	private void restorePadsState(){
		if (mHasPadsBeenSwapped){
			for (int i = 0; i < PADS_COUNT; i++){
				mPadButtons[i] = mPadButtonsState[i];
				padButtonResIds[i] = padButtonResIdsState[i];
				mShowPatternEditorButtons[i] = mShowPatternEditorButtonsState[i];
				mShowPatternEditorButtonSceneNumbers[i] = mShowPatternEditorButtonSceneNumbersState[i];
				mBtnShowPatternEditorResIds[i] = mBtnShowPatternEditorResIdsState[i];
				mPadButtons[i].setTag(mPadTags[i]);
				if (mShowPatternEditorButtons[i] != null)
					mShowPatternEditorButtons[i].setTag(mShowPatternEditorTagsState[i]);
				mPadButtons[i].resetPatterns();
			}
		}
	}
	
	/**
	 * Restores the original pad order first, so pad index i again matches the player's pad i
	 * before colors and callbacks are set. Needs the pattern editor set beforehand, because it is
	 * used directly.
	 */
	public void setSoundPoolPadsPlayerInstance(SoundPoolPadsPlayer soundPoolPadsPlayer){
		restorePadsState();
		
		mSoundPoolPadsPlayer = soundPoolPadsPlayer;
		mFragmentPatternEditor.setSoundPoolPadsPlayerInsatnce(soundPoolPadsPlayer);
		setPadButtonsColors();

		BundleParameterRunnable updatePatternPoints = new BundleParameterRunnable() {
			@Override
			public void run() {
				// The sequencer reports its current step in the bundle; the UI work is posted with
				// runOnUiThread because the views must be touched on that thread.
				final int currentPoint = getBundle().getInt(SoundLibraryConstants.LDP_POINT_PARAMETER_KEY);
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// mFlipperScenes is nulled in onDestroyView, so a callback arriving after
						// the view is gone does nothing.
						if (mFlipperScenes != null){
							for (int i = 0; i < PADS_COUNT; i++){
								// Index 0..11 needs scene A configured and 12..23 needs scene B,
								// matching the PADS_COUNT / 2 split.
								if ((i >= 0 && i < (PADS_COUNT / 2) && mIsViewPatternSceneAConfigured) || 
									(i >= PADS_COUNT/2 && i < PADS_COUNT && mIsViewPatternSceneBConfigured)){
									mPadButtons[i].highlightCurrentPoint(currentPoint);
								}
								if (mIsViewPatternEditorConfigured){ 
									mFragmentPatternEditor.highlightCurrentPoint(currentPoint);
								}
							}
						}
					}
				});
			}
		};
		
		// Runs when the sequencer clears code-driven highlights, using the same scene gating as
		// the step callback.
		Runnable turnOffHighlightedByCode = new Runnable() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mFlipperScenes != null){
							for (int i = 0; i < PADS_COUNT; i++){
								if ((i >= 0 && i < (PADS_COUNT / 2) && mIsViewPatternSceneAConfigured) || 
									(i >= PADS_COUNT/2 && i < PADS_COUNT && mIsViewPatternSceneBConfigured)){	
									mPadButtons[i].setIsHighlightedByCode(false);
								}
							}
						}
					}
				});
			}
		};
		
		soundPoolPadsPlayer.setUpdatePatternPointsRunnable(updatePatternPoints, turnOffHighlightedByCode);
		
		// Every pad starts with cleared patterns and gets the new player.
		for (int i = 0; i < PADS_COUNT; i++){
			mPadButtons[i].resetPatterns();
			mPadButtons[i].setSoundPoolPadsPlayerInsatnce(soundPoolPadsPlayer);
		}
	}
	
	/**
	 * Colors come from the player by array position, so after a swap each slot shows the color of
	 * the sound at that index.
	 */
	public void setPadButtonsColors(){
		for (int i = 0; i < mPadButtons.length; i++){
			mPadButtons[i].setSoundButtonColor(mSoundPoolPadsPlayer.getPadColor(i));
		}
	}
	
	/**
	 * Configures only the scene currently displayed, and each scene at most once; the other scene
	 * waits until it is switched in.
	 */
	private void initScenes(){
		if (mFlipperScenes.getDisplayedChild() == 0 && !mIsViewPatternSceneAConfigured) { //First scene is visible
			MiscUtils.log("call configureSceneA", false);
			configureSceneA();
		}
		if (mFlipperScenes.getDisplayedChild() == 1 && !mIsViewPatternSceneBConfigured) { //Second scene is visible
			MiscUtils.log("call configureSceneB", false);
			configureSceneB();
		}
	}
	
	/**
	 * Also makes sure the visible scene is configured before loop mode is armed, since loop mode
	 * shows editor buttons.
	 */
	public void setIsLoopMode(boolean isLoopMode){
		initScenes();
		
		mIsLoopMode = isLoopMode;
	}
	
	public boolean getIsLoopMode(){
		return mIsLoopMode;
	}
	
	/**
	 * Tags hold 1-based pad numbers as strings, so "7" gives index 6; a non-numeric tag throws
	 * NumberFormatException.
	 */
	private int getPadIndexFromTag(View view){
		int padNumber = Integer.parseInt(view.getTag().toString());
		return padNumber - 1;
	}
	
	/**
	 * Clears each pad's loop flag and hides its editor button but leaves sequencer data alone,
	 * whereas setLoopModesOff also empties sequences.
	 */
	public void resetLoopModes(){
		for (int i = 0; i < mPadButtons.length; i++){
			mPadButtons[i].setIsLoopMode(false);
			if (mShowPatternEditorButtons[i] != null)
				mShowPatternEditorButtons[i].setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Toggles between child 0 and 1, using the "next" animations forward and swapped "prev"
	 * animations backward. Editor buttons are hidden during the transition, and the animation
	 * listener shows them again for the new scene.
	 */
	public void switchScenes(){
		int rAnimIn = R.anim.go_to_next_scene_in;
		int rAnimOut = R.anim.go_to_next_scene_out;
		int newDisplayedChild = 1;
		if (mFlipperScenes.getDisplayedChild() == 1){
			rAnimIn = R.anim.go_to_prev_scene_out;
			rAnimOut = R.anim.go_to_prev_scene_in;
			newDisplayedChild = 0;
		}

		// The drag layout learns the target scene before the animation, and the transition flag
		// set below stops it acting until the end.
		mDragAndDropLayout.setCurrentSceneIndex(newDisplayedChild);

		for (Button button: mShowPatternEditorButtons){
			if (button != null){
				button.setVisibility(View.INVISIBLE);
			}
		}
		mFlipperScenes.setInAnimation(
				AnimationUtils.loadAnimation(
				        getActivity().getApplicationContext(),
						rAnimIn));
		mFlipperScenes.setOutAnimation(
				AnimationUtils.loadAnimation(
						getActivity().getApplicationContext(),
						rAnimOut));
		mFlipperScenes.setDisplayedChild(newDisplayedChild);
		if (mScenesAnimationListener == null)
			mScenesAnimationListener = new ScenesAnimationListener();

		mScenesAnimationListener.setNewDisplayedChild(newDisplayedChild);

		// Both animations share the listener, so its end handler runs once for each of them and
		// repeats the same work.
		mFlipperScenes.getInAnimation().setAnimationListener(mScenesAnimationListener);
		mFlipperScenes.getOutAnimation().setAnimationListener(mScenesAnimationListener);

		mDragAndDropLayout.setIsSceneTransition(true);
	}
	
	/**
	 * When a switch ends, it configures the newly shown scene and re-shows editor buttons only for
	 * pads in that scene that are in loop mode.
	 */
	class ScenesAnimationListener implements Animation.AnimationListener{

		private int newDisplayedChild = 0;
		public ScenesAnimationListener() {
			super();
		}
		public void setNewDisplayedChild(int newDisplayedChild) {
			this.newDisplayedChild = newDisplayedChild;
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			initScenes();
			for (int i = 0; i < mShowPatternEditorButtonSceneNumbers.length; i++){
				// Scene numbers are 1-based while flipper children are 0-based, hence the + 1.
				if (mShowPatternEditorButtonSceneNumbers[i] == newDisplayedChild + 1){
					if (mPadButtons[i].isLoopMode()){
						mShowPatternEditorButtons[i].setVisibility(View.VISIBLE);
					}
				}
			}
			mDragAndDropLayout.setIsSceneTransition(false);
		}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationStart(Animation animation) {}
	}

	/**
	 * Entering drag mode clears every loop (emptying sequences), stops recording and shows the tip
	 * until the first swap marks it as seen. In drag mode a click plays the sample and a long
	 * click starts a drag; leaving removes both listeners.
	 */
	public void setDragMode(boolean dragMode){
		initScenes();
		mIsDragMode = dragMode;
		if (dragMode){
			setLoopModesOff();
			resetLoopModes();
			getTopMenuFragment().stopRecordOnButtonClick();

			if (!isDragPadsToastShown()) {
				Toast.makeText(getActivity(), getString(R.string.drag_pads_tip_text), Toast.LENGTH_LONG).show();
				Toast.makeText(getActivity(), getString(R.string.drag_pads_tip_text), Toast.LENGTH_LONG).show();
			}

			for (int i = 0; i < PADS_COUNT; i++){
				mPadButtons[i].setOnClickListener(onPadClickListener);
				mPadButtons[i].setOnLongClickListener(onPadLongClickListener);
			}
		}else{
			for (int i = 0; i < PADS_COUNT; i++){
				mPadButtons[i].setOnClickListener(null);
				mPadButtons[i].setOnLongClickListener(null);
			}
		}
	}
	
	public View.OnLongClickListener onPadLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View view) {
			if (mIsDragMode){
				mDragAndDropLayout.startDrag(view);
			}
			// Returning false keeps the long click unconsumed, so the click listener also runs
			// when the finger lifts.
			return false;
		}
	};
	
	public View.OnClickListener onPadClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mIsDragMode){
				int padIndex = getPadIndexFromTag(view);
				mSoundPoolPadsPlayer.playSample(padIndex, true);
			}
		}
	};
	
	/**
	 * Highlight follows the finger in every mode, while playback runs only outside drag mode.
	 * Returning false lets click and long-click listeners still receive the gesture.
	 */
	public View.OnTouchListener onPadTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			int padIndex = getPadIndexFromTag(view);
			
			
			switch (motionEvent.getActionMasked()){
			case MotionEvent.ACTION_DOWN:
				mPadButtons[padIndex].setIsHighlightedByTouch(true);
				break;
			case MotionEvent.ACTION_UP:
				mPadButtons[padIndex].setIsHighlightedByTouch(false);
				break;
			case MotionEvent.ACTION_CANCEL:
				mPadButtons[padIndex].setIsHighlightedByTouch(false);
				break;	
			}
			
			if (!mIsDragMode){
				switch (motionEvent.getActionMasked()){
				case MotionEvent.ACTION_DOWN:
					// Press plays the sample unless loop mode is armed or the pad is already
					// looping; looping pads react on release instead.
					if (!mIsLoopMode && !mPadButtons[padIndex].isLoopMode()){
						mSoundPoolPadsPlayer.playSample(padIndex, false);
					}
					mPadButtons[padIndex].setIsHighlightedByTouch(true);
					break;
				case MotionEvent.ACTION_UP:
					if (mIsLoopMode){
						// switchLoopModeForPad takes a 1-based pad number, hence padIndex + 1.
						switchLoopModeForPad(padIndex + 1);
					}else{
						if (mPadButtons[padIndex].isLoopMode()){ //loop mode is turned off, so just set next pattern
							mPadButtons[padIndex].switchToNextPattern(padIndex, mSoundPoolPadsPlayer);
						}else{
							mSoundPoolPadsPlayer.stopSample(padIndex, false);
						}
					}
					break;
					
				}
			}
			return false;
		}
	};
	
	/**
	 * Called by the drag layout when two pad views exchange places. The first swap snapshots
	 * everything so restorePadsState can revert.
	 */
	@Override
	public void onSwapViews(View firstView, View secondView) {
		MiscUtils.log("Starting to swapViews: " + firstView.getTag() + ", " + secondView.getTag(), false);
		initScenes();
		setDragPadsToastShown();
		
		if (!mHasPadsBeenSwapped){
			MiscUtils.log("Saving states for pads", false);
			mHasPadsBeenSwapped = true;
			for (int i = 0; i < PADS_COUNT; i++){
				savePadsState(i);
			}
		}
		
		//Switch tags for views
		String firstTag = (String) firstView.getTag();
		String secondTag = (String) secondView.getTag();
		firstView.setTag(secondTag);
		secondView.setTag(firstTag);
		
		int firstIndex = getPadIndexFromTag(firstView);
		int secondIndex = getPadIndexFromTag(secondView);


		//Swap padButtons
		PadButton buffer = mPadButtons[firstIndex];
		mPadButtons[firstIndex] = mPadButtons[secondIndex];
		mPadButtons[secondIndex] = buffer;

		//Switch patterns
		boolean[][] firstPatterns = mPadButtons[firstIndex].getPatterns();
		boolean[][] secondPatterns = mPadButtons[secondIndex].getPatterns();
		int firstPattern = mPadButtons[firstIndex].getCurrentPattern();
		int secondPattern = mPadButtons[secondIndex].getCurrentPattern();
		mPadButtons[firstIndex].setPatterns(secondPatterns,
				secondPattern);
		mPadButtons[secondIndex].setPatterns(firstPatterns,
				firstPattern);
		
		//Switch tags for show pattern editor buttons
		String firstPatternEditorTag = (String) mShowPatternEditorButtons[firstIndex].getTag();
		String secondPatternEditorTag = (String) mShowPatternEditorButtons[secondIndex].getTag();
		mShowPatternEditorButtons[firstIndex].setTag(secondPatternEditorTag);
		mShowPatternEditorButtons[secondIndex].setTag(firstPatternEditorTag);
		
		//Swap showPatternsEditorButtons
		Button buttonBuffer = mShowPatternEditorButtons[firstIndex];
		mShowPatternEditorButtons[firstIndex] = mShowPatternEditorButtons[secondIndex];
		mShowPatternEditorButtons[secondIndex] = buttonBuffer;

		//Set colors
		mPadButtons[firstIndex].setSoundButtonColor(mSoundPoolPadsPlayer.getPadColor(firstIndex));
		mPadButtons[secondIndex].setSoundButtonColor(mSoundPoolPadsPlayer.getPadColor(secondIndex));
		
		//Set scenes numbers
		int numberBuffer = mShowPatternEditorButtonSceneNumbers[firstIndex];
		mShowPatternEditorButtonSceneNumbers[firstIndex] = mShowPatternEditorButtonSceneNumbers[secondIndex];
		mShowPatternEditorButtonSceneNumbers[secondIndex] = numberBuffer;
	}
		
	/**
	 * Can return null when no fragment is attached at that id; resetTopMenuSize checks for this.
	 */
	private TopMenuFragment getTopMenuFragment(){
		return (TopMenuFragment) getFragmentManager().findFragmentById(R.id.fragmentTopMenu);
	}

	/**
	 * Returns a mutable ARGB_8888 copy of the drawable's bitmap. The cast assumes a BitmapDrawable
	 * resource, and any other drawable type throws ClassCastException.
	 */
	@SuppressWarnings("deprecation")
	private Bitmap loadBitmapResource(int resId){
		Drawable drawable;
		if(Build.VERSION.SDK_INT >= 21) {
			drawable = getResources().getDrawable(resId, getActivity().getTheme());
		} else {
			drawable = getResources().getDrawable(resId);
		}
		return ((BitmapDrawable) drawable).getBitmap().copy(
				Bitmap.Config.ARGB_8888, true);
	}
	
	@Override
	public void onSceneChangeRequested() {
		getTopMenuFragment().switchScenes();
	}
	
	/**
	 * Lays out pads 12..23 and snapshots them. Whichever scene is configured first also lays out
	 * the pattern editor once and hides its container.
	 */
	private void configureSceneB(){
		MiscUtils.log("configuring scene B", false);
		for (int i = PADS_COUNT/2; i < PADS_COUNT; i++){
			configurePatternViewsForPad(i);
			savePadsState(i);
		}
		mIsViewPatternSceneBConfigured = true;
		if (!mIsViewPatternEditorConfigured){
			mFragmentPatternEditor.manualLayout();
			mViewPatternEditorInFullSize.setVisibility(View.GONE);
			mIsViewPatternEditorConfigured = true;
		}
	}

	private void configureSceneA(){
		for (int i = 0; i < PADS_COUNT/2; i++){
			configurePatternViewsForPad(i);
			savePadsState(i);
		}
		mIsViewPatternSceneAConfigured = true;
		if (!mIsViewPatternEditorConfigured){
			mFragmentPatternEditor.manualLayout();
			mViewPatternEditorInFullSize.setVisibility(View.GONE);
			mIsViewPatternEditorConfigured = true;
		}
	}
	
	/**
	 * Requires setLayoutBtnShowPatternEditor to have stored a button for this index, since the
	 * touch listener is set on it right after.
	 */
	private void configurePatternViewsForPad(int padIndex){
		mPadButtons[padIndex]
				.setLayoutViewPattern();
		setLayoutBtnShowPatternEditor(padIndex);
		mShowPatternEditorButtons[padIndex].setOnTouchListener(onShowPatternEditorTouchListener);
	}
	
	/**
	 * Press-and-hold opens the editor. Press starts a 1x-to-2x scale animation and posts the open
	 * action with the same delay; release, cancel or outside clears all pending callbacks and the
	 * animation.
	 */
	private View.OnTouchListener onShowPatternEditorTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// Editor button tags are 1-based like pad tags.
			final int padIndex = Integer.parseInt(view.getTag().toString()) - 1;
			Animation anim = new ScaleAnimation(1f, 2f, 1f, 2f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(getActivity().getResources()
					.getInteger(R.integer.ldp_pattern_long_click_show_pattern_editor_duration));

			mRunnableShowPatternEditor = new Runnable() {
				@Override
				public void run() {
					showPatternEditorForPad(padIndex);
				}
			};
			
			switch (motionEvent.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				view.startAnimation(anim);
				mHandlerShowPatternEditor.postDelayed(
						mRunnableShowPatternEditor, anim.getDuration());
				break;
			case MotionEvent.ACTION_UP:			
				mHandlerShowPatternEditor.removeCallbacksAndMessages(null);
				view.clearAnimation();
				break;
			case MotionEvent.ACTION_CANCEL:
				mHandlerShowPatternEditor.removeCallbacksAndMessages(null);
				view.clearAnimation();
				break;	
			case MotionEvent.ACTION_OUTSIDE:
				mHandlerShowPatternEditor.removeCallbacksAndMessages(null);
				view.clearAnimation();
				break;	
			}

			return false;
		}
	};
	
	/**
	 * Places the full-size container over the pad and fills it with the pad color, then grows it
	 * to full screen. Colors 1..4 map to blue, green, orange and purple, and any other value gives
	 * 0 (transparent).
	 */
	private void showPatternEditorForPad(int padIndex){
		Rect rect = mPadButtons[padIndex].getGlobalVisibleRect();
		int color;
	
        int color1 = mSoundPoolPadsPlayer.getPadColor(padIndex);
        switch (color1) {
            case 1:
                color = getResources().getColor(R.color.ldp_color_blue);
                break;
            case 2:
                color = getResources().getColor(R.color.ldp_color_green);
                break;
            case 3:
                color = getResources().getColor(R.color.ldp_color_orange);
                break;
            case 4:
                color = getResources().getColor(R.color.ldp_color_purple);
                break;
            default:
                color = 0;
                break;
        }
		mViewPatternEditorInFullSize.setBackgroundColor(color);

		FrameLayout.LayoutParams updatedParams = LayoutHelper.getFrameLayoutParamsBasedOnRect(
				(FrameLayout.LayoutParams) mViewPatternEditorInFullSize.getLayoutParams(), rect, 0);
		
		mViewPatternEditorInFullSize.setLayoutParams(updatedParams);

		mViewPatternEditorInFullSize.setVisibility(View.VISIBLE);
		mShowPatternEditorButtonsContainer.setVisibility(View.INVISIBLE);

		// Over 200 ms the captured margins shrink to 0 while size grows from 0 to screen size and
		// alpha goes 0 to 1. For example, at t = 0.5 a left margin of 400 becomes 200 and a 1080
		// width becomes 540.
		final int origLeftMargin = updatedParams.leftMargin;
		final int origTopMargin = updatedParams.topMargin;
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		final float newWidth = displayMetrics.widthPixels;
		final float newHeight = displayMetrics.heightPixels;
		
		Animation animation = new Animation()
		{
		    @Override
		    protected void applyTransformation(float interpolatedTime, Transformation t) {
		    	FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mViewPatternEditorInFullSize.getLayoutParams();

		    	params.leftMargin = (int) (origLeftMargin * (1 - interpolatedTime));
		    	params.topMargin = (int) (origTopMargin * (1 - interpolatedTime));
		    	int width = (int) (newWidth * interpolatedTime);
		    	int height = (int) (newHeight * interpolatedTime);

		    	params.width = width;
		    	params.height = height;
		    	mViewPatternEditorInFullSize.setLayoutParams(params);
				if (Build.VERSION.SDK_INT >= 12)
					mViewPatternEditorInFullSize.setAlpha(1 * interpolatedTime);
		    	mViewPatternEditorInFullSize.requestLayout();
		    }
		};
		animation.setDuration(200);

		// The editor gets a 1-based pad number; closePatternEditor subtracts one to find the pad
		// again.
		mFragmentPatternEditor.setRelatedPadNumber(padIndex + 1);
        mFragmentPatternEditor.setPatterns(mPadButtons[padIndex].getPatterns());
        mFragmentPatternEditor.setActivePattern(mPadButtons[padIndex].getActivePattern());
		mFragmentPatternEditor.setDoneButtonColor(color);
		mViewPatternEditorInFullSize.startAnimation(animation);
	}	
	
	public void setPitchMode(boolean isPitchMode){
		if (mIsPitchMode != isPitchMode){
			mIsPitchMode = isPitchMode;
			for (int i = 0; i < PADS_COUNT; i++){
				mPadButtons[i].setIsPitchMode(mIsPitchMode);
			}
		}
	}
	
	/**
	 * Writes the editor's patterns and active pattern back to the pad it was opened for, then
	 * fades the container out over 300 ms. The editor buttons return only when the fade ends, or
	 * at once on API levels below 12.
	 */
	private void closePatternEditor(){

		//Save values
		int padIndex = mFragmentPatternEditor.getRelatedPadNumber() - 1;
		
		mPadButtons[padIndex].setPatterns(mFragmentPatternEditor.getPatterns());

		mPadButtons[padIndex].setActivePattern(mFragmentPatternEditor.getActivePattern(),
				padIndex, mSoundPoolPadsPlayer);

		if (Build.VERSION.SDK_INT >= 12){
			mViewPatternEditorInFullSize.animate()
				.alpha(0)
				.setDuration(300)
				.setListener(new AnimatorListenerAdapter(){
					@Override
					public void onAnimationEnd(Animator animation) {
						mViewPatternEditorInFullSize.setVisibility(View.GONE);
						mShowPatternEditorButtonsContainer.setVisibility(View.VISIBLE);						
					}
				});
		}else{
			mViewPatternEditorInFullSize.setVisibility(View.GONE);
			mShowPatternEditorButtonsContainer.setVisibility(View.VISIBLE);			
		}
	}
	
	/**
	 * Places the pad's editor button near its top-right corner, relative to scene A's top. For
	 * example, pad top 500, scene top 300 and shift 10 give top 210; pad left 100, width 200 and
	 * button width 50 give left 255.
	 */
	private void setLayoutBtnShowPatternEditor(int padIndex){
		Button btnShowPatternEditor = 
					(Button) mShowPatternEditorButtonsContainer
						.findViewById(mBtnShowPatternEditorResIds[padIndex]);
		if (btnShowPatternEditor != null){
			Rect rect = mPadButtons[padIndex].getGlobalVisibleRect();
			
			//need to find ViewSceneAB to get real Y coordinate without Top View Effect
			Rect rectViewSceneA = new Rect();
			mViewSceneA.getGlobalVisibleRect(rectViewSceneA);
			
			Rect rectButton = new Rect();
			btnShowPatternEditor.getGlobalVisibleRect(rectButton);
			
			int defaultMarginTop = getResources()
					.getDimensionPixelSize(R.dimen.ldp_show_patter_editor_button_shift_y);
			int topMargin = rect.top - rectViewSceneA.top + defaultMarginTop;
			rect.top = topMargin;
			rect.bottom = rect.top + rectButton.height();
			
			int leftMargin = rect.left;
			leftMargin = leftMargin + rect.width() - (int)(rectButton.width() * 0.9);
			rect.left = leftMargin;
			rect.right = rect.left + rectButton.width();
			
			// Only the part of the top menu above its basic size is subtracted, never a negative
			// amount; the helper then adds back the full top-menu size as a margin.
			int difference = MiscUtils.getTopMenuSize(getActivity()) - 
					MiscUtils.getTopMenuBasicSize(getActivity());
			if (difference < 0) {
				difference = 0;
			}
			rect.top = rect.top - difference;
			rect.bottom = rect.bottom - difference;
			
			FrameLayout.LayoutParams origParams = (FrameLayout.LayoutParams) btnShowPatternEditor.getLayoutParams();
			int addTopMargin = MiscUtils.getTopMenuSize(getActivity());
			FrameLayout.LayoutParams updatedParams = LayoutHelper.getFrameLayoutParamsBasedOnRect(origParams, rect,
					addTopMargin);
			
			btnShowPatternEditor.setLayoutParams(updatedParams);
			// The button stays hidden until its pad enters loop mode.
			btnShowPatternEditor.setVisibility(View.GONE);
		}
		// Stored even when not found, so that slot stays null.
		mShowPatternEditorButtons[padIndex] = btnShowPatternEditor;

	}
	
	/**
	 * Takes a 1-based pad number. Turning loop off empties the pad's sequence and hides its editor
	 * button; afterwards the loop menu and the armed flag are both reset.
	 */
	private void switchLoopModeForPad(int padNumber){
		int padIndex = padNumber - 1;
		boolean newState = !mPadButtons[padIndex].isLoopMode();
		int visibility = View.VISIBLE;
		if (!newState){
			visibility = View.GONE;
			mSoundPoolPadsPlayer.getSequencerData().setEmptySequence(padIndex);
		}
		mPadButtons[padIndex].setIsLoopMode(newState);
		mShowPatternEditorButtons[padIndex].setVisibility(visibility);
		getTopMenuFragment().resetLoopMenuState();
		setIsLoopMode(false);
	}
	
	/**
	 * Unlike resetLoopModes, this touches only looping pads and also empties their sequences.
	 */
	public void setLoopModesOff(){
		for (int i = 0; i < mPadButtons.length; i++){
			if (mPadButtons[i].isLoopMode()){
				mSoundPoolPadsPlayer.getSequencerData().setEmptySequence(i);
				mPadButtons[i].setIsLoopMode(false);
				mShowPatternEditorButtons[i].setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public void onDestroyView() {
		// The layout listener is removed from the window's decor view observer only while that
		// observer is still alive.
		ViewTreeObserver viewTreeObserver = getActivity().getWindow().getDecorView().getViewTreeObserver();
		if (viewTreeObserver.isAlive()) {
			viewTreeObserver.removeGlobalOnLayoutListener(onGlobalLayoutListener);
		}
		super.onDestroyView();

		mDragAndDropLayout.recycle();

		// Clearing the flipper reference also turns off the sequencer callbacks registered in
		// setSoundPoolPadsPlayerInstance.
		mFlipperScenes = null;
		mLayoutScenes = null;
		mBottomBannerContainer = null;
		mDragAndDropLayout = null;
		mScenesContainerLayout = null;
		mScenesAnimationListener = null;
		mViewPatternEditorInFullSize = null;
		mFragmentPatternEditor = null;
		mShowPatternEditorButtonsContainer = null;
		// Clearing mButtonGreen lets the next loadButtonBitmaps call decode the bitmaps again.
		if (mButtonGreen != null)	{
			mButtonGreen = null;
			mButtonGreenActive = null;
			mButtonOrange = null;
			mButtonOrangeActive = null; 
			mButtonBlue = null;
			mButtonBlueActive = null;
			mButtonPurple = null;
			mButtonPurpleActive = null;
		}
	}

	/**
	 * Activity-private flag; onSwapViews sets it, so the drag tip keeps appearing until the user
	 * has swapped pads once.
	 */
	private boolean isDragPadsToastShown(){
		SharedPreferences sp = getActivity().getPreferences(Context.MODE_PRIVATE);
		return sp.getBoolean("drag_pads_toast_shown", false);
	}

	private void setDragPadsToastShown(){
		SharedPreferences sp = getActivity().getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("drag_pads_toast_shown", true);
		// commit writes synchronously, so the flag is stored before onSwapViews continues.
		editor.commit();
	}
	
}
