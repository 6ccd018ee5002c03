/*
 * Runs the pads editor screen. The user picks a pad on a PadsViewBase and edits its play mode,
 * loop, colour, choke group and pitch; each edit goes both to the live PadInfo held by the
 * sound-pool player and to mCustomPresetConfigInfo, the project config that saveProject writes
 * out. Imported sounds that are not wav are first decoded into tempMp3.conv. ProjectsSampleLoader
 * then reads them for the waveform, and WavFileCropper writes cropped wav files into the project
 * directory before a pad's sound is replaced. Child screens for loading and auto-slicing are
 * swapped into a container and call back into the public playback and crop methods, while one
 * Handler carries every playback timer.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrozo.FileSystemHelper;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.eventListeners.OnAnyEventListener;
import com.calrozo.sellebex24base.eventListeners.OnBooleanClickListener;
import com.calrozo.sellebex24base.eventListeners.OnPadSelectedListener;
import com.calrozo.sellebex24base.eventListeners.OnPlayButtonTextChangedListener;
import com.calrozo.sellebex24base.eventListeners.OnSwapPadViewsListener;
import com.calrozo.sellebex24base.eventListeners.OnSwitchSceneListener;
import com.calrozo.sellebex24base.fragments.AbstractMenuFragment;
import com.calrozo.sellebex24base.fragments.NewMenuFragment;
import com.calrozo.sellebex24base.padsViews.PadsViewBase;
import com.calrozo.sellebex24base.util.AudioDecoder;
import com.calrozo.sellebex24base.util.InitialPresetDataProvider;
import com.calrozo.sellebex24base.views.animations.AnimationHelper;
import com.calrozo.sellebex24base.views.buttons.ToggleTextButton;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSet;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSetProvider;
import com.calrozo.sellebex24constants.Constants;
import com.calrozo.sellebex24presets.CustomPresetConfigInfo;
import com.calrozo.sellebex24presets.PadInfo;
import com.calrozo.sellebex24soundlibrary.RawSampleDataNative;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.wavfiletools.WavFileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Everything is wired up in the constructor, and mCustomPresetConfigInfo is non-null once it
 * returns. Nearly every listener below writes to that config, so it has to exist before any user
 * input arrives.
 */
public class ProjectsFragment extends AbstractMenuFragment {

	/**
	 * Key for the success flag in bundles returned by reloadMediaPlayer and by the
	 * project-selected callback, which always reports false.
	 */
	public static final String BUNDLE_PARAM_BOOLEAN = "bunlde_param_boolean";
	/**
	 * Key for the playback length in milliseconds that reloadMediaPlayer returns; it holds 0
	 * unless MediaPlayer.prepare succeeded.
	 */
	public static final String BUNDLE_PARAM_DURATION_MS = "bunlde_param_duration_ms";

	/**
	 * Set once in the constructor: true when the wide, double-scene layout was inflated (wide
	 * screens, or every BUILD_VERSION 1 build). It also decides whether the pads view height is
	 * fixed after the first layout.
	 */
	private boolean mIsDoubleScenes = false;
	/**
	 * Tracks which scene the scenes button label shows. It is flipped locally on click and
	 * overwritten when PadsViewBase reports a scene switch itself.
	 */
	private boolean mIsSceneA = true;
	/**
	 * Guards the global layout listener so that its sizing and wait-panel work runs on the first
	 * layout pass only.
	 */
	private boolean mIsLayoutDone = false;

	/**
	 * 100 * 1024 * 1024 = 104857600 bytes of usable space under the projects directory; below this
	 * a warning toast appears before a sample is loaded.
	 */
	static final int SPACE_TOO_LOW_LIMIT = 100 * 1024 * 1024;
	/**
	 * Upper bound on pads with loop enabled across the whole preset. Turning loop on for another
	 * pad is refused once this many pads already loop.
	 */
	private static final int MAX_LOOP_COUNT = 6;

	/**
	 * Every playback runnable (time-line updates, auto-pause and loop restarts) is posted here, so
	 * removeCallbacksAndMessages(null) stops them all at once. It is set to null on detach, so
	 * code that posts to it must not run after that.
	 */
	Handler mHandler = new Handler();

	// Media player stuff
	private String[] mCroppedWavFilesPaths;
	/**
	 * Preview player for the sound being edited. reloadMediaPlayer replaces it with a fresh
	 * instance for each preview, and it is stopped and released on detach.
	 */
	private MediaPlayer mMediaPlayer;
	/**
	 * Set only after ProjectsSampleLoader finishes without errors. It is the source file that
	 * WavFileCropper reads, so cropAndApplySoundPart does nothing while it is null.
	 */
	private String mSoundEditorWavPath = null;
	/**
	 * mLastLoadFilePath is the file the user picked. mLastMediaPlayerPath is what actually gets
	 * played and analysed, which may be the converted tempMp3.conv. mCurrentProjectPath is the
	 * project directory that cropped files and the conversion output are written into.
	 */
	private String mLastLoadFilePath, mLastMediaPlayerPath, mCurrentProjectPath; // current sound file path or link
	/**
	 * Only one loader is live at a time: a new load destroys the previous one first, and its
	 * isDoneWithoutErrors result drives the completion logic in loadNewSampleForWaveform.
	 */
	private ProjectsSampleLoader mProjectsSampleLoader;
	/**
	 * File name, relative to mCurrentProjectPath, used for a single-pad crop. It is set from
	 * getSuggestedWavFileName after a successful load, or by setCroppedWavFileName.
	 */
	private String mWaveFromFileName;

	/**
	 * Set on detach. Asynchronous completions (loading, cropping, duplicating, project opening)
	 * check it and skip UI work once the view is gone.
	 */
	private boolean mIsDestroying = false;

	/**
	 * While paused, switchToLoadSoundFragment and switchToAutoSliceFragment do nothing, so no
	 * child screen is shown behind a paused editor.
	 */
	private boolean mIsOnPause = false;

	/**
	 * Fragment type remembered from onBackPressed. saveProject returns to it after an autosave,
	 * where the back-stack entry is not popped.
	 */
	private int mPreviousFragment;

	/**
	 * Lets a child screen's play button switch between the play and stop labels as the preview
	 * starts, stops or is paused here.
	 */
	private OnPlayButtonTextChangedListener mOnWavefromTextChangeListener = null;
	/**
	 * Loop bounds in milliseconds, read each time a looping preview restarts.
	 * setNextLoopStartAndEnd can therefore move the loop while it is playing.
	 */
	private float mMediaPlayerNextLoopStartMs, mMediaPlayerNextLoopEndStartMs;

	/**
	 * Waveform data filled in through the package-level setters below, which the sample loader and
	 * child screens use to share the decoded audio.
	 */
	private int[] mAudioValues;
	private float mMaxAudioValue;
	private long mNumFrames;

	// View stuff
	private int mLastSelectedPad = 0;

	/**
	 * Remembers one original-file to converted-file pair. Picking the same non-wav file again
	 * reuses tempMp3.conv instead of decoding it a second time.
	 */
	private ConvertedFilesCache mConvertedFilesCache = new ConvertedFilesCache();

	// Converts non-wav audio files to a temporary file
	private AudioDecoder mAudioDecoder;

	// UI widgets
	private ImageButton mBtnBack;
	/**
	 * Opens the load-sound child screen for the pad that is currently selected.
	 */
	private View mOpenSoundEditorButton;
	private TextView mCurrentPadFileName;

	/**
	 * The scenes button only toggles the scene and updates its label; the pads view does the
	 * actual switch.
	 */
	private View mScenesButton;
	private TextView mScenesButtonText;
	/**
	 * Shows the pads, reports pad selection, scene switches and drag/duplicate swaps through the
	 * three listeners set in the constructor, and is recycled on detach.
	 */
	private PadsViewBase mPadsViewBase;
	/**
	 * These three tab buttons are grouped so only one is checked at a time. Each check listener
	 * shows its own container and hides the other two.
	 */
	private ToggleTextButton mEditPadsButton, mLoadSoundButton, mLoadProjectButton;
	
	/**
	 * Drag and duplicate modes exclude each other; unchecking either one turns its mode off in
	 * PadsViewBase.
	 */
	private ToggleTextButton mDragPads, mDuplicate;
	
	/**
	 * Colour buttons carry their colour name as the view tag, which mOnColorClickListener passes
	 * to PadInfo and the config.
	 */
	private ToggleTextButton mColorBlue, mColorPurple, mColorGreen, mColorOrange;
	/**
	 * Choke group buttons 1 to 4, grouped so that at most one is checked; group 0 means the pad is
	 * in no choke group.
	 */
	private ToggleTextButton mChoke1, mChoke2, mChoke3, mChoke4;
	
	/**
	 * May be absent from some layouts, which is why every use checks it for null.
	 */
	private ScrollView mScrollViewContainer;
	private LinearLayout mSoundFileChooserContainer, mProjectChooserContainer;
	private LinearLayout mFragmentsContainer;

	private TextView mPlayFullyButton;
	private TextView mLoopButton;
	
	private View mPitchAdd, mPitchSub;
	private TextView mPitchValue;

	/**
	 * Overlay shown during imports, conversion, crops and pad duplication, and hidden by fading
	 * out through mFadeOutWaitPanelListener.
	 */
	private View mWaitPanel;
	private TextView mWaitPanelText;
	
	/**
	 * Index of the pad that mPadInfo belongs to. The play, loop, group, pitch and crop handlers
	 * all write to this index in the config.
	 */
	private int mPadIndex;

	/**
	 * The project being edited; saveProject persists it, and its hasChanges flag decides whether
	 * leaving the editor asks to save.
	 */
	private CustomPresetConfigInfo mCustomPresetConfigInfo;
	private PadInfo mPadInfo;
	/**
	 * Owns both chooser trees, the sound one and the project one, and routes their selections to
	 * the load, auto-slice and project-selected listeners.
	 */
	private FileChooserTreeWorker mFileChooserTreeWorker;


	/*
	 * Listeners
	 */

