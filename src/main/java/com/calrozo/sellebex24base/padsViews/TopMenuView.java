/*
 * Builds and drives the toolbar above the pads: initView inflates one of two layouts chosen by
 * VersionConfig.BUILD_VERSION into this view and wires every button, and the click and touch
 * handlers then toggle recording, inline pad editing, pitch and drag submodes, loop mode, scenes
 * and an FX panel with a pitch slider and sample buttons. Mode flags kept here are pushed into
 * ScenesPadsView through getPadsFragment and into SoundPoolPadsPlayer, so the pads follow the
 * toolbar. resetToggleTopMenuButtons and resetToggleTopSubmenuButtons keep the top buttons and the
 * submenu buttons exclusive. initView and setSoundPoolPadsPlayerInstance must both run before any
 * handler fires, because the handlers use the activity, pads view and player without null checks.
 */
package com.calrozo.sellebex24base.padsViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.fragments.NewMenuFragment;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.padsEditor.PadEditor;
import com.calrozo.sellebex24base.tutorial.TutorialWorker;
import com.calrozo.sellebex24base.views.buttons.ToggleTopMenuButtonLayout;
import com.calrozo.sellebex24base.views.buttons.ToggleTopSubmenuButton;
import com.calrozo.sellebex24base.views.widgets.PitchSliderView;
import com.calrozo.sellebex24constants.Constants;
import com.calrozo.sellebex24soundlibrary.SoundPoolPadsPlayer;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.myutillibrary.animations.SimpleAnimationListener;

import drawerarrowdrawable.DrawerArrowDrawable;

/**
 * The constructors only pass through to LinearLayout, so a view built from XML has no children
 * until initView inflates the toolbar into it.
 */
public class TopMenuView extends LinearLayout {
	/**
	 * Duration in milliseconds shared by the slide-in and slide-out animations of the FX panel.
	 */
	private static final int FX_PANEL_ANIMATION_DURATION = 200;
	 
	private MainActivity mActivity;

	/**
	 * True between a recording start and stop; stopRecordOnButtonClick reads it, and
	 * resetToggleTopMenuButtons reads it to keep the record button selected while recording.
	 */
	private boolean mIsRecordState = false;
	private boolean mIsEditPadsMode = false;
	/**
	 * Loop and pitch flags are mirrored into the pads view whenever they change, through
	 * setIsLoopMode and setPitchMode.
	 */
	private boolean mIsLoopMode = false;
	private boolean mIsPitchMode = false;
	
	//Buttons
	View mBtnMenu;
	ToggleTopMenuButtonLayout mBtnRecord;
	ToggleTopMenuButtonLayout mBtnEditPads;
	ToggleTopMenuButtonLayout mBtnLoop;
	ToggleTopMenuButtonLayout mBtnSounds;

	View mBtnSceneA;
	View mBtnSceneB;

	LinearLayout mLayoutTopSubmenuEdit;
	LinearLayout mLayoutTopSubmenuSlider;
	LinearLayout mLayoutTopSubmenuSoundsPanel;

	TextView mTextViewNewCount;
	

	ToggleTopSubmenuButton mBtnEditPitch;
	ToggleTopSubmenuButton mBtnDragPads;
	ImageButton mBtnBack;
	ImageButton mBtnMenuIdol;
	
	PitchSliderView mPitchSliderView;
	
	/**
	 * Stays null until setSoundPoolPadsPlayerInstance is called, and most handlers dereference it
	 * directly.
	 */
	SoundPoolPadsPlayer mSoundPoolPadsPlayer = null;
	
	/**
	 * When true, lifting the finger from the pitch slider keeps the last pitch; when false the
	 * pitch snaps back to 0.
	 */
	private boolean mIsHoldModeOn = false;
	
	
	//ActionBar drawer button (Hamburger)
	public DrawerArrowDrawable mDrawerArrowDrawable;
	
	/**
	 * Supplied by setSoundPoolPadsPlayerInstance; the start runnable runs after the player begins
	 * recording and the stop runnable whenever recording ends from this toolbar.
	 */
	Runnable mStartRecordRunnable;
	Runnable mStopRecordRunnable;
	
	private ScenesPadsView mScenesPadsView;
	
	/**
	 * Holds the current scene on its own, apart from which scene button is visible; switchScenes
	 * flips it and switchToScene and resetScene compare against it.
	 */
	private boolean mIsCurrentSceneA = true;

	LinearLayout mFxPanel;
	TextView mFxPanelPitch;
	TextView mFxPanelChristmas;
	TextView mFxPanelBack;

	/**
	 * Remembers whether the sounds panel or the pitch slider was last chosen in the FX panel, so
	 * hideEditSubmenu can bring the same submenu back after editing ends.
	 */
	private boolean mIsFxSoundsMode = true;

	/**
	 * Filled with indices 0 to 5 in initView on builds other than version 1; on version 1 the
	 * slots stay null.
	 */
	View [] mSoundPanelButtons = new View[Constants.LDP_NUM_SAMPLES_SOUND_PANEL];

	TextView mHoldButton;

	/**
	 * Standard View constructors; none of them inflates content or sets listeners.
	 */
	public TopMenuView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public TopMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TopMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TopMenuView(Context context) {
		super(context);
	}
	
