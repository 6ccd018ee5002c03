/*
 * Lets the user pick a segment of a loaded sound on a waveform, preview it, name the resulting WAV
 * and apply it to the current pad through a ProjectsFragment. Setup has two parts that can finish
 * in either order: setupViews supplies the ProjectsFragment and file name, and the first usable
 * global layout sets mIsLayoutDone. Both call tryInitLayout, which does its work only once both
 * have happened. Most handlers use mProjectsFragment without a null check, so setupViews must run
 * before the user interacts. Apply checks the selection length and the file name before passing
 * the name and time range back to the ProjectsFragment.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.eventListeners.OnBooleanClickListener;
import com.calrozo.sellebex24base.eventListeners.OnInputProvidedListener;
import com.calrozo.sellebex24base.eventListeners.OnPlayButtonTextChangedListener;
import com.calrozo.sellebex24base.fragments.AbstractMenuFragment;
import com.calrozo.sellebex24base.views.animations.AnimationHelper;
import com.calrozo.sellebex24base.views.buttons.ToggleTextButton;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;

public class ProjectLoadSoundFragment extends AbstractMenuFragment {

    /**
     * Becomes true on the first global layout in which the waveform already has a non-zero height
     * parameter, and is never reset.
     */
    private boolean mIsLayoutDone = false;
    private boolean mIsLoop = false;

    /**
     * Passed to getSuggestedWavFileName to decide which name is suggested for the cropped file.
     */
    private boolean mSaveOldName = false;

    private ImageButton mBtnBack;

    private TextView mPlayButton;
    private ToggleTextButton mLoopButton;
    private TextView mApplyButton;
    private TextView mChopToPads;
    private ImageView mExclamationYellow;
    private ImageView mExclamationRed;

    private TextView mDurationWarning;
    private TextView mCroppedWavName;

    private View mChangeSoundNameButton;

    private LinearLayout mSampleTooLongContainer;

    private TextView mTimeLabel;

    private ProjectsFragment mProjectsFragment;

    private String mWavName;

    private WaveformView mWaveformView;

    public ProjectLoadSoundFragment(Context context){
        super(context);

        View layout = inflate(context, R.layout.load_sound_view, this);

        mBtnBack = (ImageButton) layout.findViewById(R.id.menu_title_button_back);
        mBtnBack.setOnClickListener(onBackClickListener);

        // When BUILD_VERSION is 1, the drawer arrow is not applied. Instead the title is widened
        // with layout weight 5 and drawn in white.
        if (VersionConfig.BUILD_VERSION != 1){
            setDrawerArrowImage(mBtnBack);
        } else {
            ((LinearLayout.LayoutParams)layout.findViewById(R.id.menu_title_text).getLayoutParams()).weight = 5;
            ((TextView)layout.findViewById(R.id.menu_title_text)).setTextColor(getResources().getColor(R.color.ldp_font_color_white));
        }

        mPlayButton = (TextView) layout.findViewById(R.id.projects_button_load_sound_play);
        mPlayButton.setOnClickListener(mOnPlayClickListener);


        mLoopButton = (ToggleTextButton) layout.findViewById(R.id.projects_button_load_sound_loop);
        mLoopButton.setButtonStyle(1);
        mLoopButton.setText(getResources().getString(R.string.loop_off));

        mApplyButton = (TextView) layout.findViewById(R.id.projects_button_apply);
        mApplyButton.setOnClickListener(mOnApplyClickListener);

        mChopToPads = (TextView) layout.findViewById(R.id.projects_button_chop_to_pads);
        mChopToPads.setOnClickListener(onChopToPadsClickListener);

        mExclamationYellow = (ImageView) layout.findViewById(R.id.projects_load_sound_exclamation_image);
        mExclamationRed = (ImageView) layout.findViewById(R.id.projects_load_sound_exclamation_image_red);

        mLoopButton.setOnCheckClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // mIsLoop is read only when Play is pressed, so toggling it affects the next
                // playback request.
                mIsLoop = true;
                mLoopButton.setText(getResources().getString(R.string.loop_on));
            }
        });

        mLoopButton.setOnUnCheckClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mIsLoop = false;
                // Unchecking loop also pauses playback that is already running, not only later
                // plays.
                mProjectsFragment.onMediaPlayerPauseHandler();
                mLoopButton.setText(getResources().getString(R.string.loop_off));
            }
        });

        // Only when BUILD_VERSION is 1: a Reset button appears that restores the default zoom and
        // selectors and reselects 5000 ms, and Chop to Pads is hidden.
        if (VersionConfig.BUILD_VERSION == 1){
            View resetButton = layout.findViewById(R.id.projects_button_load_sound_reset);
            resetButton.setVisibility(View.VISIBLE);
            resetButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mWaveformView.resetZoom();
                    mWaveformView.resetSelectorsLayout();
                    mWaveformView.selectFragmentByDuration(5000f, true);
                }
            });
            mChopToPads.setVisibility(View.GONE);
        }

        mDurationWarning = (TextView) layout.findViewById(R.id.projects_load_sound_duration_warning);


        TextView titleLabel = (TextView) layout.findViewById(R.id.menu_title_text);
        titleLabel.setText(getResources().getText(R.string.loading_sound_title));

        mWaveformView = (WaveformView) layout.findViewById(R.id.projects_waveform_view);

        mCroppedWavName = (TextView) layout.findViewById(R.id.projects_load_sound_wav_name);
        mChangeSoundNameButton = layout.findViewById(R.id.projects_load_sound_edit_wav_name);
        mChangeSoundNameButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getMainActivity().showChangeFileNameDialog(
                        mOnSaveClickListener,
                        mOnDontSaveClickListener,
                        mOnInputProvidedListener,
                        mCroppedWavName.getText().toString()
                );
            }
        });

        mSampleTooLongContainer = (LinearLayout) layout.findViewById(R.id.projects_load_sound_too_long_container);

        mTimeLabel = (TextView) layout.findViewById(R.id.projects_play_time_text_view);

        // The listener stays registered, so it runs on every later layout pass. mIsLayoutDone
        // limits it to one initialisation.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the play-text callback set in tryInitLayout. This assumes setupViews has already
        // stored the ProjectsFragment.
        mProjectsFragment.setOnPlayButtonTextChangeListener(null);
    }

    /**
     * Can be called before or after the first layout. Each call that comes after layout runs the
     * full initialisation again and resets the selection and suggested name.
     */
    public void setupViews(ProjectsFragment projectsFragment, String wavName, boolean saveOldName){
        mSaveOldName = saveOldName;
        mProjectsFragment = projectsFragment;
        mWavName = wavName;
        tryInitLayout();
    }

    /**
     * Binds the waveform to the ProjectsFragment, mirrors its play-button text, preselects 5000 ms
     * with the flag set to true, and fills in the suggested name.
     */
    private void tryInitLayout(){
        if(mProjectsFragment != null
                && mIsLayoutDone){

            mDurationWarning.setText(getResources().getString(R.string.wav_is_too_long, mWavName));

            mWaveformView.initForSingleSelection(mProjectsFragment);

            mProjectsFragment.setOnPlayButtonTextChangeListener(new OnPlayButtonTextChangedListener() {

                @Override
                public void onPlayButtonTextChanged(String text) {
                    mPlayButton.setText(text);
                }
            });

            mWaveformView.selectFragmentByDuration(5000f, true);

            mCroppedWavName.setText(mProjectsFragment.getSuggestedWavFileName(mSaveOldName));

            // If the suggestion comes out as the temporary MP3 conversion name, a new name is
            // derived from the original converted file name.
            if (mCroppedWavName.getText().equals("tempMp3.wav")){
                mCroppedWavName.setText(mProjectsFragment.getSuggestedWavFileName(mProjectsFragment.getOriginalConvertedFileName()));
            }

            // sample length in seconds at 44.1 kHz
            if ((int)(mProjectsFragment.getNumFrames() / 44100L) < 5){
                // The "too long" notice is kept only for samples of at least 5 whole seconds. For
                // example, 200000 frames gives 200000 / 44100 = 4, which hides the notice. 220500
                // frames gives 5, which keeps it.
                mSampleTooLongContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true when some other pad with a custom sample uses a file whose name, without its
     * extension, matches wavName. For example, "kick.wav" matches a custom pad 3 path ending
     * "kick.wav", unless pad 3 is the currently selected pad. The custom flags are indexed by the
     * same i as the paths, so both arrays must be at least as long as paths.
     */
    private boolean checkFileAssignedToOtherPad(String wavName){
        Boolean[] isSamplesCustom = mProjectsFragment.getProjectConfig().getAreSamplesCustom();

        String[] paths = mProjectsFragment.getProjectConfig().getSamplePaths();

        for (int i = 0; i < paths.length; i ++){
            if (isSamplesCustom[i] && MiscUtils.getFileNameWithoutExtension(wavName).equals(MiscUtils.getFileNameWithoutExtension(paths[i]))
                    && i != mProjectsFragment.getCurrentSelectedPadIndex()){
                return true;
            }
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns false while no ProjectsFragment has been supplied. Otherwise it hides the current
     * fragment and reports the back press as handled.
     */
    public boolean onBackPressed(){
        if (mProjectsFragment == null){
            return false;
        }

        mProjectsFragment.hideCurrentFragment();
        return true;
    }

    private OnInputProvidedListener mOnInputProvidedListener = new OnInputProvidedListener() {

        @Override
        public boolean onInputIsReadyToValidate(String input) {
            // A failing name shows an error toast and returns false, which rejects the input.
            if (!MiscUtils.checkFileNameString(input)) {
                ToastFactory.makeText(getContext(),
                        getResources().getString(R.string.save_file_error),
                        Toast.LENGTH_LONG).show();
                return false;
            } else{
                return true;
            }
        }
    };

    private OnBooleanClickListener mOnSaveClickListener = new OnBooleanClickListener() {

        @Override
        public boolean onClick(Object... params) {
            String newFileName = params[0].toString();

            // The extension check is case-sensitive. "beat" becomes "beat.wav", and "beat.WAV"
            // becomes "beat.WAV.wav". Returning true accepts the name.
            if (!newFileName.endsWith(".wav")){
                newFileName = newFileName + ".wav";
            }

            mCroppedWavName.setText(newFileName);

            return true;
        }
    };

    private OnBooleanClickListener mOnDontSaveClickListener = new OnBooleanClickListener() {

        @Override
        public boolean onClick(Object... params) {
            // Cancel is always accepted, and the current name is left unchanged.
            return true;
        }
    };

    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // While the waveform's height parameter is still 0, it is given a fixed maximum height
            // of 350 first. Initialisation then waits for a later layout pass in which the height
            // is non-zero.
            if (mWaveformView != null && mWaveformView.getLayoutParams().height == 0){
                mWaveformView.setMaxFixedHeight(getContext(), 350);
            }
            else if (!mIsLayoutDone) {
                mIsLayoutDone = true;

                tryInitLayout();
            }
        }
    };

    View.OnClickListener onBackClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    View.OnClickListener onChopToPadsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // true is passed to switchToAutoSliceFragment.
            mProjectsFragment.switchToAutoSliceFragment(true);
        }
    };

    private View.OnClickListener mOnPlayClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Selection bounds are in milliseconds. They go unchanged to the ProjectsFragment,
            // which drives playback, the time label and the waveform.
            float startPosition = mWaveformView.getSelectionTimeStartMs();
            float endPosition = mWaveformView.getSelectionTimeEndMs();

            mProjectsFragment.onPlayClickHandler(startPosition, endPosition, mIsLoop, mTimeLabel, mWaveformView);
        }
    };

    private View.OnClickListener mOnApplyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            float startPosition = mWaveformView.getSelectionTimeStartMs();
            float endPosition = mWaveformView.getSelectionTimeEndMs();

            // The length check takes seconds, so the millisecond bounds are divided by 1000. For
            // example, 1500 ms to 6500 ms is checked as 1.5 s to 6.5 s.
            if (WavFileCropper.checkFragmentLength(
                    startPosition / 1000f, endPosition / 1000f)) {

                if (!checkFileAssignedToOtherPad((String) mCroppedWavName.getText())) {

                    // The screen is hidden before the name and range are handed over, so applying
                    // starts after this fragment is closed.
                    onBackPressed();

                    mProjectsFragment.setCroppedWavFileName(mCroppedWavName.getText().toString());

                    mProjectsFragment.onApplyHandler(startPosition, endPosition);
                } else {
                    ToastFactory.makeText(getContext(),
                            getResources().getString(R.string.file_already_assigned_to_other_pad),
                            Toast.LENGTH_LONG).show();

                    // Opens the rename dialog at once, so the user can choose a name that no other
                    // pad uses.
                    mChangeSoundNameButton.performClick();
                }
            } else {
                // On a rejected length, the selection is reset to 5000 ms with the flag false. The
                // warning text then blinks to red and back, and the red exclamation mark fades in
                // and then out.
                mWaveformView.selectFragmentByDuration(5000f, false);
                AnimationHelper.animateBlinkTextWithColor(
                        mDurationWarning,
                        mDurationWarning.getCurrentTextColor(),
                        Color.RED,
                        new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The second blink starts from red and returns to the text colour
                                // read at the end of the first blink.
                                AnimationHelper.animateBlinkTextWithColor(
                                        mDurationWarning,
                                        Color.RED,
                                        mDurationWarning.getCurrentTextColor(),
                                        null
                                );
                            }
                        });

                AnimationHelper.fadeInView(mExclamationRed,
                        new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                AnimationHelper.fadeOutView(mExclamationRed,
                                        AnimationHelper.getEmptyAnimationListener(),
                                        true);
                            }
                        }, true);
            }
        }
    };
}