	private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		
		// Runs once, after the first layout pass, when the real view sizes are known: in
		// double-scene mode it fixes the pads view height before PadsViewBase fixes its component
		// sizes. Then, 500 ms later, it hides the activity-wide wait panel.
		@Override
		public void onGlobalLayout() {

			if(!mIsLayoutDone) {
				mIsLayoutDone = true;

				if(mIsDoubleScenes)
				{
					// Hard-code for Idol 3
					setPadsViewsHeight(VersionConfig.BUILD_VERSION == 1);
					mPadsViewBase.setReadyToFixComponentSizes();
				}

				// A separate Handler is used here rather than mHandler, so the delayed hide
				// survives the removeCallbacksAndMessages(null) calls that playback control makes.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						getMainActivity().hideWaitPanel(true);
					}
				}, 500);
			}
		}
	};

	private View.OnClickListener mOnScenesClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The local flag is flipped before switchScenes so that the label update reads the new
			// scene.
			mIsSceneA = !mIsSceneA;
			mPadsViewBase.switchScenes();
			configureViewsAfterSwitchScenes();
		}
	};

	private OnSwitchSceneListener mOnSwitchSceneListener = new OnSwitchSceneListener() {
		
		@Override
		public void onSwitchScene(boolean isSceneA) {
			// PadsViewBase reports the scene it switched to itself, so the flag is taken from the
			// event instead of being toggled.
			mIsSceneA = isSceneA;
			configureViewsAfterSwitchScenes();
		}
	};
	
	private View.OnClickListener mOnCheckDragPadsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mPadsViewBase.setDragMode(true);
		}
	};
	
	private View.OnClickListener mOnUnCheckDragPadsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mPadsViewBase.setDragMode(false);
		}
	};
	
	private View.OnClickListener mOnCheckDuplicateListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mPadsViewBase.setDuplicateMode(true);
		}
	};
	
	private View.OnClickListener mOnUnCheckDuplicateListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mPadsViewBase.setDuplicateMode(false);
		}
	};
	
	/*
	 * Interface for PadsView
	 */
	
	private OnPadSelectedListener mOnPadSelectedListener = new OnPadSelectedListener() {
		
		// Syncs every edit control to the chosen pad and loads that pad's sample for the waveform.
		// It also stores mPadIndex and mPadInfo, which the other edit listeners depend on.
		@Override
		public void onPadSelected(int index) {

			// Remember last selected pad
			mLastSelectedPad = index;

			// Reads the live PadInfo from the player's preset config, not from the project config,
			// so the controls show what the player currently uses.
			PadInfo pi = getMainActivity().getSoundPoolPadsPlayer().getPresetConfig().getPadsInfoArray()[index];
			mPadIndex = index;
            mPadInfo = pi;
			int group = pi.getGroup();
			// For groups 1 to 4 the matching choke button is reset and then clicked without
			// calling listeners. Group 0 or any other value clears all four buttons.
			switch(group)
			{
				case 1: mChoke1.unCheck(false); mChoke1.simulateClick(false); break;
				case 2: mChoke2.unCheck(false); mChoke2.simulateClick(false); break;
				case 3: mChoke3.unCheck(false); mChoke3.simulateClick(false); break;
				case 4: mChoke4.unCheck(false); mChoke4.simulateClick(false); break;
				default:
					mChoke1.unCheck(false);
					mChoke2.unCheck(false);
					mChoke3.unCheck(false);
					mChoke4.unCheck(false);
					break;
			}
			
			int color = pi.getPadColor();
			// Colour codes map 1 to blue, 2 to green, 3 to orange and 4 to purple. Any other value
			// leaves the colour buttons as they were.
			switch(color)
			{
				case 1: mColorBlue.simulateClick(false); break;
				case 2: mColorGreen.simulateClick(false); break;
				case 3: mColorOrange.simulateClick(false); break;
				case 4: mColorPurple.simulateClick(false); break;
			}
			
			setOneShotMode(pi.getPlayFully());
			setLoopMode(pi.getLoop());

			// fromMemory is true here, so the waveform comes from the player's recorder sample
			// data for this index and no file conversion is attempted.
			updatePitchValue(index);
			// Force load sample for waveform
			loadNewSampleForWaveform(true, index, false, false);
		}
	};


	/*
	 * Wait animation listener
	 */
	private Animation.AnimationListener mFadeOutWaitPanelListener = new Animation.AnimationListener() {

		// Empty callbacks are required by the AnimationListener interface; only the end event
		// matters.
		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Once the fade-out ends the panel is made invisible. loadNewSampleForWaveform checks
			// this visibility to decide whether a memory load should fade the panel again.
			mWaitPanel.setVisibility(View.INVISIBLE);
		}
	};


	/*
	 * PLAY / LOOP MODE
	 */
	
	View.OnClickListener mOnPlayFullyClickListener = new View.OnClickListener() {
		
		// One-shot and loop exclude each other: toggling one-shot always turns loop off. The
		// config records play mode 1 when one-shot turns on and 0 when it turns off, and loop mode
		// is always 0.
		@Override
		public void onClick(View v) {
			boolean playFully = mPadInfo.getPlayFully();
			mPadInfo.setPlayFully(!playFully);
			setOneShotMode(!playFully);
			mPadInfo.setLoop(false, true);
			setLoopMode(false);
			
			// Write to config
			mCustomPresetConfigInfo.setLoopMode(mPadIndex, 0);
			// playFully holds the old value. For example, old false means one-shot is being
			// enabled, so play mode 1 is written.
			mCustomPresetConfigInfo.setPlayMode(mPadIndex, playFully ? 0 : 1);
		}
	};
	
	View.OnClickListener mOnLoopClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Turning loop off is never limited; only enabling it has to count the pads that
			// already loop.
			boolean wasLoop = mPadInfo.getLoop();
			if(!wasLoop)
			{
				// If going to enable loop mode - need to count existing loops, their number is limited
				PadInfo[] pi = getMainActivity().getSoundPoolPadsPlayer().getPresetConfig().getPadsInfoArray();
				int loopCount = 0;
				for(int i = 0; i < pi.length; i++)
				{
					if(pi[i].getLoop())
						loopCount++;
				}
				
				// With MAX_LOOP_COUNT 6, if six pads already loop the seventh is refused: the
				// dialog is shown and nothing is changed.
				if(loopCount >= MAX_LOOP_COUNT)
				{
					new AlertDialog.Builder(getContext())
					.setTitle(getResources().getString(R.string.too_many_looped_samples_error))
					.setMessage(getResources().getString(R.string.too_many_looped_samples_error_text, "" + MAX_LOOP_COUNT))
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								// The OK button only dismisses the dialog.
								public void onClick(
										DialogInterface dialog,
										int which) {
								}
							}).setIcon(android.R.drawable.ic_dialog_info).show();
					return;
				}
			}
			
			// Loop and one-shot exclude each other, so enabling or disabling loop also forces
			// one-shot off, both in the pad and in the config's play mode 0.
			mPadInfo.setLoop(!wasLoop, true);
			setLoopMode(!wasLoop);
			
			// Disable one shot mode if loop is enabled
			mPadInfo.setPlayFully(false);
			setOneShotMode(false);
			
			// Write to config
			mCustomPresetConfigInfo.setLoopMode(mPadIndex, wasLoop ? 0 : 1);
			mCustomPresetConfigInfo.setPlayMode(mPadIndex, 0);
		}
	};
	
	/*
	 * COLORS & GROUPS
	 */

	
	View.OnClickListener mOnColorClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag holds the colour name set in the constructor, such as "blue".
			// setPadButtonsColors then repaints the pads from the updated PadInfo.
			String color = (String)v.getTag();

			// Color processing
			mPadInfo.setPadColor(color);
			mPadsViewBase.setPadButtonsColors();

			// Add to config
			mCustomPresetConfigInfo.setColor(mPadIndex, color);
		}
	};
	
	/**
	 * Serves both check and uncheck on all four choke buttons. It resets the group to 0 and then
	 * applies each checked button in order, so a later checked button would overwrite an earlier
	 * one; with every button unchecked the pad stays in group 0.
	 */
	View.OnClickListener mOnGroupClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mPadInfo.setGroup(0);
			mCustomPresetConfigInfo.setGroup(mPadIndex, 0);

			if(mChoke1.isChecked())			{
				mPadInfo.setGroup(1);
				mCustomPresetConfigInfo.setGroup(mPadIndex, 1);
			}
			
			if(mChoke2.isChecked())			{
				mPadInfo.setGroup(2);
				mCustomPresetConfigInfo.setGroup(mPadIndex, 2);
			}
			
			if(mChoke3.isChecked())			{
				mPadInfo.setGroup(3);
				mCustomPresetConfigInfo.setGroup(mPadIndex, 3);
			}
			
			if(mChoke4.isChecked())			{
				mPadInfo.setGroup(4);
				mCustomPresetConfigInfo.setGroup(mPadIndex, 4);
			}
		}
	};
	
	
	
	View.OnClickListener mOnPitchAddClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Pitch wraps within -5..10: at 10 a further step gives 11, which is above 10, so it
			// becomes -5. The sample is then played so the user hears the new pitch.
			int pitch = getMainActivity().getSoundPoolPadsPlayer().getPitch(mPadIndex); 
			if(++pitch > 10)
				pitch = -5;
			getMainActivity().getSoundPoolPadsPlayer().setPitch(mPadIndex, pitch);
			updatePitchValue(mPadIndex);
			getMainActivity().getSoundPoolPadsPlayer().playSample(mPadIndex, true, true);
			mCustomPresetConfigInfo.setPitch(mPadIndex, pitch);
		}
	};
	
	View.OnClickListener mOnPitchSubClick = new View.OnClickListener() {
		
			@Override
		public void onClick(View v) {
				// Wraps the other way: at -5 a step down gives -6, which is below -5, so it
				// becomes 10. The value is also written to the project config.
				int pitch = getMainActivity().getSoundPoolPadsPlayer().getPitch(mPadIndex); 
			if(--pitch < -5)
				pitch = 10;
			getMainActivity().getSoundPoolPadsPlayer().setPitch(mPadIndex, pitch);
			updatePitchValue(mPadIndex);
			getMainActivity().getSoundPoolPadsPlayer().playSample(mPadIndex, true, true);
			mCustomPresetConfigInfo.setPitch(mPadIndex, pitch);
		}
	};

	private OnSwapPadViewsListener mOnSwapPadViewsListener = new OnSwapPadViewsListener() {
		
		@Override
		public void onSwapPadViews(int fromIndex, int toIndex, boolean isDublicate) {

			// In drag mode PadsViewBase has already swapped the pads; only the swap is recorded in
			// the config so it can be replayed later.
			if(!isDublicate) {
				mCustomPresetConfigInfo.addPadSwitch(fromIndex, toIndex);
			}
			else {

				// In duplicate mode the pad at toIndex is cloned over the pad at fromIndex (see
				// duplicatePad), and the pad at toIndex is then selected.
				PadInfo from = getMainActivity().getSoundPoolPadsPlayer().getPresetConfig().getPadsInfoArray()[fromIndex];
				PadInfo to = getMainActivity().getSoundPoolPadsPlayer().getPresetConfig().getPadsInfoArray()[toIndex];

				duplicatePad(getMainActivity(), fromIndex, from, toIndex, to);
				mPadsViewBase.selectPad(toIndex);

			}
		}
	};

	private OnAnyEventListener mIdolPickerFileSelectedListener = new OnAnyEventListener() {
		
		@Override
		public void onEvent(Object... params) {
			// The external picker delivers the chosen path as the first event parameter. It is
			// treated like a selection in the sound chooser tree followed by the load button.
			String path = (String)params[0];
			mLastLoadFilePath = path;
			mOnLoadFileClickListener.onClick(null);
		}
	};
	
	private View.OnClickListener mOnLoadFileClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			// Load file if the one is selected
			if(mLastLoadFilePath != null) {
				
				// Check if file has already been converted
				String convertedPath = null;
				// If this exact file was converted earlier, its cached tempMp3.conv is played, so
				// the decoding branch of loadNewSampleForWaveform is skipped.
				if(mLastLoadFilePath.equals(mConvertedFilesCache.getOriginalLink()))
					convertedPath = mConvertedFilesCache.getConvertedLink();
				
				if(convertedPath != null) {
					mLastMediaPlayerPath = convertedPath;
				}
				else
					mLastMediaPlayerPath = mLastLoadFilePath;
				
				// replacePadSample is true: once loaded, the sound is applied directly to the
				// current pad if WavFileCropper accepts its length. Otherwise the load-sound
				// screen opens so the user can trim it.
				loadNewSampleForWaveform(false, -1, false, true);
				// In the double-scene layout the view goes back to the pads editor tab after a
				// load is started.
				if(mIsDoubleScenes) {
					mSoundFileChooserContainer.setVisibility(View.GONE);
					if(mScrollViewContainer != null)
						mScrollViewContainer.setVisibility(View.VISIBLE);
					mProjectChooserContainer.setVisibility(View.GONE);
					mEditPadsButton.simulateClick(false);
				}
			}
		}
	};

	private View.OnClickListener mOnAutoSliceTreeViewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Auto-slice always starts from the picked file itself, not from a cached conversion,
			// so the conversion branch runs again when the file is not a wav.
			mLastMediaPlayerPath = mLastLoadFilePath;
			loadNewSampleForWaveform(false, -1, true, false);
		}
	};
	
	private OnFileSelectedListener mOnProjectSelectedListener = new OnFileSelectedListener() {
		
		@Override
		public Bundle OnFileSelected(String path, int type) {

			// Switches back to the edit tab before the project loads, then builds the project
			// config from the chosen directory. Its base preset id selects which preset the player
			// loads together with it.
			Bundle resultsBundle = new Bundle();


			if(mScrollViewContainer != null)
				mScrollViewContainer.setVisibility(View.VISIBLE);
			mProjectChooserContainer.setVisibility(View.GONE);
			mEditPadsButton.simulateClick(false);

			mCustomPresetConfigInfo
					= new CustomPresetConfigInfo(getMainActivity(), new File(path), false);
			String presetId = mCustomPresetConfigInfo.getBasePresetId();
			PresetsDataSet dataSet = PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(getMainActivity());


			// Load preset project!

			final Runnable callOnEnableValue = new Runnable() {

				@Override
				public void run() {
					// Runs after the asynchronous preset load has finished; if the editor is
					// already being destroyed, it neither shows the wait panel nor changes the
					// fragment.
					if(!mIsDestroying) {
						getMainActivity().showWaitPanel(
								getResources().getString(R.string.loading_pads_editor_message));

						// The editor is replaced with the fragment type given here, and then the
						// previous fragment type is popped from the activity's stack.
						getMainActivity().replaceFragment(11, true);
						getMainActivity().popPreviousFragmentType();
					}
				}
			};

			getMainActivity().loadSoundPoolPlayerPresetAsync(
					dataSet.getPresetConfigInfoById(presetId),
					null, mCustomPresetConfigInfo, callOnEnableValue, false);

			// Returns false under BUNDLE_PARAM_BOOLEAN, reporting the outcome back to the chooser
			// tree.
			resultsBundle.putBoolean(BUNDLE_PARAM_BOOLEAN, false);
			return resultsBundle;
		}
	};

	public ProjectsFragment(Context context) {
		super(context);

		View root = null;

		// The double-scene layout is used when the screen is at least
		// min_screen_width_for_double_scenes_editor pixels wide, and always for BUILD_VERSION 1.
		// Narrower screens on other builds get the single-scene layout.
		int minScreenWidth = this.getResources().getDimensionPixelSize(R.dimen.min_screen_width_for_double_scenes_editor);

		int screenWidthInPixels = MiscUtils.getScreenWidthInPixels(getMainActivity());

		if(screenWidthInPixels < minScreenWidth
				&& VersionConfig.BUILD_VERSION != 1)
		{
			root = inflate(context, R.layout.fragment_projects_main, this);
			mIsDoubleScenes = false;
			((TextView)root.findViewById(R.id.menu_title_text)).setTextColor(getResources().getColor(R.color.ldp_font_color_white));
		}
		else
		{
			if(VersionConfig.BUILD_VERSION == 1)
				root = inflate(context, R.layout.fragment_projects_main_double_scene_idol_no_scroll, this);
			else
		 		root = inflate(context, R.layout.fragment_projects_main_double_scene, this);
			((TextView)root.findViewById(R.id.menu_title_text)).setTextColor(getResources().getColor(R.color.ldp_font_color_white));
			mIsDoubleScenes = true;
		}

		mBtnBack = (ImageButton) root.findViewById(R.id.menu_title_button_back);
		TextView titleTextView = ((TextView)root.findViewById(R.id.menu_title_text));
		titleTextView.setText(this.getResources().getText(R.string.menu_projects));
		mBtnBack.setOnClickListener(getDefaultOnClickBackListener());

		// On builds other than BUILD_VERSION 1 the back button shows the drawer arrow and the
		// title takes weight 2. BUILD_VERSION 1 builds use weight 3 to leave room for the extra
		// title button added below.
		if(VersionConfig.BUILD_VERSION != 1) {
			setDrawerArrowImage(mBtnBack);
			((LinearLayout.LayoutParams)root.findViewById(R.id.menu_title_text).getLayoutParams()).weight = 2f;
		}
		else {
			((LinearLayout.LayoutParams)root.findViewById(R.id.menu_title_text).getLayoutParams()).weight = 3f;
		}
		
		mScenesButton = root.findViewById(R.id.projects_button_scenes);
		mEditPadsButton = (ToggleTextButton)root.findViewById(R.id.projects_button_edit_pads);
		mLoadSoundButton = (ToggleTextButton)root.findViewById(R.id.projects_button_load_sound);
		mLoadProjectButton = (ToggleTextButton)root.findViewById(R.id.projects_button_load_project);
		
		mScenesButtonText = (TextView)root.findViewById(R.id.projects_button_scenes_text);

		mEditPadsButton.setText(this.getResources().getString(R.string.projects_edit_pads));
		mLoadSoundButton.setText(this.getResources().getString(R.string.projects_load_sound));
		mLoadProjectButton.setText(this.getResources().getString(R.string.projects_load_project));
		// The load-project tab starts hidden, though its check listener is still wired below.
		mLoadProjectButton.setVisibility(View.GONE);

		// Tabs cannot be unchecked by clicking them again, so exactly one tab stays selected.
		mEditPadsButton.setUncheckable(false);
		mLoadSoundButton.setUncheckable(false);
		mLoadProjectButton.setUncheckable(false);
		
		if(mIsDoubleScenes) {
			mEditPadsButton.setButtonStyle(1);
			mLoadSoundButton.setButtonStyle(1);
			mLoadProjectButton.setButtonStyle(1);
		}
		
		// Each tab lists the other two as its group, which makes the three mutually exclusive.
		mEditPadsButton.addViewsToGroup(mLoadSoundButton, mLoadProjectButton);
		mLoadSoundButton.addViewsToGroup(mEditPadsButton, mLoadProjectButton);
		mLoadProjectButton.addViewsToGroup(mEditPadsButton, mLoadSoundButton);
		
		// The edit-pads tab is selected without calling listeners, so its check listener, which
		// needs mPadsViewBase, does not run before that view is assigned.
		mEditPadsButton.simulateClick(false);
		
		mColorBlue = (ToggleTextButton)root.findViewById(R.id.projects_button_color_blue);
		mColorPurple = (ToggleTextButton)root.findViewById(R.id.projects_button_color_purple);
		mColorGreen = (ToggleTextButton)root.findViewById(R.id.projects_button_color_green);
		mColorOrange = (ToggleTextButton)root.findViewById(R.id.projects_button_color_orange);
		
		mColorBlue.setButtonStyle(2);
		mColorPurple.setButtonStyle(2);
		mColorGreen.setButtonStyle(2);
		mColorOrange.setButtonStyle(2);
		
		// Each colour button is grouped with the other three, giving single selection among the
		// four.
		mColorBlue.addViewsToGroup(mColorPurple, mColorGreen, mColorOrange);
		mColorPurple.addViewsToGroup(mColorBlue, mColorGreen, mColorOrange);
		mColorGreen.addViewsToGroup(mColorBlue, mColorPurple, mColorOrange);
		mColorOrange.addViewsToGroup(mColorBlue, mColorPurple, mColorGreen);
		
		mColorBlue.setUncheckable(false);
		mColorPurple.setUncheckable(false);
		mColorGreen.setUncheckable(false);
		mColorOrange.setUncheckable(false);
		
		mColorBlue.setColorBackground(getResources().getColor(R.color.ldp_color_blue));
		mColorPurple.setColorBackground(getResources().getColor(R.color.ldp_color_purple));
		mColorGreen.setColorBackground(getResources().getColor(R.color.ldp_color_green));
		mColorOrange.setColorBackground(getResources().getColor(R.color.ldp_color_orange));
		
		mColorBlue.setTag("blue");
		mColorPurple.setTag("purple");
		mColorGreen.setTag("green");
		mColorOrange.setTag("orange");
		
		mColorBlue.setOnCheckClickListener(mOnColorClickListener);
		mColorPurple.setOnCheckClickListener(mOnColorClickListener);
		mColorGreen.setOnCheckClickListener(mOnColorClickListener);
		mColorOrange.setOnCheckClickListener(mOnColorClickListener);
		
		mChoke1 = (ToggleTextButton)root.findViewById(R.id.projects_button_choke_1);
		mChoke2 = (ToggleTextButton)root.findViewById(R.id.projects_button_choke_2);
		mChoke3 = (ToggleTextButton)root.findViewById(R.id.projects_button_choke_3);
		mChoke4 = (ToggleTextButton)root.findViewById(R.id.projects_button_choke_4);
		
		mChoke1.setButtonStyle(2);
		mChoke2.setButtonStyle(2);
		mChoke3.setButtonStyle(2);
		mChoke4.setButtonStyle(2);
		
		// The choke buttons are grouped like the colours, but they can be unchecked, so having no
		// group is possible.
		mChoke1.addViewsToGroup(mChoke2, mChoke3, mChoke4);
		mChoke2.addViewsToGroup(mChoke1, mChoke3, mChoke4);
		mChoke3.addViewsToGroup(mChoke1, mChoke2, mChoke4);
		mChoke4.addViewsToGroup(mChoke1, mChoke2, mChoke3);
		
		mChoke1.setText("1");
		mChoke2.setText("2");
		mChoke3.setText("3");
		mChoke4.setText("4");

		mChoke1.setOnCheckClickListener(mOnGroupClickListener);
		mChoke2.setOnCheckClickListener(mOnGroupClickListener);
		mChoke3.setOnCheckClickListener(mOnGroupClickListener);
		mChoke4.setOnCheckClickListener(mOnGroupClickListener);
		
		// Unchecking also runs the group listener, so the pad returns to group 0.
		mChoke1.setOnUnCheckClickListener(mOnGroupClickListener);
		mChoke2.setOnUnCheckClickListener(mOnGroupClickListener);
		mChoke3.setOnUnCheckClickListener(mOnGroupClickListener);
		mChoke4.setOnUnCheckClickListener(mOnGroupClickListener);
		
		mDragPads = (ToggleTextButton)root.findViewById(R.id.projects_button_mode_drag_pads);
		mDuplicate = (ToggleTextButton)root.findViewById(R.id.projects_button_mode_duplicate);

		mDragPads.setButtonStyle(1);
		mDuplicate.setButtonStyle(1);
		
		mDragPads.addViewsToGroup(mDuplicate);
		mDuplicate.addViewsToGroup(mDragPads);
		
		mDragPads.setText(getResources().getString(R.string.drag_pads));
		mDuplicate.setText(getResources().getString(R.string.duplicate));
		
		mDragPads.setOnCheckClickListener(mOnCheckDragPadsListener);
		mDragPads.setOnUnCheckClickListener(mOnUnCheckDragPadsListener);
		
		mDuplicate.setOnCheckClickListener(mOnCheckDuplicateListener);
		mDuplicate.setOnUnCheckClickListener(mOnUnCheckDuplicateListener);
		
		// Checking drag or duplicate unchecks the other one automatically.
		mDuplicate.setAutoUnCheckOtherButtons(true);
		mDragPads.setAutoUnCheckOtherButtons(true);
		
		mPlayFullyButton = (TextView)root.findViewById(R.id.projects_one_shot_button);
		mLoopButton = (TextView)root.findViewById(R.id.projects_loop_button);
		
		mPlayFullyButton.setOnClickListener(mOnPlayFullyClickListener);
		mLoopButton.setOnClickListener(mOnLoopClickListener);
		
		mPitchAdd = root.findViewById(R.id.projects_pitch_add);
		mPitchSub = root.findViewById(R.id.projects_pitch_sub);
		mPitchValue = (TextView)root.findViewById(R.id.projects_pitch_value);
		
		mPitchAdd.setOnClickListener(mOnPitchAddClick);
		mPitchSub.setOnClickListener(mOnPitchSubClick);

		
		mScrollViewContainer = (ScrollView) root.findViewById(R.id.projects_scroll_view);
		mSoundFileChooserContainer = (LinearLayout) root.findViewById(R.id.projects_file_chooser_container);
		mProjectChooserContainer = (LinearLayout) root.findViewById(R.id.projects_project_chooser_container);
		FileChooserTree soundFileChooserTree = (FileChooserTree)root.findViewById(R.id.projects_file_chooser);
		FileChooserTree projectFileChooserTree = (FileChooserTree)root.findViewById(R.id.projects_project_chooser);
		
		// Shows the sound chooser and loads its first page. The chooser tree also gets the stored
		// PresetsDataSet so it can list preset sounds alongside files.
		mLoadSoundButton.setOnCheckClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSoundFileChooserContainer.setVisibility(View.VISIBLE);
				if(mScrollViewContainer != null)
					mScrollViewContainer.setVisibility(View.GONE);
				mProjectChooserContainer.setVisibility(View.GONE);

				mFileChooserTreeWorker.loadInitialPageFileChooser(false);

				// Assign PresetsDataSet instance
				PresetsDataSet dataSet = PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(getMainActivity());
				mFileChooserTreeWorker.getFileChooserTree().setPresetsDataSet(dataSet);
			}
		});
		
		mEditPadsButton.setOnCheckClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSoundFileChooserContainer.setVisibility(View.GONE);
				if(mScrollViewContainer != null)
					mScrollViewContainer.setVisibility(View.VISIBLE);
				mProjectChooserContainer.setVisibility(View.GONE);
				// Returning to the edit tab reselects the last selected pad, which refreshes the
				// controls and the waveform.
				mPadsViewBase.selectPad(mLastSelectedPad);
			}
		});
		
		mLoadProjectButton.setOnCheckClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSoundFileChooserContainer.setVisibility(View.GONE);
				if(mScrollViewContainer != null)
					mScrollViewContainer.setVisibility(View.GONE);
				mProjectChooserContainer.setVisibility(View.VISIBLE);

				// Shows the project chooser and fills it with the contents of the projects
				// directory.
				mFileChooserTreeWorker.loadDataSetForProjectsDirectory();
			}
		});
		
		mWaitPanel = root.findViewById(R.id.projects_wait_operation_overlay);
		mWaitPanelText = (TextView)root.findViewById(R.id.projects_wait_operation_text);
		
		// Project config init
		final String initialPresetId = InitialPresetDataProvider.getLastOpenedPresetId(getMainActivity());
		// The editor reuses the project already attached to the player, if there is one.
		mCustomPresetConfigInfo = getMainActivity().getSoundPoolPadsPlayer().getCurrentProjectConfig();


		// With no project attached, a new config is created from the last opened preset id and
		// attached to the player. Its directory comes from ProjectsEditorUtils as the current
		// project directory.
		if(mCustomPresetConfigInfo == null) {
			// No project is loaded - create a new one
			mCustomPresetConfigInfo = new CustomPresetConfigInfo(initialPresetId);
			mCurrentProjectPath = ProjectsEditorUtils.getCurrentProjectDirectory(getMainActivity());
			getMainActivity().getSoundPoolPadsPlayer().setProjectConfig(mCustomPresetConfigInfo);
		}
		else {
			// An existing project opens as unchanged, so leaving without edits does not prompt to
			// save. Its directory is the projects dir plus the project name.
			mCustomPresetConfigInfo.setHasChanges(false);
			mCurrentProjectPath = getMainActivity().getProjectsDir() + "/"
								  + mCustomPresetConfigInfo.getProjectName();
		}

		/*
		 *	Sound file chooser tree setup. Should be done when the project config is set.
		 */

		mFileChooserTreeWorker = new FileChooserTreeWorker(this, soundFileChooserTree, projectFileChooserTree,
				mOnLoadFileClickListener,
				mOnAutoSliceTreeViewClickListener,
				mOnProjectSelectedListener, mCurrentProjectPath);

		// The child screen container starts hidden and only becomes visible when a load-sound or
		// auto-slice screen is shown.
		mFragmentsContainer = (LinearLayout)root.findViewById(R.id.projects_fragments_container);
		mFragmentsContainer.setVisibility(View.GONE);
		
		
		mOpenSoundEditorButton = root.findViewById(R.id.projects_sound_editor_open_current_pad_button);
		mOpenSoundEditorButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchToLoadSoundFragment(true);
			}
		});
		
		mCurrentPadFileName = (TextView)root.findViewById(R.id.projects_sound_editor_file_name);
		
		// Pad selection is set up last, after the widgets, the wait panel and the project config,
		// because the pad-selected handler reads all of them.
		mPadsViewBase = (PadsViewBase)root.findViewById(R.id.projects_pads_view_base);
		mPadsViewBase.setOnSwitchSceneListener(mOnSwitchSceneListener);
		mPadsViewBase.setOnPadSelectedListener(mOnPadSelectedListener);
		mPadsViewBase.setOnSwapPadViewsListener(mOnSwapPadViewsListener);

		boolean allowPadViewNonSquareLayout = VersionConfig.BUILD_VERSION == 1;

		mPadsViewBase.initView(getMainActivity(), mIsDoubleScenes, allowPadViewNonSquareLayout);
		mPadsViewBase.setSoundPoolPadsPlayerInstance(getMainActivity().getSoundPoolPadsPlayer());
		// restorePitch runs before the first pad is selected, so the pitch label shows the
		// player's restored value.
		getMainActivity().getSoundPoolPadsPlayer().restorePitch();
		mPadsViewBase.selectPad(0);


		/*
		 *  Idol 3 version
		 */

		if(VersionConfig.BUILD_VERSION == 1) {
			root.findViewById(R.id.pads_editor_group_choke_container).setVisibility(View.GONE);
			mLoadSoundButton.setVisibility(View.GONE);
			mEditPadsButton.setVisibility(View.GONE);
			root.findViewById(R.id.projects_sound_editor_load_sound_to_pad_button).setVisibility(View.VISIBLE);
			root.findViewById(R.id.projects_sound_editor_load_sound_to_pad_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The request code is 3. The picked path returns through the callback
					// registered below with registerCallbackForIdolMusicFilePicker, or through
					// onRestoreInstanceState after a restore.
					Intent intent = new Intent("com.alcatel.music5.MEDIA_PICKER");
					getMainActivity().startActivityForResult(intent, 3);
				}
			});

			/*
			 * Menu title buttons
			 */

			LinearLayout titleMenu = (LinearLayout)root.findViewById(R.id.fragment_pads_editor_menu_title_view);
			ImageView imageViewGoCustomPresets = new ImageView(root.getContext());
			LinearLayout.LayoutParams params_ = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			params_.weight=1;
			imageViewGoCustomPresets.setImageResource(R.drawable.ic_drumpad_add);
			imageViewGoCustomPresets.setBackgroundResource(R.drawable.button_top_menu);
			imageViewGoCustomPresets.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_8dp),getResources().getDimensionPixelSize(R.dimen.padding_8dp),getResources().getDimensionPixelSize(R.dimen.padding_8dp),getResources().getDimensionPixelSize(R.dimen.padding_8dp));
			titleMenu.addView(imageViewGoCustomPresets, params_);

			imageViewGoCustomPresets.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The new-menu fragment is told it was opened from the top menu before the
					// fragment is replaced.
					NewMenuFragment.isOpenedFromTopMenu=true;
					getMainActivity().replaceFragment(1, true);
				}
			});
		}


		/*
		 * Save button
		 */

		LinearLayout titleMenu = (LinearLayout)root.findViewById(R.id.fragment_pads_editor_menu_title_view);
		ImageView imageViewSavePreset = new ImageView(root.getContext());
		LinearLayout.LayoutParams params_ = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		params_.weight=1;
		imageViewSavePreset.setImageResource(R.drawable.ic_drumpad_save);
		imageViewSavePreset.setBackgroundResource(R.drawable.button_top_menu);
		imageViewSavePreset.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_8dp),getResources().getDimensionPixelSize(R.dimen.padding_8dp),getResources().getDimensionPixelSize(R.dimen.padding_8dp),getResources().getDimensionPixelSize(R.dimen.padding_8dp));
		titleMenu.addView(imageViewSavePreset, params_);

		imageViewSavePreset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// Create project dialog
					boolean isNewProject = mCustomPresetConfigInfo.getProjectName()
								.equals("current_project");
					if (isNewProject) {
						getMainActivity().showSaveProjectDialog(
								mOnDialogSaveNoExitClickListener,
								mOnDialogDontRenameClickListener, null);
					} else
						getMainActivity().showSaveProjectDialog(
								mOnDialogRenameClickListener,
								mOnDialogDontRenameClickListener,
								mCustomPresetConfigInfo.getProjectName());
				}
		});


		/*
		 * External file manager callback for Idol 3
		 */

		getMainActivity().registerCallbackForIdolMusicFilePicker(mIdolPickerFileSelectedListener);

		mScenesButton.setOnClickListener(mOnScenesClickListener);

		// Sizing has to wait for the first layout, when measured widths and heights exist.
		root.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
	}

	
	/**
	 * Releases native and background resources in this order: pads view, media player, sample
	 * loader, handler callbacks, chooser trees, then the decoder. mIsDestroying is set so that
	 * callbacks still in flight skip their UI work.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(mPadsViewBase != null)
			mPadsViewBase.recycle();
		if(mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}

		if(mProjectsSampleLoader != null)
			mProjectsSampleLoader.onDestroy();

		if(mHandler != null)
		{
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}

		// Recycle file chooser trees
		if(mFileChooserTreeWorker != null)
			mFileChooserTreeWorker.recycle();

		mIsDestroying = true;

		if(mAudioDecoder != null)
			mAudioDecoder.recycle();
	}

	
	/**
	 * Fixes the pads view to half the height of a full four-row, three-column portrait pad grid.
	 * For example, width 1080, margin 10 and both paddings 20 give a pad size of (1080 - 20 - 20 -
	 * 20) / 3 = 340. The full height is then 340 * 4 + 30 + 40 = 1430, and the result is 715.
	 */
	private void setPadsViewsHeight(boolean isIdol) {

		int screenWidthInPixels = MiscUtils.getScreenWidthInPixels(getMainActivity());

		// Calc pad size in portrait mode
		int marginPix = this.getResources().getDimensionPixelSize(R.dimen.ldp_pad_button_margin_right_bottom);
		int ldpPadsTablePaddingPix = this.getResources().getDimensionPixelSize(R.dimen.ldp_pads_table_padding_top_left);
		int ldpPadsTablePaddingRightPix = this.getResources().getDimensionPixelSize(R.dimen.ldp_pads_table_padding_right_bottom);

		// Pad button size;
		int padButtonSize =
				(int)((screenWidthInPixels - marginPix * 2 - ldpPadsTablePaddingPix -
						ldpPadsTablePaddingRightPix) / 3f);

		int fullHeightWithPadding =
				padButtonSize * 4 + marginPix * 3 + ldpPadsTablePaddingPix + ldpPadsTablePaddingRightPix;

		fullHeightWithPadding /= 2;


		// Not Idol - always set height
		if(!isIdol) {
				((PadsViewBase) mPadsViewBase).getLayoutParams().height
						= fullHeightWithPadding;
		}
		// for Idol - set only when view height is bigger
		else {
			// On BUILD_VERSION 1 the view is only ever shrunk. Its layout weight is set to 0 so
			// the fixed height is not stretched back out by the LinearLayout.
			if (mPadsViewBase.getHeight() > fullHeightWithPadding) {
				((PadsViewBase) mPadsViewBase).getLayoutParams().height
						= fullHeightWithPadding;

				// Reset weight

				((LinearLayout.LayoutParams) mPadsViewBase.getLayoutParams()).weight = 0;
			}
		}

		mPadsViewBase.requestLayout();
		mPadsViewBase.invalidate();
	}

	
	/**
	 * Recreates the preview player for filePath and returns a bundle with the duration and a
	 * success flag. It also stores the path as mLastMediaPlayerPath, so later previews and crops
	 * use it.
	 */
	Bundle reloadMediaPlayer(String filePath, boolean setupFromStart) {

		mLastMediaPlayerPath = filePath;

		Bundle resultBundle = new Bundle();
		resultBundle.putInt(BUNDLE_PARAM_DURATION_MS, 0);

		// Protected wav files are temporarily fixed so MediaPlayer can read them. The finally
		// block protects them again whether or not the load succeeds.
		boolean hasProtection = filePath.endsWith(".wav") &&
				WavFileUtils.hasWavFileProtection(filePath, FileSystemHelper.getExternalFilesDir());
		
		if(hasProtection)
		{
			WavFileUtils wavUtils = new WavFileUtils();
			wavUtils.fixWavFile(filePath);
		}

		boolean success = true;
		if(mMediaPlayer != null)
		{
			try {
				// stop can throw IllegalStateException when the player was never prepared; the
				// player is still released and replaced.
				mMediaPlayer.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		
		mMediaPlayer = new MediaPlayer();
		
		try {
			mMediaPlayer.setDataSource(filePath);
			mMediaPlayer.prepare();

			// The duration is only written after prepare succeeds, so on failure the bundle keeps
			// 0 and the success flag is false.
			resultBundle.putInt(BUNDLE_PARAM_DURATION_MS, mMediaPlayer.getDuration());

			// With setupFromStart false, the caller handles seeking and starting, as
			// onPlayClickHandler does.
			if(setupFromStart) {
				mMediaPlayer.start();
			}
		} catch (IOException e) {
			e.printStackTrace();

			MiscUtils.log("Error loading audio into MediaPlayer! Path: " + filePath + ", message: "
					+ e.getMessage(), true);

			// Failures are logged and shown to the user as a long toast naming the path and the
			// exception message.
			ToastFactory.makeText(getContext(), getResources()
					.getString(R.string.media_player_load_error, filePath, e.getMessage()), Toast.LENGTH_LONG).show();;
			success = false;
		}
		finally {

			// Protect the file again
			if(hasProtection)
			{
				WavFileUtils wavUtils = new WavFileUtils();
				wavUtils.protectWavFile(filePath);
			}
		}

		resultBundle.putBoolean(BUNDLE_PARAM_BOOLEAN, success);


		return resultBundle;
	}


	@Override
	public void onPause() {
		super.onPause();
		if(mMediaPlayer != null) {
			if(mMediaPlayer.isPlaying()) {
				// Pausing the activity pauses the preview, and the play label is reset so the
				// child screen no longer shows stop.
				mMediaPlayer.pause();
			}
			// The loop, auto-pause and time-line runnables stop with the sound
			mHandler.removeCallbacksAndMessages(null);
			// Reset text to play label
			if(mOnWavefromTextChangeListener != null)
				mOnWavefromTextChangeListener.onPlayButtonTextChanged(getResources().getString(R.string.button_play));
		}
		// Blocks child screens from opening until onResume clears it.
		mIsOnPause = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		mIsOnPause = false;
	}


	private void configureViewsAfterSwitchScenes()
	{
		// The label reflects mIsSceneA, so callers update the flag first.
		if(mIsSceneA)
		{
			mScenesButtonText.setText(R.string.projects_scene_a);
		}
		else
		{
			mScenesButtonText.setText(R.string.projects_scene_b);
		}
	}

	/**
	 * Copies the pad at indexTo over the pad at indexFrom
	 * @return Pad info of duplicated pad
	 */
	private PadInfo duplicatePad(MainActivity mainActivity,
			 int indexFrom, PadInfo from, int indexTo, PadInfo to) {

		// Clones the pad at indexTo and stores the clone at indexFrom in the player's preset
		// config, so later edits to one pad do not change the other. Pitch is copied the same way.
		PadInfo copy = mainActivity.getSoundPoolPadsPlayer()
				.getPresetConfig().getPadsInfoArray()[indexTo].clone();
		mainActivity.getSoundPoolPadsPlayer().getPresetConfig().getPadsInfoArray()[indexFrom] = copy;

		int pitch = mainActivity.getSoundPoolPadsPlayer().getPitch(indexTo);

		// Set up pitch
		mainActivity.getSoundPoolPadsPlayer().setPitch(indexFrom, pitch);

		// Set up color
		mPadsViewBase.setPadButtonsColors();

		updatePitchValue(indexFrom);

		// Process sample
		mWaitPanel.setVisibility(View.VISIBLE);
		mWaitPanelText.setText(getResources().getString(R.string.duplicating_pad_wait));

		final Runnable onLoadCompleteRunnable = new Runnable() {

			@Override
			public void run() {
				if(!mIsDestroying)
					AnimationHelper.fadeOutView(mWaitPanel, mFadeOutWaitPanelListener, false);
			}
		};


		// Element 0 is the sample path handed to replaceSound. Element 1 is the link stored in the
		// project config for the duplicated pad.
		String[] copiedSample = mainActivity.getSoundPoolPadsPlayer().getSamplePathAndLink(
				getMainActivity().getProjectsDir(), copy,
				indexTo, mCustomPresetConfigInfo);

		mCustomPresetConfigInfo.duplicatePad(indexTo, indexFrom, copiedSample[1], to);


		mainActivity.getSoundPoolPadsPlayer().replaceSound(indexFrom, copiedSample[0], onLoadCompleteRunnable);

		// Duplicating always marks the project changed, so leaving the editor asks to save or
		// autosaves.
		mCustomPresetConfigInfo.setHasChanges(true);

		return copy;
	}

	
	/**
	 * Only changes the button label; callers update PadInfo and the config themselves.
	 */
	private void setOneShotMode(boolean oneShot)
	{
		if(oneShot)
			mPlayFullyButton.setText(getResources().getString(R.string.one_shot));
		else
			mPlayFullyButton.setText(getResources().getString(R.string.touch));
	}
	
	private void setLoopMode(boolean loop)
	{
		if(loop)
			mLoopButton.setText(getResources().getString(R.string.loop_on));
		else
			mLoopButton.setText(getResources().getString(R.string.loop_off));
	}
	
	/**
	 * Shows the player's current pitch for the given pad, which may be a value wrapped by the
	 * pitch buttons.
	 */
	private void updatePitchValue(int index) {
		int pitch = getMainActivity().getSoundPoolPadsPlayer().getPitch(index);
		mPitchValue.setText("" + pitch);
	}
	
	/**
	 * Package-level accessors through which the sample loader stores decoded waveform data for
	 * child screens to read.
	 */
	void setNumFrames(long numFrames) {
		mNumFrames = numFrames;
	}
	
	void setAudioValues(int[] audioValues) {
		mAudioValues = audioValues;
	}

	/**
	 * The maximum is kept as a float, so scaling waveform values avoids integer division.
	 */
	void setMaxAudioValue(int maxValue) {
		mMaxAudioValue = maxValue;
	}

	long getNumFrames() {
		return mNumFrames;
	}

	int[] getAudioValues() {
		return mAudioValues;
	}

	float getMaxAudioValue() {
		return mMaxAudioValue;
	}


	/**
	 * The dismiss choice of the save dialogs; returning true just closes the dialog.
	 */
	private OnBooleanClickListener mOnDialogDontRenameClickListener = new OnBooleanClickListener() {

		@Override
		public boolean onClick(Object... params) {
			return true;
		}
	};

	/**
	 * Discards the changes: the last opened preset and project config are reloaded into the
	 * player, and the editor returns to the previous fragment popped from the stack.
	 */
	private OnBooleanClickListener mOnDialogDontSaveClickListener = new OnBooleanClickListener() {

		@Override
		public boolean onClick(Object... params) {
			// Reload last opened preset and project without saving
			PresetsDataSet dataSet = PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(getMainActivity());
			String presetId = InitialPresetDataProvider.getLastOpenedPresetId(getMainActivity());
			CustomPresetConfigInfo lastProjectConfig = InitialPresetDataProvider.getLastOpenedProjectConfig(getMainActivity());

			getMainActivity().loadSoundPoolPlayerPresetAsync(dataSet.getPresetConfigInfoById(presetId),
					null, lastProjectConfig, false, false);

			getMainActivity().replaceFragment(getMainActivity().popPreviousFragmentType(), true);
			return true;
		}
	};

	/**
	 * Save-and-leave for a new project. The first dialog parameter is the chosen name, and
	 * saveProject quits to the previous fragment when it succeeds.
	 */
	private OnBooleanClickListener mOnDialogSaveClickListener
			 = new OnBooleanClickListener() {
		
		@Override
		public boolean onClick(Object... params) {
			// Params = 1 - project name

			String projectName = (String)params[0];
			return saveProject(false, projectName, true);
		}
	};
	
	/**
	 * Save-and-stay for a new project. The project is marked changed before saving, and only a
	 * successful save renames it and points mCurrentProjectPath at the new directory.
	 */
	private OnBooleanClickListener mOnDialogSaveNoExitClickListener = new OnBooleanClickListener() {
		
		@Override
		public boolean onClick(Object... params) {
			
			
			// Params = 1 - project name
			mCustomPresetConfigInfo.setHasChanges(true);
			String projectName = (String)params[0];
			boolean result = saveProject(false, projectName, false);

            if(result) {
                mCustomPresetConfigInfo.setProjectName(projectName);
                mCurrentProjectPath = getMainActivity().getProjectsDir() + "/"
                        + mCustomPresetConfigInfo.getProjectName();
            }

			return result;

		}
	};
	
	/**
	 * Renames the project directory to the typed name and then autosaves without leaving. It
	 * returns false with a toast if another project already has that name or the rename fails.
	 */
	private OnBooleanClickListener mOnDialogRenameClickListener = new OnBooleanClickListener() {
		
		@Override
		public boolean onClick(Object... params) {
			mCustomPresetConfigInfo.setHasChanges(true);
			String oldPath = mCurrentProjectPath;
			String newProjectName = (String)params[0];
			File oldFile = new File(oldPath);
			File newFile = new File(getMainActivity().getProjectsDir()
					+ "/" + newProjectName);
			MiscUtils.log("Renaming project. oldPath: " + oldPath +
					", newProjectName: " + newProjectName + ", path: " + newFile.getAbsolutePath() +
					", oldName: " + oldFile.getName(), false);
			
			// An existing target counts as a conflict only when its name differs from the current
			// directory's name.
			if (newFile.exists() && !newFile.getName().equals(oldFile.getName())) {
				ToastFactory.makeText(getContext(), getResources()
						.getString(R.string.save_project_already_exists),
						Toast.LENGTH_LONG)
						.show();;
				return false;
			} else if (!oldFile.renameTo(newFile)) {
				ToastFactory.makeText(getContext(), getResources()
						.getString(R.string.save_project_io_error),
						Toast.LENGTH_LONG)
						.show();;
				return false;
			}
			else {
				// The name and path are updated only after renameTo succeeds, so a failed rename
				// leaves the old project path in place.
				mCustomPresetConfigInfo.setProjectName(newProjectName);
				mCurrentProjectPath = getMainActivity().getProjectsDir() + "/"
						+ mCustomPresetConfigInfo.getProjectName();
				return saveProject(true, null, false);
			}
		}
	};
	

	/**
	 * Writes the project through ProjectsEditorUtils.saveProjectAndCleanUp, using the new name
	 * when one is given and otherwise the current name. It returns false if that save fails. When
	 * isQuitEnabled is true, it also reloads the player and leaves the editor.
	 */
	private boolean saveProject(boolean autoSave, String projectName,
			boolean isQuitEnabled) {

		String newProjectName = projectName == null ?
				mCustomPresetConfigInfo.getProjectName() : projectName;
		
		PresetsDataSet dataSet = PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(getMainActivity());
		final String initialPresetId = InitialPresetDataProvider.getLastOpenedPresetId(getMainActivity());

		// A project is treated as new as long as its name is still "current_project".
		boolean isProjectNew = mCustomPresetConfigInfo.getProjectName()
								.equals("current_project");

		if(!ProjectsEditorUtils.saveProjectAndCleanUp(getMainActivity(), getMainActivity().getProjectsDir(), isProjectNew,
				newProjectName, mCustomPresetConfigInfo,
				dataSet.getPresetConfigInfoById(initialPresetId)))
			return false;
		
		// Leave the editor only if requested
		if(!mIsDestroying && isQuitEnabled) {
			getMainActivity().getPreferences(Context.MODE_PRIVATE);
			
			// Next, we want to set last opened preset and mark it open
			getMainActivity().loadSoundPoolPlayerPresetAsync(dataSet.getPresetConfigInfoById(initialPresetId),
					null, mCustomPresetConfigInfo, false, false);
			
			int prevFragment = mPreviousFragment;
			
			// Don't pop fragment if autosaved

			if(!autoSave)
				prevFragment = getMainActivity().popPreviousFragmentType();

			getMainActivity().replaceFragment(prevFragment, true);
		}

		return true;
	}

	
	public String getOriginalConvertedFileName()
	{
		// Takes the cached original link and swaps its extension for .wav, giving the name the
		// converted file should be shown as.
		return MiscUtils.getFileNameWithoutExtension(
				mConvertedFilesCache.getOriginalLink()) + ".wav";
	}

	/*
	 * Setters & getters
	 */
	public void setLastLoadFilePath(String path) {
		mLastLoadFilePath = path;
	}


	/**
	 * Loads a sound for the waveform editor. Wav files, tempMp3.conv and pad samples from memory
	 * go straight to ProjectsSampleLoader. Any other file is first decoded by AudioDecoder into
	 * tempMp3.conv in the project directory, and then this method calls itself with that output,
	 * which takes the direct branch.
	 */
	private void loadNewSampleForWaveform(final boolean fromMemory, final int padIndex, 
			final boolean autoSlice, final boolean replacePadSample) {

		if(mMediaPlayer != null && mMediaPlayer.isPlaying())
		{
			mMediaPlayer.stop();
		}

		// Preview timers are cancelled and the play label is reset before a new sound is loaded.
		mHandler.removeCallbacksAndMessages(null);
		if(mOnWavefromTextChangeListener != null)
			mOnWavefromTextChangeListener.onPlayButtonTextChanged(getResources().getString(R.string.button_play));

		// Check if loaded file is sound file, if no - convert it to .wav
		// Only if sample is not from memory
		if(fromMemory || mLastMediaPlayerPath.endsWith(".wav")
				|| mLastMediaPlayerPath.endsWith("tempMp3.conv")) {

			// Remembers the path this load started from, so an error can restore it if the current
			// path has changed since.
			final String lastMediaPlayerPathBackup = mLastMediaPlayerPath;

		final Runnable onCompleteRunnable = new Runnable() {

			@Override
			public void run() {
				// Runs when the loader finishes. On success the loaded file becomes the crop
				// source and gets a suggested output name. On error the previous path and pad
				// selection are restored.
				if(!mIsDestroying) {

					if(mProjectsSampleLoader != null && mProjectsSampleLoader.isDoneWithoutErrors()) {
						mSoundEditorWavPath = mLastMediaPlayerPath;
						mWaveFromFileName = getSuggestedWavFileName(false);
					}

					// Hide wait panel only if there's an error
					if (mProjectsSampleLoader != null
							&& !mProjectsSampleLoader.isDoneWithoutErrors()) {
						// Restoring applies only to file loads; memory loads never change
						// mLastMediaPlayerPath.
						if(!mLastMediaPlayerPath.equals(lastMediaPlayerPathBackup) && !fromMemory) {
							mLastMediaPlayerPath = lastMediaPlayerPathBackup;

							mPadsViewBase.selectPad(mLastSelectedPad);
						}
						AnimationHelper.fadeOutView(mWaitPanel, mFadeOutWaitPanelListener, false);
					} else {

						float startCropMs = 0;
						// Converts the frame count to milliseconds assuming 44.1 frames per
						// millisecond, so the whole sound is the crop range. For example, 88200
						// frames give 2000 ms.
						float endCropMs = mNumFrames / 44.1f;

						// Process slice opportunity only if loaded to Pad
						boolean replaceInPad = replacePadSample;
						// A pad is replaced directly only when a pad replacement was requested and
						// WavFileCropper.checkFragmentLength accepts the full length in seconds.
						// Otherwise the user is sent to the load-sound screen to trim the sound.
						if(replacePadSample &&
								WavFileCropper.checkFragmentLength(startCropMs / 1000f, endCropMs / 1000f))
							replaceInPad = replacePadSample;
						else
							replaceInPad = false;

						// File loads, and memory loads that left the panel visible, fade the panel
						// here. When the pad will be replaced directly it stays up, because the
						// crop that follows fades it when it is done.
						if(!fromMemory || mWaitPanel.getVisibility() == View.VISIBLE) {

							if(!replaceInPad)
								AnimationHelper.fadeOutView(mWaitPanel, mFadeOutWaitPanelListener, false);
						}

						if(autoSlice)
						{
							switchToAutoSliceFragment(false);
						}
		
						// If can be replaced in pad - replace in pad
						if(replaceInPad) {
							// Crops the full range into the project directory and applies it to
							// the current pad through cropAndApplySoundPart.
							onApplyHandler(startCropMs, endCropMs);

						} else {
							if(replacePadSample)
								switchToLoadSoundFragment(false);
						}
					}
				}
			}
		};

		// Memory loads, which happen on pad selection, do not show the wait panel.
		if(!fromMemory)
			mWaitPanel.setVisibility(View.VISIBLE);


		File soundsDir = FileSystemHelper.getSpecialDirectory("/projects/");
		if(soundsDir != null) {
			// A low-space warning appears before the load but does not stop it.
			if (soundsDir.getUsableSpace() < SPACE_TOO_LOW_LIMIT)
				ToastFactory.makeText(getContext(), getResources().getString(R.string.free_space_low_message_projects),
						Toast.LENGTH_LONG).show();
		}

			// Load wav to memory
			if(mProjectsSampleLoader != null)
				mProjectsSampleLoader.onDestroy();
			mProjectsSampleLoader = new ProjectsSampleLoader();

			if(fromMemory) {
				RawSampleDataNative sampleData
						= getMainActivity().getSoundPoolPadsPlayer().getRecorderSampleData(padIndex);

				// Memory loads are given the pad's sample path in the project as their output
				// path.
				String outPath
					= getMainActivity().getSoundPoolPadsPlayer()
						.getPathForSample(getMainActivity().getProjectsDir(),
						padIndex, mCustomPresetConfigInfo);

				mProjectsSampleLoader.loadSoundSampleFromMemory(sampleData, this, outPath, onCompleteRunnable);
			}
			else
				mProjectsSampleLoader.loadSoundSample(this, mLastMediaPlayerPath, onCompleteRunnable);


			// Update UI
			String fileName = mLastMediaPlayerPath;
			// For converted files the name shown to the user is the original file's name, not
			// tempMp3.conv.
			if(mLastMediaPlayerPath.endsWith("tempMp3.conv"))
				fileName = mConvertedFilesCache.getOriginalLink();
			
			mWaitPanelText.setText(getResources().getString(R.string.importing_file,
					new File(fileName).getName()));

			mCurrentPadFileName.setText(new File(fileName).getName());
		}
		else // if creating conv file needed
		{
			// Every conversion writes to the same tempMp3.conv, so the cache link is cleared
			// first. A failed conversion then cannot leave a stale original-to-converted pair.
			String outPath = mCurrentProjectPath + "/tempMp3.conv";
			
			// First - reset .wav link
			mConvertedFilesCache.setConvertedLink(null, null);
		
			// Launch conversion thread
			
			final Runnable onCompleteRunnable = new Runnable() {
				
				@Override
				public void run() {
					// Conversion succeeded: the pair is cached and the load is retried with the
					// output path. That path ends with tempMp3.conv, so the retry takes the direct
					// loading branch.
					mConvertedFilesCache.setConvertedLink(mLastLoadFilePath, outPath);
					mLastMediaPlayerPath = outPath;

					loadNewSampleForWaveform(false, padIndex, autoSlice, replacePadSample);
				}
			};
			
			final Runnable onUpdateRunnable = new Runnable() {
				
				@Override
				public void run() {
					// Progress updates show the source name with the decoder's percentage.
					mWaitPanelText.setText(getResources().
							getString(R.string.import_audio_file_progress,
									MiscUtils.getFileNameWithoutExtension(mLastLoadFilePath),
									"" + mAudioDecoder.getPercentCompleted())
							);
				}
			};
			
			final Runnable onErrorRunnable = new Runnable() {
				
				@Override
				public void run() {
					ToastFactory.makeText(getContext(), mAudioDecoder.getLastErrorString(),
							Toast.LENGTH_LONG).show();
					hideWaitPanel();
				}
			};

			// Release previous decoder
			if(mAudioDecoder != null)
				mAudioDecoder.recycle();
			mAudioDecoder = new AudioDecoder();
			mAudioDecoder.decodeToFileAsync(getMainActivity(), mLastMediaPlayerPath, outPath,
					onCompleteRunnable, onUpdateRunnable, onErrorRunnable);


			mWaitPanel.setVisibility(View.VISIBLE);
			mWaitPanelText.setText(getResources().getString(R.string.import_audio_file_progress,
					MiscUtils.getFileNameWithoutExtension(mLastMediaPlayerPath),
					"0"));
		}
	}
	

	/**
	 * Reposts the time-line update every 100 ms on mHandler, so it stops whenever the handler's
	 * callbacks are removed.
	 */
	private void postUpdateTimeRunnable(Runnable r)
	{
		mHandler.postDelayed(r, 100);
	}
	
	/**
	 * Expects mMediaPlayer to exist. It pauses instead of stopping so the player stays prepared,
	 * and it cancels every playback timer.
	 */
	public void stopMediaPlayer() {
		mHandler.removeCallbacksAndMessages(null);
		if(mMediaPlayer.isPlaying())
			mMediaPlayer.pause();
	}

	/*
	 * LOAD new sound fragment
	 */
	private void switchToLoadSoundFragment(final boolean fromPadEditor) {
		// Fades in the child container and shows a new load-sound screen for the current player
		// file, replacing any screen already there. It does nothing while the editor is paused.
		if(!mIsOnPause) {
			mFragmentsContainer.setVisibility(View.VISIBLE);
			mFragmentsContainer.setAlpha(0);
			AnimationHelper.fadeInView(mFragmentsContainer, AnimationHelper.getEmptyAnimationListener(), true);

			stopMediaPlayer();

			ProjectLoadSoundFragment loadNewSampleFragment = new ProjectLoadSoundFragment(getContext());
			loadNewSampleFragment.setupViews(this,
					new File(mLastMediaPlayerPath).getName(), fromPadEditor);

			LinearLayout fragmentContainer = (LinearLayout) findViewById(R.id.projects_fragments_container);
			fragmentContainer.removeAllViews();
			fragmentContainer.addView(loadNewSampleFragment, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

			// Kept so that onBackPressed can offer the back press to this screen first.
			mProjectLoadSoundFragment = loadNewSampleFragment;
		}
	}
	
	/*
	 * AUTOSLICE new sound fragment
	 */
	
	public void switchToAutoSliceFragment(boolean noAnimation) {
		// noAnimation true skips the fade-in and leaves the container's visibility and alpha as
		// they are. The auto-slice screen gets the current mMediaPlayer, which later previews
		// replace through reloadMediaPlayer.
		if(!mIsOnPause) {
			stopMediaPlayer();

			if(!noAnimation) {
				mFragmentsContainer.setVisibility(View.VISIBLE);
				mFragmentsContainer.setAlpha(0);
				AnimationHelper.fadeInView(mFragmentsContainer, AnimationHelper.getEmptyAnimationListener(), true);
			}

			AutoSliceFragment autoSliceNewSampleFragment = new AutoSliceFragment(getContext());
			autoSliceNewSampleFragment.setupViews(this);

			LinearLayout fragmentContainer = (LinearLayout) findViewById(R.id.projects_fragments_container);
			fragmentContainer.removeAllViews();
			fragmentContainer.addView(autoSliceNewSampleFragment);

			autoSliceNewSampleFragment.setMediaPlayer(mMediaPlayer);

			mAutoSliceFragment = autoSliceNewSampleFragment;
		}


	}
	
	/**
	 * When the current pad already uses a custom sample and the crop is replacing it, the sample's
	 * own name is reused with a .wav extension. Otherwise ProjectsEditorUtils picks an available
	 * wav name in the project directory based on the loaded file's name.
	 */
	public String getSuggestedWavFileName(boolean wasReplaceMode) {

		String filePath;
		
		if(mCustomPresetConfigInfo.getAreSamplesCustom()[mPadIndex]
				&& wasReplaceMode) {
			String fileName = mCustomPresetConfigInfo.getSamplePaths()[mPadIndex];
			// Replace extension with .wav
			filePath = MiscUtils.getFileNameWithoutExtension(fileName) + ".wav";
		}
		else
		{
			String mainFileName = MiscUtils.getFileNameWithoutExtension(mSoundEditorWavPath);
			filePath = ProjectsEditorUtils.getAvailableWavFileName(mCurrentProjectPath, mainFileName);
		}
		
		return filePath;
	}

	/**
	 * Picks an available wav name in the project directory from an arbitrary source path, for
	 * callers that are not working on the loaded sound.
	 */
	public String getSuggestedWavFileName(String originalPath)
	{
		String mainFileName = MiscUtils.getFileNameWithoutExtension(originalPath);
		String filePath = ProjectsEditorUtils.getAvailableWavFileName(mCurrentProjectPath, mainFileName);
				
		return filePath;
	}
	
	/*
	 * Navigation
	 */

	@Override
	public boolean onBackPressed(int previousFragment) {

		// Back presses are handled in priority order. A visible child screen goes first, then a
		// running auto-slice is cancelled, then a running conversion is abandoned. Only after that
		// is leaving the editor handled. Every path that stays in the editor puts this fragment
		// back on the activity's back-stack.
		boolean result = true;

		// Let a shown child fragment handle back first
		if(mFragmentsContainer.getVisibility() == View.VISIBLE) {

			if(mProjectLoadSoundFragment != null && mProjectLoadSoundFragment.onBackPressed()) {
				getMainActivity().returnFragmentToBackStack(previousFragment);
				return result;
			}
			if(mAutoSliceFragment != null && mAutoSliceFragment.onBackPressed()) {
				getMainActivity().returnFragmentToBackStack(previousFragment);
				return result;
			}
		}

		// Otherwise - just close auto-slice
		if(mAutoSliceFragment != null && mAutoSliceFragment.isAutoSliceInProgress()) {
			mAutoSliceFragment.cancelAutoSlice();
			getMainActivity().returnFragmentToBackStack(previousFragment);
		}
		else {

			// Cancelling a running conversion recycles the decoder and hides the wait panel, and
			// the editor stays open.
			if (mAudioDecoder != null && mAudioDecoder.isWorking()) {

				mAudioDecoder.recycle();
				mAudioDecoder = null;
				hideWaitPanel();
				getMainActivity().returnFragmentToBackStack(previousFragment);
			} else {

				// Remembered so that an autosave in saveProject can return to this fragment.
				mPreviousFragment = previousFragment;

				// Unchanged projects leave straight away. A new project with changes gets the save
				// dialog and stays on the stack until the user chooses. A named project with
				// changes is autosaved, and then the editor quits.
				if (!mCustomPresetConfigInfo.hasChanges()) {
					result = super.onBackPressed(previousFragment);
				} else {
					// Create project dialog
					boolean isNewProject = mCustomPresetConfigInfo.getProjectName()
							.equals("current_project");
					if (isNewProject) {
						getMainActivity().showSaveProjectDialog(
								mOnDialogSaveClickListener, mOnDialogDontSaveClickListener, null);
						getMainActivity().returnFragmentToBackStack(previousFragment);
					} else {
						saveProject(true, null, true);
					}
				}
			}
		}

		return result;
	}
	
	public MediaPlayer getMediaPlayer( ) {
		return mMediaPlayer;
	}

	/**
	 * Pauses the preview and cancels every playback timer. The label is reset before pausing, and
	 * the timers are cancelled even when there is no player.
	 */
	public void onMediaPlayerPauseHandler() {
		if(mMediaPlayer != null) {
			if(mOnWavefromTextChangeListener != null)
				mOnWavefromTextChangeListener.onPlayButtonTextChanged(getResources().getString(R.string.button_play));
			mMediaPlayer.pause();
		}

		mHandler.removeCallbacksAndMessages(null);
	}



	/*
	 * Called when crop / trim
	 */
	public void setNextLoopStartAndEnd(float startMs, float endMs) {
		// Changes the range used on the next loop restart without restarting the current pass.
		mMediaPlayerNextLoopStartMs = startMs;
		mMediaPlayerNextLoopEndStartMs = endMs;
	}
	
	/**
	 * Toggles the preview. If it is playing, it pauses and clears the time display. Otherwise it
	 * reloads the player, plays from startMs and schedules an auto-pause after endMs - startMs
	 * milliseconds; for example, 500 to 1500 pauses after 1000 ms. While the preview plays, the
	 * time line is updated every 100 ms.
	 */
	public void onPlayClickHandler(float startMs, float endMs, final boolean loop,
								   final TextView currentTime, final WaveformView waveformView) {
		if(mMediaPlayer.isPlaying())
		{
			mMediaPlayer.pause();

			// Reset text to play label
			if(mOnWavefromTextChangeListener != null)
				mOnWavefromTextChangeListener.onPlayButtonTextChanged(getResources().getString(R.string.button_play));
			
			mHandler.removeCallbacksAndMessages(null);
			currentTime.setText("00:00.00");
			waveformView.getTimeLine().setVisibility(View.INVISIBLE);
		}
		else
		{

			mHandler.removeCallbacksAndMessages(null);
			// A fresh player is created for every play, so seekTo works on a newly prepared
			// instance.
			reloadMediaPlayer(mLastMediaPlayerPath, false);
			mMediaPlayer.seekTo((int)startMs);
			mMediaPlayer.start();

			if(mOnWavefromTextChangeListener != null)
				mOnWavefromTextChangeListener.onPlayButtonTextChanged(getResources().getString(R.string.button_stop));

			mMediaPlayerNextLoopStartMs = startMs;
			mMediaPlayerNextLoopEndStartMs = endMs;

			final Runnable mediaPlayerAutoPauseRunnable = new Runnable() {
				
				@Override
				public void run() {
					// Paused automatically or by user
					if(mMediaPlayer != null) {

						// For loops the label stays on stop, because playback restarts right away.
						if(mOnWavefromTextChangeListener != null && !loop)
							mOnWavefromTextChangeListener.onPlayButtonTextChanged(getResources().getString(R.string.button_play));

						mMediaPlayer.pause();

						// Each loop pass reads the latest bounds from the fields and reposts
						// itself for their length. For example, bounds moved to 200 and 700 give
						// the next pass 500 ms.
						if(loop) {
							float newLoopStart = mMediaPlayerNextLoopStartMs;
							float newLoopEnd = mMediaPlayerNextLoopEndStartMs;
							mMediaPlayer.seekTo((int)newLoopStart);
							mMediaPlayer.start();
							
							mHandler.postDelayed(this, (long) (newLoopEnd - newLoopStart));
						}
						else {
							mHandler.removeCallbacksAndMessages(null);
							currentTime.setText("00:00.00");
							waveformView.getTimeLine().setVisibility(View.INVISIBLE);
						}
					}
				}
			};
			
			// Updates the time label and time line periodically
			final Runnable mediaPlayerUpdateTimeRunnable = new Runnable() {
				
				@Override
				public void run() {
					if(mMediaPlayer != null)
					{
						currentTime.setText(MiscUtils.msToMinSecMillisTime(mMediaPlayer.
								getCurrentPosition()));
						waveformView.setTimeLinePositionMs(mMediaPlayer.getCurrentPosition());
						waveformView.getTimeLine().setVisibility(View.VISIBLE);
						postUpdateTimeRunnable(this);
					}
				}
			};

			postUpdateTimeRunnable(mediaPlayerUpdateTimeRunnable);
			mHandler.postDelayed(mediaPlayerAutoPauseRunnable, (long)(endMs - startMs));
		}
	}


	/**
	 * Crops startTimeMs..endTimeMs of mSoundEditorWavPath into the project directory. A single-pad
	 * crop goes into mWaveFromFileName and replaces that pad's sound. An auto-slice crop is named
	 * after the source with _ and padIndex + 1, such as _3 for pad index 2. It is handed back
	 * through onCompleteListener with 0 on success and 1 on failure.
	 */
	public void cropAndApplySoundPart(final float startTimeMs, final float endTimeMs,
									  final boolean proceedWithNext,
									  final int padIndex, final OnAnyEventListener onCompleteListener) {

		if(mSoundEditorWavPath != null)
		{
			mWaitPanel.setVisibility(View.VISIBLE);

			String fileNameWithoutExtension = mLastMediaPlayerPath;
			// For converted sources the wait text and slice names use the original file, not
			// tempMp3.conv.
			if(mLastMediaPlayerPath.endsWith("tempMp3.conv"))
				fileNameWithoutExtension = mConvertedFilesCache.getOriginalLink();

			String waitText = getResources().getString(R.string.cropping_file,
					new File(fileNameWithoutExtension).getName());

			if(proceedWithNext)
				waitText = getResources().getString(R.string.cropping_file_for_pad,
				new File(fileNameWithoutExtension).getName(), "" +(padIndex + 1));

			mWaitPanelText.setText(waitText);

			final WavFileCropper wavFileCropper
					= new WavFileCropper(mSoundEditorWavPath, getMainActivity());

			String prefix = mCurrentProjectPath + "/";
			if(proceedWithNext)
			{
				prefix +=  MiscUtils.getFileNameWithoutExtension(fileNameWithoutExtension) + "_" +
						(padIndex + 1) + ".wav";
			}
			else
				prefix += mWaveFromFileName;


			final String croppedFilePath = prefix;


			final Runnable onLoadingDoneRunnable = new Runnable() {

				@Override
				public void run() {

					if(!mIsDestroying) {
						// After the sound is replaced the config records the new path, and the pad
						// is reloaded from memory so the waveform shows the cropped result.
						mCustomPresetConfigInfo.setSamplePath(padIndex, croppedFilePath);
						AnimationHelper.fadeOutView(mWaitPanel, mFadeOutWaitPanelListener, false);
						loadNewSampleForWaveform(true, padIndex, false, false);
					}
				}
			};


			final Runnable onCompleteRunnable = new Runnable() {

				@Override
				public void run() {

					// The cropper's completion may run off the main thread, so all view and config
					// work is moved onto the UI thread.
					getMainActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if(!mIsDestroying) {
								if (!wavFileCropper.getResultState()) {
									ToastFactory.makeText(getContext(),
											wavFileCropper.getErrorMessage(),
											Toast.LENGTH_LONG).show();
									MiscUtils.log(wavFileCropper.getErrorMessage(), true);

									AnimationHelper.fadeOutView(mWaitPanel, mFadeOutWaitPanelListener, false);

									if(onCompleteListener != null) {
										// A failed crop reports 1 to the listener so auto-slice
										// can stop.
										onCompleteListener.onEvent(1);
									}
								} else {
									MiscUtils.log("Cropped file: " + croppedFilePath, false);

									if (!proceedWithNext)
										getMainActivity().getSoundPoolPadsPlayer().replaceSound(
												padIndex, croppedFilePath, onLoadingDoneRunnable);
									else {
										// Proceed with auto-slice
										if (onCompleteListener != null) {
											// Requires prepareForAutoSlice to have allocated the
											// array. The stored path is applied to the pad later
											// by replaceSoundForAutoSlice.
											mCroppedWavFilesPaths[padIndex] = croppedFilePath;
											onCompleteListener.onEvent(0);
										}
									}
								}
							}
						}
					});


				}
			};

			// Times are converted from milliseconds to seconds for the cropper, such as 1500 ms to
			// 1.5.
			wavFileCropper.cropWavFile(startTimeMs / 1000f, endTimeMs / 1000f, croppedFilePath,
					onCompleteRunnable, getResources().getString(R.string.save_file_error));
		}
	}


	// Used by auto-slice fragment
	public void replaceSoundForAutoSlice(final int index, final OnAnyEventListener onCompleteListener) {
		// Applies a slice stored by cropAndApplySoundPart to pad index. The config path is set and
		// the listener is notified with 0 only after the player has loaded the sound, and only
		// while the editor is alive.
		final String croppedFileName = mCroppedWavFilesPaths[index];
		mWaitPanelText.setText(getResources().getString(
				R.string.replacing_pad, "" + (index + 1),
				MiscUtils.getFileNameWithoutExtension(croppedFileName)));

		final Runnable onLoadingDoneRunnable = new Runnable() {

			@Override
			public void run() {
				// Skip if the fragment is being destroyed
				if(!mIsDestroying) {
					mCustomPresetConfigInfo.setSamplePath(index, croppedFileName);
					onCompleteListener.onEvent(0);
				}
			}
		};
		getMainActivity().getSoundPoolPadsPlayer()
				.replaceSound(index, croppedFileName, onLoadingDoneRunnable);
	}

	/**
	 * Selecting the pad at the end refreshes the controls and waveform for the last sliced pad.
	 */
	public void completeAutoSlice(int index) {
		mPadsViewBase.selectPad(index);
	}

	/*
	 * Apply edited audio as pad to sample pool
	 */

	public void onApplyHandler(float startTimeMs, float endTimeMs) {
		// Applies the given range to the selected pad; no listener is needed for a single-pad
		// crop.
		cropAndApplySoundPart(startTimeMs, endTimeMs, false, mPadIndex, null);
	}

	public void prepareForAutoSlice() {
		// One slot per sample pad, indexed by pad index. It must be called before slicing, since
		// the crop and replace steps read and write these slots.
		mCroppedWavFilesPaths = new String[Constants.LDP_NUM_SAMPLES];
	}


	/**
	 * Fades the wait panel out; once the animation ends the listener makes it invisible.
	 */
	public void hideWaitPanel() {
		AnimationHelper.fadeOutView(mWaitPanel, mFadeOutWaitPanelListener, false);
	}

	
	public void resetZoom()
	{

	}

	/**
	 * Closes the child screen and stops the preview and its timers. It expects mMediaPlayer to
	 * exist.
	 */
	public void hideCurrentFragment() {
		mFragmentsContainer.setVisibility(View.GONE);
		if(mMediaPlayer.isPlaying())
			mMediaPlayer.pause();
		mHandler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * The listener is called with the play or stop label whenever the preview starts, stops or
	 * pauses.
	 */
	public void setOnPlayButtonTextChangeListener(OnPlayButtonTextChangedListener listener) {
		mOnWavefromTextChangeListener = listener;
	}
	
	/**
	 * Overrides the output name for the next single-pad crop.
	 */
	public void setCroppedWavFileName(String fileName) {
		mWaveFromFileName = fileName;
	}

	public CustomPresetConfigInfo getProjectConfig() {
		return mCustomPresetConfigInfo;
	}
	
	/**
	 * Returns the pad index that edits and single-pad crops apply to.
	 */
	public int getCurrentSelectedPadIndex() {
		return mPadIndex;
	}

	@Override
	public MainActivity getMainActivity() {
		return super.getMainActivity();
	}


	/**
	 * Fragment state handling
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Saves the change flag, project path and last selected pad under keys this class reads
		// back in onRestoreInstanceState; the marker key tells restore that these values were
		// written.
		outState.putBoolean("projects_fragment_has_save_state", true);
		outState.putBoolean("projects_fragment_has_changes", mCustomPresetConfigInfo.hasChanges());
		outState.putString("projects_fragment_path", mCurrentProjectPath);
		outState.putInt("projects_last_selected_pad", mLastSelectedPad);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Restore applies nothing unless the marker key is present. The change flag is only ever
		// set here, never cleared.
		if(savedInstanceState.getBoolean("projects_fragment_has_save_state", false)) {
			if(savedInstanceState.getBoolean("projects_fragment_has_changes", false))
				mCustomPresetConfigInfo.setHasChanges(true);
			mCurrentProjectPath = savedInstanceState.getString("projects_fragment_path");
			mLastSelectedPad = savedInstanceState.getInt("projects_last_selected_pad");
			// Replays the pad selection so the controls and waveform match the restored pad.
			mOnPadSelectedListener.onPadSelected(mLastSelectedPad);

			// If returned from the external file picker
			if(getMainActivity().mIdolAutoCutActivityResultPath != null) {
				mIdolPickerFileSelectedListener.onEvent(getMainActivity().mIdolAutoCutActivityResultPath);
			}
		}
	}

	/**
	 * Latest child screens, used by onBackPressed; they are not cleared when the container is
	 * hidden.
	 */
	private ProjectLoadSoundFragment mProjectLoadSoundFragment;
	private AutoSliceFragment mAutoSliceFragment;
}