	/**
	 * Must be called once after construction; it keeps the activity and pads view, inflates the
	 * layout for the current build, finds all child views and attaches the handlers below.
	 */
	public void initView (MainActivity activity, ScenesPadsView scenesPadsView){
		mActivity = activity;
		mScenesPadsView = scenesPadsView;
		View parent;
		// Build version 1 inflates a separate layout, whose FX panel and sound-panel views are
		// never looked up, so those fields stay null on that build.
		if(VersionConfig.BUILD_VERSION == 1){
			parent = inflate(getContext(), R.layout.view_top_menu_idol, this);
			mBtnMenu = parent.findViewById(R.id.btn_menu_idol_container);
		} else {
			parent = inflate(getContext(), R.layout.view_top_menu, this);
			mBtnMenu =  parent.findViewById(R.id.btn_menu_container);
		}
		mBtnMenu =  parent.findViewById(R.id.btn_menu_container);
		mBtnRecord = (ToggleTopMenuButtonLayout) parent.findViewById(R.id.btn_record);
		mBtnEditPads= (ToggleTopMenuButtonLayout) parent.findViewById(R.id.btn_edit_pads);
		mBtnLoop = (ToggleTopMenuButtonLayout) parent.findViewById(R.id.btn_loop);
		mBtnSceneA = parent.findViewById(R.id.btn_scene_a);
		mBtnSceneB = parent.findViewById(R.id.btn_scene_b);
		mBtnSounds = (ToggleTopMenuButtonLayout) parent.findViewById(R.id.btn_sounds_panel);

		mLayoutTopSubmenuEdit = (LinearLayout) parent.findViewById(R.id.layout_top_submenu_edit);
		mLayoutTopSubmenuSlider = (LinearLayout) parent.findViewById(R.id.layout_top_submenu_slider);
		mLayoutTopSubmenuSoundsPanel = (LinearLayout) parent.findViewById(R.id.layout_top_submenu_sounds_panel);

		mPitchSliderView = (PitchSliderView) parent.findViewById(R.id.top_menu_pitch_slider_view);
		mHoldButton = (TextView) parent.findViewById(R.id.top_menu_slider_hold_button);
		
		mBtnEditPitch = (ToggleTopSubmenuButton) parent.findViewById(R.id.btn_edit_pitch);
		mBtnDragPads = (ToggleTopSubmenuButton) parent.findViewById(R.id.btn_drag_pads);

		// The FX panel starts hidden and only the sounds button slides it in; its back, pitch and
		// sounds tabs switch the submenu below it.
		if(VersionConfig.BUILD_VERSION != 1){
			mFxPanel = (LinearLayout) parent.findViewById(R.id.top_menu_fx_panel);
			mFxPanel.setVisibility(View.GONE);
			mFxPanelPitch = (TextView) parent.findViewById(R.id.top_menu_fx_panel_pitch);
			mFxPanelChristmas = (TextView) parent.findViewById(R.id.top_menu_fx_panel_christmas);
			mFxPanelBack = (TextView) parent.findViewById(R.id.top_menu_fx_panel_back);
			mFxPanelBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					animateDisappearFxPanel();
				}
			});
			mFxPanelPitch.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPitchSlider();
				}
			});
			mFxPanelChristmas.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showSoundsPanel();
				}
			});
			mBtnSounds.setOnClickListener(onClickSoundsHandler);
		}


		mBtnSceneA.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mBtnSceneA.setVisibility(GONE);
				mBtnSceneB.setVisibility(VISIBLE);
			}
		});

		mBtnMenu.setOnClickListener(onClickMenuHandler);
		mBtnEditPads.setOnClickListener(onClickEditHandler);
		mBtnRecord.setOnClickListener(onClickRecordHandler);
		mBtnLoop.setOnClickListener(onClickLoopHandler);
		mBtnLoop.setOnLongClickListener(onLongClickLoopHandler);
		// Both scene buttons share one handler because switchScenes works out the direction from
		// which of the two is visible.
		mBtnSceneA.setOnClickListener(onClickSceneHandler);
		mBtnSceneB.setOnClickListener(onClickSceneHandler);
		
		mBtnEditPitch.setOnClickListener(onClickEditPitchHandler);
		mBtnDragPads.setOnClickListener(onClickDragPadsHandler);

		// The slider listener turns the touch position into a global pitch; see onTouchSlider.
		mPitchSliderView.setOnTouchListener(onTouchSlider);

		mHoldButton.setOnClickListener(onHoldButtonClickHandler);

		// Other builds hide the back button; version 1 swaps in its own menu button container and
		// a back button that finishes the activity.
		if(VersionConfig.BUILD_VERSION != 1){
			mBtnBack = (ImageButton) parent.findViewById(R.id.btn_menu_go_back);
			mBtnBack.setVisibility(GONE);
			mTextViewNewCount = (TextView) findViewById(R.id.top_menu_new_label);

		} else {
			mBtnMenu.setVisibility(GONE);
			mBtnMenuIdol = (ImageButton) parent.findViewById(R.id.btn_menu_idol);
			mBtnMenuIdol.setVisibility(View.VISIBLE);
			mBtnMenuIdol.setOnClickListener(onClickMenuHandler);
			findViewById(R.id.btn_menu_idol_container).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_menu_container).setVisibility(View.GONE);

			mBtnBack = (ImageButton) parent.findViewById(R.id.btn_menu_go_back);
			mBtnBack.setVisibility(VISIBLE);
			mBtnBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					mActivity.finish();
				}
			});

			mTextViewNewCount = (TextView) findViewById(R.id.top_menu_new_label_idol);

		}
		//ActionBar drawer button
		mDrawerArrowDrawable = new DrawerArrowDrawable(getResources());
		// Starts at parameter 0, one of the two values at which onClickMenuHandler reacts to a
		// click.
		mDrawerArrowDrawable.setParameter(0);
		mDrawerArrowDrawable.setStrokeColor(getResources().getColor(R.color.ldp_menu_drawer_button_color));

		if(VersionConfig.BUILD_VERSION != 1){
			mSoundPanelButtons[0] = findViewById(R.id.layout_top_submenu_sounds_panel_button_1);
			mSoundPanelButtons[1] = findViewById(R.id.layout_top_submenu_sounds_panel_button_2);
			mSoundPanelButtons[2] = findViewById(R.id.layout_top_submenu_sounds_panel_button_3);
			mSoundPanelButtons[3] = findViewById(R.id.layout_top_submenu_sounds_panel_button_4);
			mSoundPanelButtons[4] = findViewById(R.id.layout_top_submenu_sounds_panel_button_5);
			mSoundPanelButtons[5] = findViewById(R.id.layout_top_submenu_sounds_panel_button_6);

			// Each sample button gets its own listener bound to its index, so button i plays
			// sample i of the sound panel.
			for(int i = 0; i < Constants.LDP_NUM_SAMPLES_SOUND_PANEL; i++){
				mSoundPanelButtons[i].setOnTouchListener(getOnTouchButtonListener(i));

			}
			// Opens the FX panel on the pitch slider tab, which also sets mIsFxSoundsMode to
			// false.
			showPitchSlider();
		}

		// On builds other than version 1 the sounds button stays visible only when
		// SoundPoolPadsPlayer.USE_NY_SOUNDS_PANEL is set.
		if(VersionConfig.BUILD_VERSION != 1 && !SoundPoolPadsPlayer.USE_NY_SOUNDS_PANEL){
			mBtnSounds.setVisibility(GONE);
		}

		// Shows the starting badge count right away; updateNewPresetsLabel hides the badge when
		// the count is 0.
		updateNewPresetsLabel(mActivity.getNewPresetsCount());
	}

	/**
	 * Drops the references to child views, the activity and the pads view; after this, any handler
	 * or public method that uses them will throw, so call it only when the view is being
	 * discarded.
	 */
	public void recycle(){
		mBtnMenu = null;
		mBtnRecord = null;
		mBtnEditPads = null;
		mBtnLoop = null;
		mBtnSceneA = null;
		mBtnSceneB = null;

		mLayoutTopSubmenuEdit = null;
		mLayoutTopSubmenuSlider = null;
		mLayoutTopSubmenuSoundsPanel = null;

		mBtnSounds = null;
		mHoldButton = null;
		mBtnEditPitch = null;
		mBtnDragPads = null;
		mBtnBack = null;
		mBtnMenuIdol = null;
		mActivity = null;
		mPitchSliderView = null;
		mScenesPadsView = null;
	}

	/**
	 * Plays only on ACTION_DOWN so a touch plays its sample once however many move events follow;
	 * returning false leaves the event for the view's own handling.
	 */
	private OnTouchListener getOnTouchButtonListener(final int buttonNumber){
		return new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
					mSoundPoolPadsPlayer.playSoundPanelSample(buttonNumber);
				}
				return false;
			}
		};
	}

	/**
	 * Must be called before any toolbar button is used, since record, edit, loop, scene, FX and
	 * slider handlers all use the player or the runnables.
	 */
	public void setSoundPoolPadsPlayerInstance(SoundPoolPadsPlayer soundPoolPadsPlayer, Runnable startRecordRunnable, Runnable stopRecordRunnable){
		mSoundPoolPadsPlayer = soundPoolPadsPlayer;
		mStartRecordRunnable = startRecordRunnable;
		mStopRecordRunnable = stopRecordRunnable;
	}
	
	/**
	 * Turning loop mode on switches sliding-touch play off in the pads view and logs an analytics
	 * event with the loaded preset name; turning it off switches sliding play back on and logs
	 * nothing.
	 */
	public void setIsLoopMode(boolean mode){
		mIsLoopMode = mode;
		mBtnLoop.setIsSelected(mIsLoopMode);
		getPadsFragment().setIsLoopMode(mIsLoopMode);
		setLoopButtonHighlighted(mIsLoopMode);

		getPadsFragment().setPadsSlidingTouchViewPlayMode(!mIsLoopMode);
		if(mIsLoopMode){
			GoogleAnalyticsUtil.trackStepSequencerEnabledForPreset(mActivity, mSoundPoolPadsPlayer.getLoadedPresetName());
		}
	}
	
	/**
	 * Same outcome as setIsLoopMode(false) without the analytics call; resetToggleTopMenuButtons
	 * uses it whenever the loop button is not the one kept.
	 */
	public void resetLoopMenuState(){
		mIsLoopMode = false;
		mBtnLoop.setIsSelected(false);
		setLoopButtonHighlighted(false);
		getPadsFragment().setIsLoopMode(false);
		getPadsFragment().setPadsSlidingTouchViewPlayMode(true);
	}
	
	public DrawerArrowDrawable getArrowDrawable(){
		return mDrawerArrowDrawable;
	}
	
	public View getMenuButton(){
		return mBtnMenu;
	}

	/**
	 * Looks up the record image through the activity rather than this view and drives its blinking
	 * with a custom Animation that changes no transform, only the background.
	 */
	public void changeRecordImage(final boolean recordState){
		final View recButton = (View) mActivity.findViewById(R.id.btn_record_image);
		mBtnRecord.setIsSelected(recordState);
		if(recordState) {
			Animation a = new Animation() {
				boolean currentImage = false;
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					// Within each 1000 ms cycle the first half shows the active icon and the
					// second half the inactive one, for example 0.3 shows active and 0.7 inactive;
					// the currentImage flag makes each switch happen once per half instead of on
					// every frame.
					if(interpolatedTime < 0.5f && !currentImage){
						recButton.setBackgroundResource(R.drawable.icon_top_menu_record_active);
						currentImage = true;
					}
					if(interpolatedTime >= 0.5f && currentImage){
						recButton.setBackgroundResource(R.drawable.icon_top_menu_record_inactive);
						currentImage = false;
					}
				}
			};
			a.setDuration(1000);
			// Repeats until clearAnimation in the stop branch, so the icon keeps blinking for as
			// long as recording lasts.
			a.setRepeatCount(Animation.INFINITE);
			recButton.startAnimation(a);
		} else {
			recButton.clearAnimation();
			recButton.setBackgroundResource(R.drawable.icon_top_menu_record_inactive);
		}
	}
	
	/**
	 * Returns true only if a recording was active and has now been stopped, which also clears the
	 * pads' loop modes; onClickMenuHandler uses the true result to skip opening the menu.
	 */
	public boolean stopRecordOnButtonClick(){
		if(mIsRecordState){
			setRecordingStopped();
			mStopRecordRunnable.run();
			getPadsFragment().setLoopModesOff();
			getPadsFragment().resetLoopModes();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Updates only the image and the flag; unlike stopRecordOnButtonClick it runs neither the stop
	 * runnable nor the loop resets.
	 */
	public void setRecordingStopped(){
		changeRecordImage(false);
		mIsRecordState = false;
	}
	
	/**
	 * Passes null as the view, which onClickEditHandler never reads.
	 */
	public void showPadsEditor(){
		onClickEditHandler.onClick(null);
	}

	private void animateAppearFxPanel(){
		// The panel is made visible at alpha 0 so it gets laid out unseen; the posted runnable
		// then runs after layout, when getWidth returns the real width for the slide.
		mFxPanel.setAlpha(0);
		mFxPanel.setVisibility(VISIBLE);
		mFxPanel.post(new Runnable() {
			@Override
			public void run() {
				mFxPanel.setAlpha(1);

				int width = mFxPanel.getWidth();
				// Slides in from the right by the panel's own width, for example from 300 px
				// offset back to 0 over 200 ms; with fill disabled the view rests at its laid-out
				// position afterwards.
				TranslateAnimation animation = new TranslateAnimation(width , 0, 0, 0);
				animation.setInterpolator(new AccelerateDecelerateInterpolator());
				animation.setDuration(FX_PANEL_ANIMATION_DURATION);
				animation.setFillEnabled(false);
				mFxPanel.startAnimation(animation);
			}
		});
	}

	private void animateDisappearFxPanel(){
		int width = mFxPanel.getWidth();
		// Slides out to the right by the panel's width and only then sets it GONE, so it takes no
		// space once the animation has played.
		TranslateAnimation animation = new TranslateAnimation(0, width, 0, 0);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setDuration(FX_PANEL_ANIMATION_DURATION);
		animation.setFillEnabled(false);
		animation.setAnimationListener(new SimpleAnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				mFxPanel.setVisibility(GONE);
			}
		});
		mFxPanel.startAnimation(animation);

	}

	/**
	 * The chosen tab gets a transparent background and the main colour while the other tab gets
	 * the grey interactive button look; showPitchSlider below does the same with the roles
	 * swapped.
	 */
	private void showSoundsPanel(){
		mFxPanelChristmas.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		mFxPanelChristmas.setTextColor(getResources().getColor(R.color.ldp_dp24_color_main));
		mFxPanelPitch.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_grey_button_interactive));
		mFxPanelPitch.setTextColor(getResources().getColorStateList(R.color.text_button));
		mLayoutTopSubmenuSlider.setVisibility(GONE);
		mLayoutTopSubmenuSoundsPanel.setVisibility(VISIBLE);

		mIsFxSoundsMode = true;
	}
	
	private void showPitchSlider(){
		mFxPanelPitch.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		mFxPanelPitch.setTextColor(getResources().getColor(R.color.ldp_dp24_color_main));
		mFxPanelChristmas.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_grey_button_interactive));
		mFxPanelChristmas.setTextColor(getResources().getColorStateList(R.color.text_button));
		mLayoutTopSubmenuSlider.setVisibility(VISIBLE);
		mLayoutTopSubmenuSoundsPanel.setVisibility(GONE);

		mIsFxSoundsMode = false;
	}
	
	/**
	 * If scene B's button is visible, A's button is shown instead, otherwise B's; the flag flips
	 * and the pads view switches its own scene too.
	 */
	public void switchScenes(){
		View sceneToAppear = mBtnSceneB;
		View sceneToDisappear = mBtnSceneA;
		if(mBtnSceneB.getVisibility() == View.VISIBLE){
			sceneToAppear = mBtnSceneA;
			sceneToDisappear = mBtnSceneB;
		}
		sceneToAppear.setVisibility(View.VISIBLE);
		sceneToDisappear.setVisibility(View.GONE);
		mIsCurrentSceneA = !mIsCurrentSceneA;
		
		getPadsFragment().switchScenes();
	}

	public void switchToScene(boolean isA){
		// True exactly when the requested scene differs from the current one, so asking for the
		// current scene does nothing.
		if((!mIsCurrentSceneA && isA) || (mIsCurrentSceneA && !isA)){
			switchScenes();
		}
	}

	/**
	 * Entering edit mode shows only the edit submenu and turns pitch mode on; leaving restores the
	 * FX submenu through hideEditSubmenu and turns pitch mode off, and sliding-touch play is off
	 * for as long as editing lasts.
	 */
	private void setEditPadsMode(boolean mode){

		mIsEditPadsMode = mode;
		
		mBtnEditPads.setIsSelected(mIsEditPadsMode);
		if(mIsEditPadsMode){
			mLayoutTopSubmenuEdit.setVisibility(View.VISIBLE);
			mLayoutTopSubmenuSlider.setVisibility(View.GONE);
			mLayoutTopSubmenuSoundsPanel.setVisibility(View.GONE);
			setPitchMode(true);
			GoogleAnalyticsUtil.trackEditPadsModeSelectedInPreset(mActivity, mSoundPoolPadsPlayer.getLoadedPresetName());
		} else {
			hideEditSubmenu();
			setPitchMode(false);
		}
		
		getPadsFragment().setPadsSlidingTouchViewPlayMode(!mIsEditPadsMode);
	}
	
	/**
	 * Resetting the submenu buttons with the pitch button kept also turns drag mode off, so pitch
	 * and drag never run together; turning pitch on also clears the pads' loop modes.
	 */
	private void setPitchMode(boolean mode){
		mIsPitchMode = mode;
		
		mBtnEditPitch.setIsSelected(mIsPitchMode);
		getPadsFragment().setPitchMode(mIsPitchMode);
		
		resetToggleTopSubmenuButtons(mBtnEditPitch);
		
		if(mIsPitchMode){
			getPadsFragment().setLoopModesOff();
			getPadsFragment().resetLoopModes();
			GoogleAnalyticsUtil.trackEditPadsPitchEnabledInPreset(mActivity, mSoundPoolPadsPlayer.getLoadedPresetName());
		}
	}
	
	private void hideEditSubmenu(){
		mLayoutTopSubmenuEdit.setVisibility(View.GONE);
		// Version 1 has no FX submenus to bring back, so only the edit submenu is hidden.
		if(VersionConfig.BUILD_VERSION != 1) {
			if(mIsFxSoundsMode){
				mLayoutTopSubmenuSlider.setVisibility(View.GONE);
				mLayoutTopSubmenuSoundsPanel.setVisibility(View.VISIBLE);
			} else {
				mLayoutTopSubmenuSlider.setVisibility(View.VISIBLE);
				mLayoutTopSubmenuSoundsPanel.setVisibility(View.GONE);
			}
		}
	}
	
	private ScenesPadsView getPadsFragment(){
		return mScenesPadsView;
	}

	/**
	 * Opens the main menu, but first leaves editing and handles an active recording; see the steps
	 * below.
	 */
	private OnClickListener onClickMenuHandler = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Clicks are handled only while the drawer arrow parameter is exactly 0 or 1 and are
			// ignored at any other value.
			if(mDrawerArrowDrawable.getParameter() == 0 || mDrawerArrowDrawable.getParameter() == 1){
				
				resetToggleTopMenuButtons(mBtnEditPads);
				setEditPadsMode(false);

				// A click while recording only stops the recording; a second click is needed to
				// open the menu.
				if(stopRecordOnButtonClick()){
					//now recording is over
					return;
				}
				
				//set slider to 0
				resetSlider();
				//reset hold button
				resetHoldButton();
				
				NewMenuFragment.isOpenedFromTopMenu = true;

				// If consumeUserLeftByDownloadingPreset returns true the activity shows fragment
				// 19 instead of the menu fragment 1, and no tutorial hook is registered.
				if(mActivity.getFeedWorkerPool().consumeUserLeftByDownloadingPreset()){
					mActivity.replaceFragment(19, false);
				} else {
					final NewMenuFragment menu = mActivity.getMenuFragment();

					((MainApplication) mActivity.getApplication()).getTutorialWorker().tryCloseTutorial();
					((MainApplication) mActivity.getApplication()).getTutorialWorker().registerMenuScreenOpened(menu.getRoot(), new TutorialWorker.OnSearchTutorialClickListener() {
						@Override
						public void onSearchButtonClicked(int buttonNumber) {
							// Maps tutorial search button 0 to 5 to a search term; any other index
							// searches nothing but still closes the tutorial.
							switch (buttonNumber){
								case 0:
									menu.showSearchViewAndSearch("hip hop");
									break;
								case 1:
									menu.showSearchViewAndSearch("dubstep");
									break;
								case 2:
									menu.showSearchViewAndSearch("future bass");
									break;
								case 3:
									menu.showSearchViewAndSearch("dnb");
									break;
								case 4:
									menu.showSearchViewAndSearch("trap");
									break;
								case 5:
									menu.showSearchViewAndSearch("house");
									break;
							}

							((MainApplication) mActivity.getApplication()).getTutorialWorker().tryCloseTutorial();

						}
					});

					mActivity.replaceFragment(1, false);
				}
			}
		}
	};

	/**
	 * Nothing changes when the storage permission check fails, so the record state is toggled only
	 * once permission is in place.
	 */
	private OnClickListener onClickRecordHandler = new OnClickListener() {

		@Override
		public void onClick(View v) {
			boolean permissionsOk = mActivity.checkExternalStoragePermissions(2, null, false);
			if(!permissionsOk){
				return;
			}

			// Clears edit and loop modes before toggling, while the record button itself stays as
			// it is.
			resetToggleTopMenuButtons(mBtnRecord);
			mIsRecordState = !mIsRecordState;
			
			changeRecordImage(mIsRecordState);
			
			if(mIsRecordState){
				// Recording starts in the directory named by the records_directory string before
				// the start runnable runs; the stop branch also clears the pads' loop modes, as
				// stopRecordOnButtonClick does.
				mSoundPoolPadsPlayer.startRecording(getContext(), getContext().getString(R.string.records_directory));
				mStartRecordRunnable.run();
			} else {
				mStopRecordRunnable.run();
				getPadsFragment().setLoopModesOff();
				getPadsFragment().resetLoopModes();
			}
		}
	};
	
	private OnClickListener onClickEditHandler = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// With no pads editor in this build the button toggles inline edit mode; on entering,
			// every top button and submenu button is reset first.
			if(VersionConfig.NO_PADS_EDITOR){
				if(!mIsEditPadsMode){
					resetToggleTopMenuButtons(null);
					resetToggleTopSubmenuButtons(null);
				}
				setEditPadsMode(!mIsEditPadsMode);
				stopRecordOnButtonClick();
				return;
			}

			((MainApplication) mActivity.getApplication()).getTutorialWorker().tryCloseTutorial();

			// Stops here when checkPresetShareState returns true for the loaded preset, and again
			// below if the storage permission check fails.
			boolean isPresetSharedOrPublished = mActivity.checkPresetShareState(mSoundPoolPadsPlayer.getLoadedPresetName(), true, false, true);

			if(isPresetSharedOrPublished){
					return;
			}

			boolean isPermissionsOk = mActivity.checkExternalStoragePermissions(4, null, false);
			
			if(!isPermissionsOk){
				return;
			}
			
			// Before the full editor opens, every mode is left, recording stops, and slider, hold
			// and pitch are reset, so the editor starts from neutral playback.
			resetToggleTopMenuButtons(mBtnEditPads);
			setEditPadsMode(false);
			
			stopRecordOnButtonClick();
			
			//set slider to 0
			resetSlider();
			//reset hold button
			resetHoldButton();
			//reset pitch
			mSoundPoolPadsPlayer.resetPitch();
			
			PadEditor.showPadsEditor(mActivity, false, null);
			
			GoogleAnalyticsUtil.trackPadEditorOpenedForPreset(mActivity, mSoundPoolPadsPlayer.getLoadedPresetName());
		}
	};

	/**
	 * resetToggleTopMenuButtons first turns sliding play back on, and setIsLoopMode then sets it
	 * to the opposite of the new loop state, so this order decides the final play mode.
	 */
	private OnClickListener onClickLoopHandler = new OnClickListener() {

		@Override
		public void onClick(View view) {
			resetToggleTopMenuButtons(mBtnLoop);
			setIsLoopMode(!mIsLoopMode);
		}
		
	};

	/**
	 * A long press clears the pads' loop modes without changing loop mode itself; returning true
	 * consumes the press so the click handler does not also fire.
	 */
	private OnLongClickListener onLongClickLoopHandler = new OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			getPadsFragment().setLoopModesOff();
			getPadsFragment().resetLoopModes();
			return true;
		}
	};
	
	private OnClickListener onClickEditPitchHandler = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			setPitchMode(!mIsPitchMode);
		}
	};
	
	/**
	 * Selects drag mode after turning pitch mode off; clicking again leaves it on, and only
	 * resetToggleTopSubmenuButtons turns it off.
	 */
	private OnClickListener onClickDragPadsHandler = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			resetToggleTopSubmenuButtons(mBtnDragPads);
			mBtnDragPads.setIsSelected(true);
			
			getPadsFragment().setDragMode(true);
			
			GoogleAnalyticsUtil.trackDragPadsEnabledInPreset(mActivity, mSoundPoolPadsPlayer.getLoadedPresetName());
		}
	};

	private OnClickListener onClickSceneHandler = new OnClickListener() {
		@Override
		public void onClick(View v) {
			GoogleAnalyticsUtil.trackSceneChangedForPreset(mActivity, mSoundPoolPadsPlayer.getLoadedPresetName());
			switchScenes();
			((MainApplication) mActivity.getApplication()).getTutorialWorker().tryCloseTutorial();
			((MainApplication) mActivity.getApplication()).getTutorialWorker().registerSceneSwitch();
		}
	};

	/**
	 * Leaves edit mode first so the FX submenu is shown again, then slides the FX panel in.
	 */
	private OnClickListener onClickSoundsHandler = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if(mIsEditPadsMode){
				setEditPadsMode(false);
			}
			animateAppearFxPanel();
			GoogleAnalyticsUtil.trackFXClickedInPreset(mActivity, mSoundPoolPadsPlayer.getLoadedPresetName());
		}
	};

	/**
	 * Maps the touch x to a pitch: the right half runs linearly from 0 to 1 and the left half from
	 * -0.5 to 0; returning true keeps move and up events coming.
	 */
	OnTouchListener onTouchSlider =  new OnTouchListener() {
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			int g_width = view.getWidth();
			int x = (int)event.getX();
			int defaultSliderWidth = getResources().getDimensionPixelSize(R.dimen.ldp_slider_default_width);
			// Margin on the inactive side that centres a default-width indicator; for a 400 px
			// view and a 40 px default it is (400 - 40) / 2 = 180.
			int defaultInactiveMargin = (g_width - defaultSliderWidth)/2;
			float pitch = 0.0f;
			// With a 400 px width, x = 300 gives (300 - 200) / 200 = 0.5 and x = 100 gives (100 /
			// 200) / 2 - 0.5 = -0.25.
			if(x > g_width/2){
				pitch = (x - ((float) g_width)/2)/(((float) g_width)/2); 
			} else {
				pitch = ((((float)x) / (((float) g_width)/2))/2) - 0.5f;
			}
			if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE){
				setSliderMargins(x, g_width, defaultInactiveMargin, defaultSliderWidth);
				mSoundPoolPadsPlayer.setGlobalPitch(pitch);
			}
			// On release or cancel, hold mode applies the last position again; otherwise pitch
			// returns to 0 and the indicator to its default.
			if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP){
				if(mIsHoldModeOn){
					setSliderMargins(x, g_width, defaultInactiveMargin, defaultSliderWidth);
					mSoundPoolPadsPlayer.setGlobalPitch(pitch);
				} else {
					mSoundPoolPadsPlayer.setGlobalPitch(0);
					mPitchSliderView.resetIndicatorMargins();
				}
			}
			
			return true;
		}
	};
	
	/**
	 * Toggles hold mode and its look; turning it off also resets the indicator and the pitch to 0,
	 * since a held pitch would otherwise stay.
	 */
	OnClickListener onHoldButtonClickHandler =  new OnClickListener() {

		
		@Override
		public void onClick(View v) {
			mIsHoldModeOn = !mIsHoldModeOn;
			if(mIsHoldModeOn){
				mHoldButton.setBackgroundResource(R.drawable.button_orange_clickable_background);
				mHoldButton.setTextColor(getResources().getColor(R.color.ldp_background_grey_dark));
			} else {
				mHoldButton.setBackgroundResource(R.drawable.hold_button_interactive);
				mHoldButton.setTextColor(getResources().getColorStateList(R.color.hold_button_text_color_interactive));
				resetSlider();
				mSoundPoolPadsPlayer.setGlobalPitch(0);
			}
		}
	};

	private void setLoopButtonHighlighted(boolean mode) {
	}

	/**
	 * The indicator stretches from the centre towards the finger, never narrower than half the
	 * default width on either side; returns early if the slider view has been released by recycle.
	 */
	private void setSliderMargins(int x, int width, int defaultInactiveWidth, int defaultSliderWidth){
		if(mPitchSliderView == null){
			return;
		}
		int center = width / 2;
		int rightMargin, leftMargin;

		// Example with width 400, default width 40 and inactive margin 180: x = 190 is within 20
		// px of centre 200, so x becomes 180 and both margins are 180; x = 300 gives left 180 and
		// right 100.
		if(x < center){
			if(center - x < defaultSliderWidth/2){
				x = center - defaultSliderWidth/2;
			}
			rightMargin = defaultInactiveWidth;
			leftMargin = x;
		} else {
			if(x - center < defaultSliderWidth/2){
				x = center + defaultSliderWidth/2;
			}
			rightMargin = width - x;
			leftMargin = defaultInactiveWidth;
		}
		mPitchSliderView.setIndicatorMargins(leftMargin, rightMargin);
	}
	
	public void resetSlider(){
		mPitchSliderView.resetIndicatorMargins();
	}
	
	public void resetHoldButton(){
		mHoldButton.setBackgroundResource(R.drawable.hold_button_interactive);
		mHoldButton.setTextColor(getResources().getColorStateList(R.color.hold_button_text_color_interactive));
		mIsHoldModeOn = false;
	}

	/**
	 * Brings the toolbar and pads back to scene A, doing nothing if A is already current.
	 */
	public void resetScene(){
		if(!mIsCurrentSceneA){
			switchScenes();
		}
	}

	/**
	 * Deselects every top button except buttonException, and null deselects all; edit and loop
	 * modes are fully turned off, while the record button stays selected during a recording.
	 */
	private void resetToggleTopMenuButtons(ToggleTopMenuButtonLayout buttonException){
		if(mBtnRecord != buttonException){
			if(!mIsRecordState){
				mBtnRecord.setIsSelected(false);
			}
		}
		if(mBtnEditPads != buttonException){
			mBtnEditPads.setIsSelected(false);
			setEditPadsMode(false);
		}
		if(mBtnLoop != buttonException){
			mBtnLoop.setIsSelected(false);
			setLoopButtonHighlighted(false);
			resetLoopMenuState();
		}
		
		// Runs last so sliding-touch play is on whatever the earlier resets set; callers that need
		// it off set it again afterwards.
		getPadsFragment().setPadsSlidingTouchViewPlayMode(true);
	}
	
	/**
	 * Same rule for the submenu: every submenu button but buttonException is deselected, and its
	 * pitch or drag mode is turned off.
	 */
	private void resetToggleTopSubmenuButtons(ToggleTopSubmenuButton buttonException){
		if(mBtnEditPitch != buttonException){
			mBtnEditPitch.setIsSelected(false);
			setPitchMode(false);
		}
		if(mBtnDragPads != buttonException){
			mBtnDragPads.setIsSelected(false);
			getPadsFragment().setDragMode(false);
		}
	}

	/**
	 * 0 means the submenu height is not yet known, and addTopMenuSliderHeight then takes it from a
	 * measured submenu.
	 */
	private int mTopMenuPanelHeight = 0;

	/**
	 * Gives all three submenus the same default height so switching between them does not move the
	 * pads, and resizes the hold button to match.
	 */
	public void setDefaultTopMenuSliderHeight(){

		int defaultHeight = getResources().getDimensionPixelSize(R.dimen.ldp_top_menu_subbuttons_height);

		mLayoutTopSubmenuEdit.getLayoutParams().height =
				mLayoutTopSubmenuSlider.getLayoutParams().height =
						mLayoutTopSubmenuSoundsPanel.getLayoutParams().height =
								defaultHeight;

		mLayoutTopSubmenuSoundsPanel.requestLayout();
		mLayoutTopSubmenuSlider.requestLayout();
		mLayoutTopSubmenuEdit.requestLayout();

		mTopMenuPanelHeight = defaultHeight;

		resizeHoldButton(defaultHeight);
	}

	public void addTopMenuSliderHeight(int heightToAdd){
		// On first use the height is read from the edit submenu if it is visible and measured,
		// else from the sounds panel; the slider submenu is not read, and if neither qualifies the
		// count starts from 0.
		if(mTopMenuPanelHeight == 0){
			if(mLayoutTopSubmenuEdit.getHeight() > 0 && mLayoutTopSubmenuEdit.getVisibility() == View.VISIBLE){
				mTopMenuPanelHeight = mLayoutTopSubmenuEdit.getHeight();
			} else {
				if(mLayoutTopSubmenuSoundsPanel.getHeight() > 0 && mLayoutTopSubmenuSoundsPanel.getVisibility() == View.VISIBLE){
					mTopMenuPanelHeight = mLayoutTopSubmenuSoundsPanel.getHeight();
				}
			}
		}

		// For example, a measured 120 px plus 30 px sets all three submenus to 150 px, and later
		// calls keep adding to that stored total.
		mTopMenuPanelHeight += heightToAdd;

		mLayoutTopSubmenuEdit.getLayoutParams().height =
				mLayoutTopSubmenuSlider.getLayoutParams().height =
						mLayoutTopSubmenuSoundsPanel.getLayoutParams().height = mTopMenuPanelHeight;

		mLayoutTopSubmenuSoundsPanel.requestLayout();
		mLayoutTopSubmenuSlider.requestLayout();
		mLayoutTopSubmenuEdit.requestLayout();

		resizeHoldButton(mTopMenuPanelHeight);
	}

	/**
	 * The hold button is square with a side equal to the panel height minus the space and
	 * space_x1by2 dimensions; a 150 px panel with 16 px and 8 px spaces gives 126 px.
	 */
	public void resizeHoldButton(int panelHeight){
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHoldButton.getLayoutParams();
		int holdButtonHeigth = panelHeight - getResources().getDimensionPixelSize(R.dimen.space) - getResources().getDimensionPixelSize(R.dimen.space_x1by2);
		lp.height = holdButtonHeigth;
		lp.width = holdButtonHeigth;
		mLayoutTopSubmenuSlider.requestLayout();
		mLayoutTopSubmenuSoundsPanel.requestLayout();
	}

	/**
	 * Goes through performClick so the permission check and toggling run as for a tap; calling it
	 * while already recording therefore stops the recording.
	 */
	public void startRecord(){
		mBtnRecord.performClick();
	}

	/**
	 * Counts of 10 or more wrap the text with side padding, while smaller counts use the fixed
	 * space_x2 width; a count of 0 hides the badge.
	 */
	public void updateNewPresetsLabel(int count){
		if(count >= 10){
			int paddingLeftRight = getResources().getDimensionPixelSize(R.dimen.space_x1by2);
			mTextViewNewCount.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			mTextViewNewCount.setPadding(paddingLeftRight, 0, paddingLeftRight, 0);
		} else {
			mTextViewNewCount.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.space_x2);
			mTextViewNewCount.setPadding(0, 0, 0, 0);
		}
		mTextViewNewCount.setText(count + "");
		if(count == 0){
			mTextViewNewCount.setVisibility(View.GONE);
		} else {
			mTextViewNewCount.setVisibility(View.VISIBLE);
		}
	}
}
