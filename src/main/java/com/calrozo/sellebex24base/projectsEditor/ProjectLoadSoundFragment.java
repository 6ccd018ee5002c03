/*
 * Shows a loaded sound as a waveform so the user can select a span, play or loop it, rename the
 * cropped WAV and apply the crop, or switch to slicing it across pads. The hosting
 * ProjectsFragment, handed in through setupViews, does the playback, cropping and slicing; this
 * fragment mostly turns button taps into calls on it, using the selection times read from the
 * WaveformView. Setup needs both setupViews and a finished global layout, in either order, before
 * tryInitLayout fills the views. An instance restored from saved state builds no view, and its
 * lifecycle methods skip their work.
 */
package com.calrozo.sellebex24base.projectsEditor;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.eventListeners.OnBooleanClickListener;
import com.calrozo.sellebex24base.eventListeners.OnInputProvidedListener;
import com.calrozo.sellebex24base.eventListeners.OnPlayButtonTextChangedListener;
import com.calrozo.sellebex24base.fragments.AbstractMenuFragment;
import com.calrozo.sellebex24base.views.animations.AnimationHelper;
import com.calrozo.sellebex24base.views.buttons.ToggleTextButton;
import com.calrozo.sellebex24constants.MiscUtils;
import com.calrozo.sellebex24constants.ToastFactory;

public class ProjectLoadSoundFragment extends AbstractMenuFragment
{
    private ProjectsFragment mProjectsFragment;

    private WaveformView mWaveformView;

    private TextView mPlayButton;
    private ToggleTextButton mLoopButton;
    private TextView mApplyButton;
    private TextView mChopToPads;

    private TextView mDurationWarning;
    private ImageView mExclamationYellow;
    private ImageView mExclamationRed;

    private ImageButton mBtnBack;

    private TextView mCroppedWavName;
    private View mChangeSoundNameButton;

    private String mWavName;

    private boolean mIsLayoutDone = false;
    private boolean mIsLoop = false;
    private LinearLayout mSampleTooLongContainer;

    /**
     * Validates a name typed into the rename dialog: an invalid name shows an error toast and
     * returns false, so the dialog's caller can reject it.
     */
    private OnInputProvidedListener mOnInputProvidedListener = new OnInputProvidedListener()
    {
        @Override
        public boolean onInputIsReadyToValidate(String text)
        {
            boolean nameIsGood = true;

            if (!MiscUtils.checkFileNameString(text))
            {
                ToastFactory.makeText(getActivity(), getActivity().getString(R.string.save_file_error), Toast.LENGTH_LONG).show();
                nameIsGood = false;
            }

            return nameIsGood;
        }
    };

    /**
     * Accepts the chosen name and shows it as the cropped file name, adding the extension only
     * when it is missing, so "kick" becomes "kick.wav" while "kick.wav" stays as it is.
     */
    private OnBooleanClickListener mOnSaveClickListener = new OnBooleanClickListener()
    {
        @Override
        public boolean onClick(Object... params)
        {
            String name = params[0].toString();

            if (!name.endsWith(".wav"))
                name += ".wav";

            mCroppedWavName.setText(name);

            return true;
        }
    };

    /**
     * Dismissing the dialog leaves the current name unchanged.
     */
    private OnBooleanClickListener mOnDontSaveClickListener = new OnBooleanClickListener()
    {
        @Override
        public boolean onClick(Object... params)
        {
            return true;
        }
    };

