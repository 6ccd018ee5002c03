/*
 * Builds the pads screen from views already in the activity layout and forwards each interface
 * call to the scenes pads view or the top menu view. initLayout finds both views and links them to
 * each other, to the pattern editor button container, to the main container and to the full-size
 * pattern editor frame. onDestroy recycles both views and clears every reference. Only
 * setRecordingStopped and setupAdsBanner check for null, so the other forwarding methods need
 * onDestroy not to have run.
 */
package com.calrozo.sellebex24base.padsScreen;

import android.view.View;
import android.widget.FrameLayout;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.padsViews.ScenesPadsView;
import com.calrozo.sellebex24base.padsViews.TopMenuView;
import com.calrozo.sellebex24soundlibrary.SoundPoolPadsPlayer;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

import drawerarrowdrawable.DrawerArrowDrawable;

public class SelleBex24PadsScreen implements PadsScreenInterface {

	private ScenesPadsView mScenesPadsView;
	private TopMenuView mTopMenuView;
	private FrameLayout mViewPatternEditorInFullSize;
	private FrameLayout mShowPatternEditorButtonsContainer;

	public SelleBex24PadsScreen(MainActivity activity){
		initLayout(activity);
	}

	/**
	 * The top menu is initialised with the pads view and then handed back to it, so the two views
	 * hold references to each other. The pads view is initialised before either link is made.
	 */
	private void initLayout(MainActivity activity) {
		mShowPatternEditorButtonsContainer = (FrameLayout) activity.findViewById(R.id.scenes_show_pattern_editor_buttons_container);
		mScenesPadsView = (ScenesPadsView) activity.findViewById(R.id.scenes_pads_view);
		mScenesPadsView.initView(activity);
		mScenesPadsView.initLayout(mShowPatternEditorButtonsContainer);
		mScenesPadsView.setContainerForOnGlobalLayoutListener((FrameLayout) activity.findViewById(R.id.main_container));

		MiscUtils.log("Initializing top menu fragment... ", false);
		mTopMenuView = (TopMenuView) activity.findViewById(R.id.top_menu_view);
		mTopMenuView.initView(activity, mScenesPadsView);
		mScenesPadsView.setTopMenuView(mTopMenuView);

		mViewPatternEditorInFullSize = (FrameLayout) activity.findViewById(R.id.viewPatternEditorInFullSize);
		mScenesPadsView.setPatternEditorViewInstance(mViewPatternEditorInFullSize);
	}

	@Override
	public void onDestroy() {
		if(mTopMenuView!=null) {
			mTopMenuView.recycle();
			mTopMenuView = null;
		}
		if(mScenesPadsView!= null){
			mScenesPadsView.recycle();
			mScenesPadsView = null;
		}
		mViewPatternEditorInFullSize = null;
		mShowPatternEditorButtonsContainer = null;
	}

	@Override
	public View getHamburgerMenuButton() {
		return mTopMenuView.getMenuButton();
	}

	@Override
	public DrawerArrowDrawable getDrawerArrowDrawable() {
		return mTopMenuView.getArrowDrawable();
	}

	@Override
	public void onPresetStartedToLoad(){
		mTopMenuView.resetSlider();
		mTopMenuView.resetHoldButton();
		mTopMenuView.resetScene();
		// Resets the menu arrow drawable's parameter to 0, along with the slider, the hold button
		// and the scene.
		mTopMenuView.getArrowDrawable().setParameter(0);
	}

	@Override
	public void onPresetLoaded(Object soundPoolPadsPlayer, Runnable currentSceneChangeRunnable, Runnable onAfterSceneChangeRunnable){
		mScenesPadsView.resetLoopModes();
		mScenesPadsView.loadButtonBitmaps();
		// The player argument must be a SoundPoolPadsPlayer, or both casts throw
		// ClassCastException; the pads view receives it before the top menu does.
		mScenesPadsView.initPlayerAndButtons((SoundPoolPadsPlayer)soundPoolPadsPlayer);
		mTopMenuView.setSoundPoolPadsPlayerInstance((SoundPoolPadsPlayer) soundPoolPadsPlayer, currentSceneChangeRunnable, onAfterSceneChangeRunnable);
		mScenesPadsView.setPadButtonColors();
	}

	@Override
	public void onPresetLoadedFirstTime(){
		// Animation is turned off only around this first scene switch and is turned back on
		// afterwards.
		mScenesPadsView.setUseAnimation(false);
		mTopMenuView.switchScenes();
		mScenesPadsView.setUseAnimation(true);
	}

	@Override
	public void onMenuOpened(){
		mScenesPadsView.resetLoopModes();
	}

	@Override
	public void setRecordingStopped(){
		if(mTopMenuView!=null)
			mTopMenuView.setRecordingStopped();
	}

	@Override
	public void setupAdsBanner(){
		if(mScenesPadsView!=null)
			mScenesPadsView.setupBottomBanner(null);
	}

	@Override
	public boolean isScreenReady(){
		return mScenesPadsView.areScenesConfigured();
	}

	@Override
	public boolean isDestroyed(){
		// Either reference being null counts as destroyed; onDestroy clears both.
		return mScenesPadsView == null || mTopMenuView == null;
	}

	@Override
	public void startRecord() {
		mTopMenuView.startRecord();
	}

	@Override
	public void showPadsEditor() {
		mTopMenuView.showPadsEditor();
	}

	@Override
	public void updateTopMenuNewPresetsLabel(int newPresetsCount) {
		mTopMenuView.updateNewPresetsLabel(newPresetsCount);
	}

	@Override
	public void showWelcomeAnimation(int num, boolean withDelay) {
		mScenesPadsView.showWelcomeAnimation(num, withDelay);
	}

	@Override
	public void updatePadsAnimationState() {
		mScenesPadsView.updatePadsAnimationState();
	}

	/**
	 * This getter and getScenesPadsView return null once onDestroy has run.
	 */
	public TopMenuView getTopMenuView() {
		return mTopMenuView;
	}

	public ScenesPadsView getScenesPadsView() {
		return mScenesPadsView;
	}
}
