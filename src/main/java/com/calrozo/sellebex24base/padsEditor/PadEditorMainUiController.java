/*
 * Drives the main pad editor screen. It finds the wait overlay, submenu container, sound editor
 * button, native ad view and pads view in the editor's layout, and wires pad selection, drag
 * swapping and duplication. It sizes the pads view once the first layout pass completes. A
 * non-duplicate drag records a pad switch in the preset config, while a duplicate copies pad info,
 * pitch and sound between pads in the sound pool player. recycle clears the editor reference,
 * which the sound callback and layout listener check before acting.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.eventListeners.OnSwapPadViewsListener;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.padsViews.PadsViewBase;
import com.calrozo.sellebex24base.util.AdmobUtils;
import com.calrozo.sellebex24base.views.animations.AnimationHelper;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.sellebex24presets.PadInfo;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.myutillibrary.animations.SimpleAnimationListener;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;

public class PadEditorMainUiController extends PadEditorBaseController {
    /**
     * The pads grid from the editor layout; it receives the selection and swap listeners and is
     * recycled in recycle.
     */
    private PadsViewBase mPadsViewBase;

    private LinearLayout mSubmenuContainer;



    private View mWaitPanel;
    private TextView mWaitPanelText;
    private View mOpenSoundEditorButton;

    private NativeExpressAdView mAdView;

    /**
     * Makes the global layout listener do its sizing work on the first pass only; the flag, not
     * removal, is what stops repeats.
     */
    private boolean mIsLayoutDone = false;

    private OnSwapPadViewsListener mOnSwapPadViewsListener = new OnSwapPadViewsListener() {
        @Override
        public void onSwapPadViews(int fromPadIndex, int toPadIndex, boolean duplicate) {
            // A plain drag is stored as a pad switch. A duplicate drag calls duplicatePad, which
            // copies the pad at toPadIndex onto fromPadIndex, and then selects toPadIndex.
            if (duplicate == false) {
                getPresetConfig().addPadSwitch(fromPadIndex, toPadIndex, getPresetConfigInfo());

                MiscUtils.log("[PADS EDITOR] added pad switch for indices: " +
                        fromPadIndex + ", " + toPadIndex, false);
            }
            else {
                duplicatePad(getMainActivity(), fromPadIndex, toPadIndex);
                mPadsViewBase.selectPad(toPadIndex);
            }
        }
    };

    private Animation.AnimationListener mFadeOutWaitPanelListener = new SimpleAnimationListener(){
        @Override
        public void onAnimationEnd(Animation animation) {
            // INVISIBLE rather than GONE keeps the overlay's layout space.
            mWaitPanel.setVisibility(View.INVISIBLE);
        }
    };

    public PadEditorMainUiController(PadEditor padEditor){
        super(padEditor);

        mWaitPanel = padEditor.findViewById(R.id.projects_wait_operation_overlay);
        mWaitPanelText = (TextView)padEditor.findViewById(R.id.projects_wait_operation_text);

        mSubmenuContainer = (LinearLayout)padEditor.findViewById(R.id.projects_fragments_container);
        mSubmenuContainer.setVisibility(View.GONE);

        mOpenSoundEditorButton = padEditor.findViewById(R.id.projects_sound_editor_open_current_pad_button);

        mOpenSoundEditorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MiscUtils.log("[PADS EDITOR] open sound editor button clicked", false);

                // An empty selected pad opens the load panel instead of the sound editor;
                // analytics records either "empty" or the pad's file name.
                if (getMainActivity().getSoundPoolPadsPlayer().isPadEmpty(mSharedState.selectedPadIndex)){
                    mPadEditor.showLoadSoundPanel();
                    GoogleAnalyticsUtil.trackPadEditorSampleGoingToBeEdited(getMainActivity(), "empty");
                }
                else{
                    GoogleAnalyticsUtil.trackPadEditorSampleGoingToBeEdited(getMainActivity(), mPadEditor.getCurrentPadFileName());
                    mPadEditor.editWavFileAppliedToPad(mSharedState.selectedPadIndex);
                }
            }
        });

        // Native express ad admob
        // -------------------------------------------------------------------------------------------------
        mAdView = (NativeExpressAdView) padEditor.findViewById(R.id.projects_sound_editor_native_express_ad);
        // The ad view stays hidden until an ad loads, and then it is shown only when
        // Settings.NO_ADS is false.
        mAdView.setVisibility(View.GONE);

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        AdmobUtils.configureTestDevices(adRequestBuilder);
        AdRequest adRequest = adRequestBuilder.build();
        boolean isTestDevice = adRequest.isTestDevice(getContext());
        if(isTestDevice == true){
            ToastFactory.makeText(getContext(), "This device will receive TEST native ads", Toast.LENGTH_LONG).show();
        }
        mAdView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                if (Settings.NO_ADS == false){
                    mAdView.setVisibility(View.VISIBLE);
                }
            }
        });
        if (Settings.NO_ADS == false && getMainActivity().haveActiveSubscription() == false){
        }
        // -------------------------------------------------------------------------------------------------

        PadEditor.logTime("main ui controller first part");

        mPadsViewBase = (PadsViewBase)padEditor.findViewById(R.id.projects_pads_view_base);

        // Selection is handled by the bottom panel controller's listener, so PadEditor has to
        // create that controller before this one.
        mPadsViewBase.setOnPadSelectedListener(mPadEditor.getBottomPanelController().getOnPadSelectedListener());

        mPadsViewBase.setOnSwapPadViewsListener(mOnSwapPadViewsListener);

        // Sidechain controls are shown only when VersionConfig.BUILD_VERSION is 1.
        boolean showSidechain = (VersionConfig.BUILD_VERSION == 1);
        PadEditor.logTime("main ui controller pads view set listeners");
        mPadsViewBase.initView(getMainActivity(), showSidechain);


        PadEditor.logTime("main ui controller pads view initView");
        mPadsViewBase.setSoundPoolPadsPlayerInstance(getMainActivity().getSoundPoolPadsPlayer());
        PadEditor.logTime("main ui controller pads view setSoundPoolPadsPlayerInstance");

        getMainActivity().getSoundPoolPadsPlayer().restorePitchForPadEditor();

        mPadsViewBase.selectPad(0);

        PadEditor.logTime("main ui controller pads view done");

        // Setup that needs measured sizes is deferred to the first global layout pass.
        padEditor.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);

        PadEditor.logTime("main ui controller constructor completed");

    }

    public void allowOpenSoundEditorButtonClick(){
        mOpenSoundEditorButton.setClickable(true);
    }



    public void saveButtonClickHandler(){
        // Saving a preset with no loaded pads is refused with a toast.
        if (mPadEditor.hasNotEmptyPads() == false){
            ToastFactory.makeText(getContext(), getResources().getString(R.string.custom_preset_cant_save_empty), Toast.LENGTH_LONG).show();
            return;
        }

        // Only new or built-in presets go through naming here; for an existing custom preset this
        // handler does nothing.
        if (mPadEditor.isPresetNew() || mPadEditor.getPresetConfigInfo().isPresetCustom() == false){
            String suggestedPresetName;
            // When starting from scratch, the default name is run through
            // PadEditorUtils.getSuggestedPresetName, while a name given by the caller is used as
            // is. Otherwise the suggestion is based on the name of the preset loaded in the audio
            // player.
            if (mSharedState.startPresetFromScratch == true) {
                if (mSharedState.customPresetName.equals("My Awesome Soundpack")) {
                    suggestedPresetName = PadEditorUtils.getSuggestedPresetName("My Awesome Soundpack");
                }
                else {
                    suggestedPresetName = mSharedState.customPresetName;
                }
            }
            else {
                suggestedPresetName = PadEditorUtils.getSuggestedPresetName(getMainActivity().getAudioPlayer().getLoadedPresetName());
            }

            // Marks changes before saving, as showSaveCustomPresetDialog also does.
            getPresetConfigInfo().setHasChanges(true);
            mPadEditor.saveCustomPreset(false, suggestedPresetName, false);
            GoogleAnalyticsUtil.trackPadEditorPresetGoingToBeSaved(getMainActivity(), suggestedPresetName);
        }
    }

    /**
     * Copies pad index2 onto pad index1. The cloned PadInfo replaces index1's entry but keeps
     * index1's id, the pitch is copied, and the player reloads index1's sound from the clone's
     * sample path. Returns the clone now stored in the config.
     */
    private PadInfo duplicatePad(MainActivity mainActivity, int index1, int index2){
        MiscUtils.log("[PADS EDITOR] Started to duplicate pads: "  + index1 + ", from: " + index2, false);

        PadInfo duplicatedPadInfo = mainActivity.getSoundPoolPadsPlayer().getPresetConfig().
                getPadsInfoArray()[index2].clone();

        //Fix pad id to prevent having same ids for two pads
        duplicatedPadInfo.setId(mainActivity.getSoundPoolPadsPlayer().getPresetConfig().
                getPadsInfoArray()[index1].getId());

        // Replaces the array entry itself, so any earlier reference to index1's old PadInfo no
        // longer reflects the config.
        mainActivity.getSoundPoolPadsPlayer().getPresetConfig().getPadsInfoArray()[index1] = duplicatedPadInfo;

        int newPitch = mainActivity.getSoundPoolPadsPlayer().getPitch(index2);
        mainActivity.getSoundPoolPadsPlayer().setPitch(index1, newPitch);
        mPadsViewBase.setPadButtonColors();

        mPadEditor.getBottomPanelController().updatePitchValue(index1);


        // Passed to replaceSound as its completion callback; it returns early once recycle has
        // cleared mPadEditor, so it does not redraw a discarded view.
        Runnable onSoundReplaced = new Runnable() {
            @Override
            public void run() {
                if (mPadEditor == null){
                    return;
                }

                mPadsViewBase.setPadButtonColors();
            }
        };

        // A null path leaves the pad's empty flag untouched below.
        String pathToSample = mainActivity.getSoundPoolPadsPlayer().getSampleAbsolutePath(
                getMainActivity().getCustomPresetsDir(),
                getPresetConfigInfo().getName(),
                duplicatedPadInfo,
                mPadEditor.isPresetNew()
        );

        MiscUtils.log("[PADS EDITOR] duplicating pads. Replacing sound: " +
                index1 + " with sample " + pathToSample, false);

        // Replace sound from actually pads player
        mainActivity.getSoundPoolPadsPlayer().replaceSound(index1, pathToSample, onSoundReplaced);

        if (pathToSample != null){
            mainActivity.getSoundPoolPadsPlayer().setPadEmpty(index1, false);
        }
        mPadsViewBase.setPadButtonColors();

        getPresetConfigInfo().setHasChanges(true);
        return duplicatedPadInfo;
    }

    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // On the first pass the pads view is capped and told it may fix component sizes, and
            // then a from-scratch preset switches to the load sound panel.
            if (mIsLayoutDone == false){
                PadEditor.logTime("main ui controller global layout listener called for the first time");

                mIsLayoutDone = true;

                if (mPadEditor == null){
                    return;
                }

                setPadsViewsHeight();
                mPadsViewBase.setReadyToFixComponentSizes();

                PadEditor.logTime("main ui controller component sizes fixed");

                mPadEditor.switchToLoadSoundPanelForPresetFromScratch();
            }
        }
    };

    /**
     * Caps the pads view at half the screen height. Example: on a 1920-pixel screen goodHeight is
     * 960. A measured height of 1100 becomes 960, with weight 0 so the LinearLayout stops
     * stretching it, while 800 is left as is.
     */
    private void setPadsViewsHeight(){
        int screenHeightInPixels = MiscUtils.getScreenHeightInPixels(getMainActivity());
        int goodHeight = 0;
        int actualHeight = 0;

        goodHeight = (int) (screenHeightInPixels / 2);
        actualHeight = mPadsViewBase.getHeight();

        if (actualHeight > goodHeight){
            mPadsViewBase.getLayoutParams().height = goodHeight;
            ((LinearLayout.LayoutParams)mPadsViewBase.getLayoutParams()).weight = 0;
        }

        mPadsViewBase.requestLayout();
        mPadsViewBase.invalidate();
    }

    /**
     * Recycles the pads view before dropping the editor reference.
     */
    public void recycle(){
        if (mPadsViewBase != null){
            mPadsViewBase.recycle();
        }

        mPadEditor = null;
    }

    /*****************************************    Set/get methods    *****************************************/
    /***********************************************************************************************************/
    PadsViewBase getPadsViewBase(){
        return mPadsViewBase;
    }

    void setWaitPanelText(String text){
        mWaitPanelText.setText(text);
    }

    void showWaitPanel(){
        mWaitPanel.setVisibility(View.VISIBLE);
    }

    void hideWaitPanel(){
        // Fades out only when visible; the animation listener then sets the panel INVISIBLE.
        if (mWaitPanel.getVisibility() == View.VISIBLE){
            AnimationHelper.fadeOutView(mWaitPanel, mFadeOutWaitPanelListener, false);
        }
    }

    boolean isWaitPanelVisible(){
        return (mWaitPanel.getVisibility() == View.VISIBLE);
    }

    LinearLayout getSubmenuContainer(){
        return mSubmenuContainer;
    }

    /**
     * Marks the preset changed and calls saveCustomPreset with the given name and overwrite flag,
     * then reports the save to analytics.
     */
    void showSaveCustomPresetDialog(String presetName, boolean overwrite){
        getPresetConfigInfo().setHasChanges(true);

        mPadEditor.saveCustomPreset(false, presetName, overwrite);
        GoogleAnalyticsUtil.trackPadEditorPresetGoingToBeSaved(getMainActivity(), presetName);
    }
}