    /**
     * A recreated instance consumes the back event without acting; otherwise the ProjectsFragment
     * hides this fragment. It returns false only when setupViews has not yet supplied a
     * ProjectsFragment, leaving the event to the caller.
     */
    public boolean onBackPressed()
    {
        if (mIsRecreated)
            return true;
        else if (mProjectsFragment != null)
        {
            mProjectsFragment.hideCurrentFragment();
            return true;
        }
        else
            return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A restored instance flags itself and returns no view, and onViewCreated, onDestroyView
        // and onDetach then skip their work.
        if (savedInstanceState != null)
        {
            mIsRecreated = true;
            return null;
        }

        View v = inflater.inflate(R.layout.load_sound_view, container, false);

        mBtnBack = (ImageButton) v.findViewById(R.id.menu_title_button_back);
        mBtnBack.setOnClickListener(onBackClickListener);

        mPlayButton = (TextView) v.findViewById(R.id.projects_button_load_sound_play);
        mPlayButton.setOnClickListener(mOnPlayClickListener);

        mLoopButton = (ToggleTextButton) v.findViewById(R.id.projects_button_load_sound_loop);
        mLoopButton.setText(getString(R.string.loop));
        mLoopButton.setButtonStyle(1);

        mApplyButton = (TextView) v.findViewById(R.id.projects_button_apply);
        mApplyButton.setOnClickListener(mOnApplyClickListener);

        mChopToPads = (TextView) v.findViewById(R.id.projects_button_chop_to_pads);
        mChopToPads.setOnClickListener(onChopToPadsClickListener);

        mExclamationYellow = (ImageView) v.findViewById(R.id.projects_load_sound_exclamation_image);
        mExclamationRed = (ImageView) v.findViewById(R.id.projects_load_sound_exclamation_image_red);

        // The loop state is only stored here and takes effect with the next play tap.
        mLoopButton.setOnCheckClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mIsLoop = true;
            }
        });

        mLoopButton.setOnUnCheckClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mIsLoop = false;
                // Unchecking also pauses playback, so a loop that is already running stops instead
                // of repeating.
                mProjectsFragment.onMediaPlayerPauseHandler();
            }
        });

        mDurationWarning = (TextView) v.findViewById(R.id.projects_load_sound_duration_warning);

        TextView titleText = (TextView) v.findViewById(R.id.menu_title_text);
        titleText.setText(getResources().getText(R.string.loading_sound_title));

        mWaveformView = (WaveformView) v.findViewById(R.id.projects_waveform_view);

        mCroppedWavName = (TextView) v.findViewById(R.id.projects_load_sound_wav_name);

        mChangeSoundNameButton = v.findViewById(R.id.projects_load_sound_edit_wav_name);
        mChangeSoundNameButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The host activity must be a MainActivity, and the dialog opens prefilled with
                // the name currently shown.
                MainActivity act = (MainActivity)mProjectsFragment.getActivity();
                act.showChangeFileNameDialog(mOnSaveClickListener, mOnDontSaveClickListener,
                        mOnInputProvidedListener, mCroppedWavName.getText().toString());
            }
        });

        mSampleTooLongContainer = (LinearLayout) v.findViewById(R.id.projects_load_sound_too_long_container);

        return v;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Stops the ProjectsFragment from pushing play-button text into views that no longer
        // exist.
        if (!mIsRecreated)
        {
            mProjectsFragment.setOnPlayButtonTextChangeListener(null);
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // References are cleared only for normal instances, because a recreated one never assigned
        // them.
        if (!mIsRecreated)
        {
            mBtnBack = null;
            mBtnBack = null;
            mProjectsFragment = null;
            mWaveformView = null;
            mPlayButton = null;
            mLoopButton = null;
            mApplyButton = null;
            mDurationWarning = null;
            mExclamationYellow = null;
            mExclamationRed = null;
            mChopToPads = null;
            mChangeSoundNameButton = null;
            mCroppedWavName = null;
            mSampleTooLongContainer = null;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        if (!mIsRecreated)
        {
            // Setup waits for layout so that the waveform has real dimensions before it is
            // initialised.
            view.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        }
    }

    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @Override
        public void onGlobalLayout()
        {
            // While the waveform's layout height is still zero, a fixed maximum height is set on
            // it. A later layout pass with a non-zero height marks layout as done, exactly once,
            // and attempts initialisation.
            if (mWaveformView != null && mWaveformView.getLayoutParams().height == 0)
            {
                mWaveformView.setMaxFixedHeight(getActivity(), 350);
            }
            else if (!mIsLayoutDone)
            {
                mIsLayoutDone = true;
                tryInitLayout();
            }
        }
    };

    /**
     * Both setupViews and the layout listener call this, so whichever of the two comes second
     * performs the setup. mIsLayoutDone keeps the layout path from doing it twice.
     */
    private void tryInitLayout()
    {
        if (mProjectsFragment != null && mIsLayoutDone)
        {
            mDurationWarning.setText(getString(R.string.wav_is_too_long, mWavName));

            mWaveformView.initForSingleSelection(mProjectsFragment);
            // The ProjectsFragment reports changes to the play button's label through this
            // listener until onDestroyView removes it.
            mProjectsFragment.setOnPlayButtonTextChangeListener(new OnPlayButtonTextChangedListener()
            {
                @Override
                public void onPlayButtonTextChanged(String text)
                {
                    mPlayButton.setText(text);
                }
            });
            // The initial selection covers 5000 ms of the sound.
            mWaveformView.selectFragmentByDuration(5000.f, true);

            mCroppedWavName.setText(mProjectsFragment.getSuggestedWavFileName());

            // Dividing the frame count by 44100 gives whole seconds at 44100 frames per second,
            // and below five seconds the too-long notice is hidden. For example, 200000 frames
            // gives 4 and is hidden, while 220500 frames gives 5 and stays visible.
            if ((int)(mProjectsFragment.getNumFrames() / 44100L) < 5)
            {
                mSampleTooLongContainer.setVisibility(View.GONE);
            }
        }
    }

    View.OnClickListener onChopToPadsClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Asks the ProjectsFragment to switch to its auto-slice fragment instead of cropping a
            // single span.
            mProjectsFragment.switchToAutoSliceFragment(true);
        }
    };

    View.OnClickListener onBackClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            onBackPressed();
        }
    };

    private View.OnClickListener mOnPlayClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Playback uses the current selection bounds in milliseconds together with the loop
            // flag.
            float startTime = mWaveformView.getSelectionTimeStartMs();
            float endTime = mWaveformView.getSelectionTimeEndMs();

            mProjectsFragment.onPlayClickHandler(startTime, endTime, mIsLoop);
        }
    };

    private View.OnClickListener mOnApplyClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            float startTime = mWaveformView.getSelectionTimeStartMs();
            float endTime = mWaveformView.getSelectionTimeEndMs();

            // The length check works in seconds, so 1500 ms is passed as 1.5.
            boolean fragmentRequirementsAreMet = WavFileCropper.checkFragmentLength(startTime / 1000.f, endTime / 1000.f);

            if (fragmentRequirementsAreMet)
            {
                // This fragment is hidden first, and the chosen name is stored before the crop is
                // applied.
                onBackPressed();
                mProjectsFragment.setCroppedWavFileName(mCroppedWavName.getText().toString());
                mProjectsFragment.onApplyHandler(startTime, endTime);
            }
            else
            {
                // On a rejected length, the selection is reset to 5000 ms and the warning text
                // blinks red; a second blink from red starts when the first one ends.
                mWaveformView.selectFragmentByDuration(5000.f, false);

                AnimationHelper.animateBlinkTextWithColor(mDurationWarning, mDurationWarning.getCurrentTextColor(), Color.RED, new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        AnimationHelper.animateBlinkTextWithColor(mDurationWarning, Color.RED,
                                mDurationWarning.getCurrentTextColor(), null);
                    }
                });

                // The red exclamation mark fades in, then fades out again once the fade-in ends.
                AnimationHelper.fadeInView(mExclamationRed, new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        AnimationHelper.fadeOutView(mExclamationRed, AnimationHelper.getEmptyAnimationListener(), true);
                    }
                }, true);
            }
        }
    };

    /**
     * Stores the host and the WAV name that fills the duration warning, then attempts setup, which
     * proceeds only if layout has already finished.
     */
    public void setupViews(ProjectsFragment fragment, String wavName)
    {
        mProjectsFragment = fragment;
        mWavName = wavName;
        tryInitLayout();
    }
}
