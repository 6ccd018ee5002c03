/*
 * Extends the pad grid base view for a 24-pad, two-scene layout. Each pad gets a small button that
 * opens a full-screen pattern editor, and the view also manages a bottom ad or event banner.
 * initView inflates the layout and creates the ad view, then initLayout assigns pads 0–11 to scene
 * 1 and 12–23 to scene 2, sets up the banner and registers a layout listener that configures the
 * scenes on the first two layout passes. A long press on a pad's button opens the editor, and
 * closing it copies the edited patterns back to the pad. Player callbacks are moved to the UI
 * thread to highlight the current sequencer point, and recycle nulls shared references that the
 * listeners check.
 */
package com.calrozo.sellebex24base.padsViews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.util.AdmobUtils;
import com.calrozo.sellebex24constants.Constants;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.sellebex24soundlibrary.BundleParameterRunnable;
import com.calrozo.sellebex24soundlibrary.SoundPoolPadsPlayer;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.myutillibrary.otherUtils.LayoutHelper;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScenesPadsView extends PadsViewBase {
    /**
     * Indexed by 0-based pad slot. An entry is null when its button id is not found in the
     * container, and entries are swapped along with pads in onSwapPads.
     */
    Button[] mShowPatternEditorButtons = new Button[24];
    FrameLayout mViewPatternEditorInFullSize;
    /**
     * Scene number per pad slot, 1 or 2. It is compared with the 0-based current scene plus one in
     * restoreButtonStatesAfterTransition.
     */
    int[] mShowPatternEditorButtonSceneNumbers = new int[24];
    private PatternEditorView mPatternEditorView;
    /**
     * Set once by configureSceneA/B. Volatile because the flags are read inside runnables built
     * from player callbacks. They decide which pads get point highlighting and drive
     * areScenesConfigured.
     */
    private volatile boolean mIsViewPatternSceneAConfigured = false;
    private volatile boolean mIsViewPatternSceneBConfigured = false;
    LinearLayout mBottomBannerContainer;
    FrameLayout mShowPatternEditorButtonsContainer;
    AdView mAdView;

    /**
     * Index i holds the layout id of the button for pad slot i. setLayoutBtnShowPatternEditor
     * looks these ids up inside mShowPatternEditorButtonsContainer.
     */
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
        R.id.btnShowPatternEditor24,
    };

    /**
     * Per-slot snapshot filled by savePadsState and copied back by restorePadsState.
     */
    private Button[] mShowPatternEditorButtonsState = new Button[24];
    private int[] mShowPatternEditorButtonSceneNumbersState = new int[24];
    private int[] mBtnShowPatternEditorResIdsState = new int[24];
    private String[] mShowPatternEditorTagsState = new String[24];

    private Runnable mRunnableShowPatternEditor;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds this view. The long-press runnable is posted here.
     */
    private Handler mHandlerShowPatternEditor = new Handler();

    /**
     * Guards loadAd so that repeated setupBottomBanner calls issue at most one request.
     */
    private boolean mIsAdsLoaded = false;

    private boolean mIsAdmobShown = false;

    public ScenesPadsView(Context context) {
        super(context);
    }

    public ScenesPadsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScenesPadsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ScenesPadsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * mIsRecycled is set by recycle and mIsInitViewCalled at the end of initView. The
     * main-container layout listener returns early unless init has run and recycle has not.
     */
    boolean mIsRecycled = false;
    boolean mIsInitViewCalled = false;
    boolean mIsAdmobNotNull = false;

    /**
     * Must run before initLayout, which uses mPadsView, mActivity and mDragAndDropLayout assigned
     * here.
     */
    public void initView(MainActivity activity) {
        mIsBaseView = false;
        mActivity = activity;

        mPadsView = inflate(getContext(), R.layout.view_scenes_pads, this);
        mFlipperScenes = (SquarePadsViewFlipper) mPadsView.findViewById(R.id.flipperScenes);
        mLayoutScenes = (FrameLayout)mPadsView.findViewById(R.id.layoutScenes);
        mBottomBannerContainer = (LinearLayout)mPadsView.findViewById(R.id.fragment_scenes_bottom_banner_container);
        mDragAndDropLayout = (DragAndDropViewFlipperLayout)mPadsView.findViewById(R.id.scenes_drag_and_drop_layout);
        mScenesContainerLayout = (LinearLayout)mPadsView.findViewById(R.id.scenes_container_layout);

        // Smart-banner height in pixels for this device. Applying it to the ad container and both
        // image placeholders reserves the same strip whether an ad, a placeholder or the event
        // banner ends up shown.
        int adHeightPixels = AdSize.SMART_BANNER.getHeightInPixels(getContext());
        FrameLayout adMobContainer = (FrameLayout)mPadsView.findViewById(R.id.admob_banner_container);
        adMobContainer.getLayoutParams().height = adHeightPixels;
        adMobContainer.requestLayout();
        ImageView bannerPlaceHolder = (ImageView)findViewById(R.id.fragment_scenes_taipei_univesiade_banner);
        bannerPlaceHolder.getLayoutParams().height = adHeightPixels;
        bannerPlaceHolder.requestLayout();
        ((ImageView)findViewById(R.id.fragment_scenes_admob_placeholder)).getLayoutParams().height = adHeightPixels;
        bannerPlaceHolder.requestLayout();

        // When ads are disabled mAdView stays null, and setupBottomBanner returns before touching
        // it in that configuration.
        if (!VersionConfig.NO_GOOGLE_ADS) {

            mAdView = new AdView(mActivity);
            mAdView.setAdSize(AdSize.SMART_BANNER);
            mAdView.setAdUnitId(Settings.LDP_ADMOB_AD_UNIT_ID);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            adMobContainer.addView(mAdView, layoutParams);
        }

        mIsInitViewCalled = true;
        mIsAdmobNotNull = mAdView != null;
        mPadsSlidingTouchView = (PadsSlidingTouchView) mPadsView.findViewById(R.id.pad_touch_events_interceptor);
        mPadsSlidingTouchView.initPadButtons(mPadButtons, 0, 0);
        mUseAnimation = true;
    }

    /**
     * Call after initView. super.initLayout(true) returns the table views that are handed to the
     * drag-and-drop layout.
     */
    public void initLayout(FrameLayout showPatternEditorButtonsContainer) {
        ArrayList tableViews = super.initLayout(true);
        mShowPatternEditorButtonsContainer = showPatternEditorButtonsContainer;

        for (int i = 0; i < 24; i++) {
            if (i < 12) {
                mShowPatternEditorButtonSceneNumbers[i] = 1;
            } else {
                mShowPatternEditorButtonSceneNumbers[i] = 2;
            }
        }

        setupBottomBanner(mPadsView);
        // Scene configuration is deferred to this listener so the pads have real sizes when
        // configureSceneA/B run.
        mPadsView.getViewTreeObserver().addOnGlobalLayoutListener(mOnPadsGlobalLayoutListener);

        mDragAndDropLayout.init(mActivity, this, false);
        mDragAndDropLayout.setTableViews(tableViews);
    }

    /**
     * The caller supplies the main container whose layout passes size the top menu slider.
     */
    public void setContainerForOnGlobalLayoutListener(FrameLayout container) {
        container.getViewTreeObserver().addOnGlobalLayoutListener(mOnMainContainerGlobalLayoutListener);
    }

    /**
     * Gives spare vertical space to the top menu slider. Example: container 1800, flipper 1000
     * plus banner 150 gives scenesViewHeight 1150, and top menu 200 leaves a slider of 450. If the
     * submenu maximum is 500, then 200+450 exceeds it, so the slider becomes 300.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnMainContainerGlobalLayoutListener =
        new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (!mIsInitViewCalled || mIsRecycled) {
                MiscUtils.log("[ScenesPadsView] onGlobalLayout of pads container, but init view is not called"
                                + "or is already recycled, returning.",
                        false
                );
                return;
            }

            if (mAdView == null) {
                MiscUtils.log("[ScenesPadsView] debug logs for crash. mAdView == null, mIsInitViewCalled = "
                        + mIsInitViewCalled + ", mIsRecycled = " + mIsRecycled + ", going to crash...", true);
            }

            int scenesViewHeight = mBottomBannerContainer.getHeight() + mFlipperScenes.getHeight();
            int topMenuHeight = mTopMenuView.getHeight();

            // Waits until all three views have a positive laid-out height, because with zero sizes
            // the computed slider space would be meaningless.
            if (mFlipperScenes.getHeight() <= 0
                    || mTopMenuView.getHeight() <= 0
                    || mBottomBannerContainer.getHeight() <= 0
            ){
                return;
            }

            // give the free space left in the main container to the top menu slider, up to its max height
            int sliderHeight = mActivity.getMainContainer().getHeight() - scenesViewHeight - topMenuHeight;
            int topMenuSubmenuHeight = ScenesPadsView.this.getResources().getDimensionPixelSize(
                    R.dimen.ldp_top_submenu_max_height);
            if (sliderHeight > 0 && topMenuHeight + sliderHeight > topMenuSubmenuHeight) {
                sliderHeight = topMenuSubmenuHeight - topMenuHeight;
            }

            // Negative when the views already overflow the container. It is clamped to 0, and 0
            // skips the call entirely.
            if (sliderHeight < 0) sliderHeight = 0;

            if (sliderHeight > 0) {
                mTopMenuView.addTopMenuSliderHeight(sliderHeight);
            }

        }
    };

    /**
     * Null-checked because setupBottomBanner calls this during initLayout, before the top menu may
     * be set.
     */
    private void resetTopMenuSize() {
        if (mTopMenuView != null) {
            mTopMenuView.setDefaultTopMenuSliderHeight();
        }
    }

    @Override
    public void onSceneChangeRequested() {
        mTopMenuView.switchScenes();
    }

    public void setPatternEditorViewInstance(FrameLayout viewPatternEditorInFullSize) {
        mViewPatternEditorInFullSize = viewPatternEditorInFullSize;
    }

    /**
     * Resets the top menu size even when ads are disabled, then picks between ad, placeholder and
     * event banner. The placeholder is scaled by 0.6 on 600dp tablets and 0.8 otherwise: a 150 px
     * banner gives 90 or 120 px, truncated to int by the compound assignment.
     */
    public void setupBottomBanner(View view) {

        resetTopMenuSize();

        if (VersionConfig.NO_GOOGLE_ADS) return;

        if (view != null) {
            ImageView placeHolder = (ImageView) view.findViewById(R.id.fragment_scenes_admob_placeholder);
            placeHolder.getLayoutParams().height = AdSize.SMART_BANNER.getHeightInPixels(mActivity);
            boolean isTabletHack = this.getResources().getBoolean(R.bool.is_tablet_600dp);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) placeHolder.getLayoutParams();
            if (isTabletHack) {
                layoutParams.height *= 0.6f;
            } else {
                layoutParams.height *= 0.8f;
            }
            placeHolder.requestLayout();
            MiscUtils.log("AdmobPlaceholder size is: " + placeHolder.getLayoutParams().height, false);
        }

        // The event banner is cleared and hidden first, and is only shown again by the else branch
        // when the preset carries the flag.
        boolean isTaipeiUniversiade = checkIsTaipeiUniversiade();
        ImageView bannerPlaceHolder = (ImageView)findViewById(R.id.fragment_scenes_taipei_univesiade_banner);
        bannerPlaceHolder.setImageBitmap(null);
        bannerPlaceHolder.setVisibility(View.GONE);

        // An ad is shown only when ads are not removed, BUILD_VERSION is not 1, and the current
        // preset is not flagged.
        if (!mActivity.isAdsRemoved()
                && (VersionConfig.BUILD_VERSION != 1)
                && !isTaipeiUniversiade
        ) {
            MiscUtils.log("Ads initialized", false);
            mIsAdmobShown = true;
            mAdView.setVisibility(View.VISIBLE);
            // When Settings.NO_ADS is set, the ad view is hidden but mIsAdsLoaded still becomes
            // true. Later calls then set it VISIBLE without loading anything.
            if (!mIsAdsLoaded) {
                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                AdmobUtils.configureTestDevices(adRequestBuilder);
                if (! Settings.NO_ADS) {
                    mAdView.loadAd(adRequestBuilder.build());
                } else {
                    mAdView.setVisibility(View.GONE);
                }
                mIsAdsLoaded = true;
            }
            mAdView.requestLayout();
            mAdView.invalidate();
        } else {
            // INVISIBLE rather than GONE keeps the ad view's space. The admob placeholder fills
            // the strip unless the event banner image replaces it.
            mIsAdmobShown = false;
            mAdView.setVisibility(View.INVISIBLE);
            mAdView.requestLayout();
            mAdView.invalidate();
            ImageView bannerPlaceHolderAdmob = (ImageView)findViewById(R.id.fragment_scenes_admob_placeholder);
            bannerPlaceHolderAdmob.setVisibility(View.VISIBLE);
            if (isTaipeiUniversiade) {
                bannerPlaceHolder.setVisibility(View.VISIBLE);
                bannerPlaceHolder.setImageResource(R.drawable.taipei_universiade_2017_banner);
                bannerPlaceHolderAdmob.setVisibility(View.GONE);
            }
        }

        requestLayout();
    }

    /**
     * Scans the preset's extras array and returns true at the first object whose
     * isTaipeiUniversiade value is integer 1. A non-integer value prints a stack trace and the
     * scan continues. It returns false when there is no player or no extras.
     */
    private boolean checkIsTaipeiUniversiade() {
        if (mActivity.getSoundPoolPadsPlayer() == null) return false;
        JSONArray json = mActivity.getSoundPoolPadsPlayer().getPresetConfigInfo().getExtrasJSON();
        if (json == null) {
            return false;
        }

        for (int i = 0; i < json.length(); i++) {
            JSONObject jsonObject = json.optJSONObject(i);
            if (jsonObject.has("isTaipeiUniversiade")) {
                int val = 0;
                try {
                    val = jsonObject.getInt("isTaipeiUniversiade");
                    if (val == 1) {
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Snapshots this slot's button, scene number, res id and tag. The tag is captured only for a
     * non-null button, otherwise the earlier stored tag is left in place.
     */
    @Override
    protected void savePadsState(int padNumber) {
        super.savePadsState(padNumber);
        mShowPatternEditorButtonsState[padNumber] = mShowPatternEditorButtons[padNumber];
        mShowPatternEditorButtonSceneNumbersState[padNumber] = mShowPatternEditorButtonSceneNumbers[padNumber];
        mBtnShowPatternEditorResIdsState[padNumber] = mBtnShowPatternEditorResIds[padNumber];
        if (mShowPatternEditorButtons[padNumber] != null) {
            mShowPatternEditorTagsState[padNumber] = (String) mShowPatternEditorButtons[padNumber].getTag();
        }
    }

    /**
     * Does nothing unless pads were swapped. Otherwise it puts back each slot's button, scene
     * number, res id and tag before the base restores its own state.
     */
    @Override
    protected void restorePadsState() {
        if (!mHasPadsBeenSwapped) return;
        for (int i = 0; i < 24; i++) {
            mShowPatternEditorButtons[i] = mShowPatternEditorButtonsState[i];
            mShowPatternEditorButtonSceneNumbers[i] = mShowPatternEditorButtonSceneNumbersState[i];
            mBtnShowPatternEditorResIds[i] = mBtnShowPatternEditorResIdsState[i];
            if (mShowPatternEditorButtons[i] != null) {
                mShowPatternEditorButtons[i].setTag(mShowPatternEditorTagsState[i]);
            }
        }

        super.restorePadsState();
    }

    /**
     * Overridden with an empty body, so this view loads no button bitmaps.
     */
    @Override
    public void loadButtonBitmaps() {
    }

    /**
     * Registers two callbacks with the player. The first receives the current point number in its
     * bundle under LDP_POINT_PARAMETER_KEY; the second clears code-driven highlights. Both hand
     * their work to the UI thread.
     */
    @Override
    public void initPlayerAndButtons(SoundPoolPadsPlayer soundPoolPadsPlayer) {
        super.initPlayerAndButtons(soundPoolPadsPlayer);
        soundPoolPadsPlayer.setUpdatePatternPointsRunnable(new BundleParameterRunnable() {
            @Override
            public void run() {
                // Read on the player's calling thread before posting, so the UI runnable captures
                // the value rather than reading the bundle later.
                int pointNumber = getBundle().getInt(Constants.LDP_POINT_PARAMETER_KEY);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // mFlipperScenes is nulled by recycle, so this check skips updates that
                        // arrive after teardown or while the activity finishes.
                        if (mFlipperScenes == null || mActivity.isFinishing()) return;
                        for (int i = 0; i < 24; i++) {
                            // Only pads of a configured scene are highlighted: slots 0–11 need
                            // scene A and 12–23 need scene B.
                            if ((i >= 0 && i < 12 && mIsViewPatternSceneAConfigured)
                                    || (i >= 12 && i < 24 && mIsViewPatternSceneBConfigured)) {
                                mPadButtons[i].highlightCurrentPoint(pointNumber);
                                mPadButtons[i].getLightShowPadBackground().invalidate();
                            }
                            if (mPatternEditorView != null) {
                                mPatternEditorView.highlightCurrentPoint(pointNumber);
                            }
                        }
                    }
                });
            }
        }, turnOffHighlightedByCode);
    }

    /**
     * Passed to the player as the turn-off callback. It only hops to the UI thread, where the
     * runnable below does the work.
     */
    private Runnable turnOffHighlightedByCode = new Runnable() {
        @Override
        public void run() {
            mActivity.runOnUiThread(turnOffHighlightedByCodeUiThread);
        }
    };

    private Runnable turnOffHighlightedByCodeUiThread = new Runnable() {
        @Override
        public void run() {
            if (mFlipperScenes == null || mActivity.isFinishing()) return;
            // Clears the code-driven highlight with the same per-scene gating as the point
            // highlighting.
            for (int i = 0; i < 24; i++) {
                if ((i >= 0 && i < 12 && mIsViewPatternSceneAConfigured)
                        || (i >= 12 && i < 24 && mIsViewPatternSceneBConfigured)){
                    mPadButtons[i].setIsHighlightedByCode(false);
                }
            }
        }
    };


    /**
     * Number of layout passes that still trigger scene setup. Trace when child 0 shows first: pass
     * one sets it to 1, configures A (and B with double scenes), then shows child 1. Pass two sets
     * it to 0, configures B if still needed, then shows child 0. After that the listener does
     * nothing.
     */
    private int sceneSwitchCount = 2;

    private ViewTreeObserver.OnGlobalLayoutListener mOnPadsGlobalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            if (sceneSwitchCount > 0) {
                sceneSwitchCount--;
                initScenes();
                Log.e("DP24", "Init scenes called for switch count: " + sceneSwitchCount);
                // Animations and the flip interval are cleared so these setup flips happen
                // instantly, without a visible transition.
                mFlipperScenes.setInAnimation(null);
                mFlipperScenes.setOutAnimation(null);
                mFlipperScenes.setFlipInterval(0);
                mFlipperScenes.setDisplayedChild(sceneSwitchCount);
                requestLayout();
            }
        }
    };

    /**
     * Configures only the scene currently displayed, and each scene only once. With double scenes,
     * showing child 0 configures both.
     */
    @Override
    protected void initScenes() {

        if (mFlipperScenes.getDisplayedChild() == 0) {
            if (!mIsViewPatternSceneAConfigured) {
                MiscUtils.log("call configureSceneA", false);
                configureSceneA();
                if (mIsDoubleScenes) {
                    configureSceneB();
                }
            }
        }

        if (mFlipperScenes.getDisplayedChild() == 1) {
            if (!mIsViewPatternSceneBConfigured) {
                MiscUtils.log("call configureSceneB", false);
                configureSceneB();
            }
        }
    }

    /**
     * In double-scene mode there is no switching. Otherwise every pattern-editor button is hidden
     * before the transition, and restoreButtonStatesAfterTransition shows the right ones again.
     */
    @Override
    public void switchScenes() {
        if (mIsDoubleScenes) return;
        for (Button b : mShowPatternEditorButtons) {
            if (b != null) {
                b.setVisibility(View.INVISIBLE);
            }
        }
        super.switchScenes();
    }

    /**
     * Tags are swapped first and the button references after. The net effect is that each slot
     * keeps its own tag while the button objects and scene numbers trade places, so a slot's tag
     * still names that slot's pad number for the touch listener.
     */
    @Override
    public void onSwapPads(View pad1, View pad2, boolean swapPhisic) {
        super.onSwapPads(pad1, pad2, swapPhisic);
        int pad1Number = getPadIndexFromTag(pad2);
        int pad2Number = getPadIndexFromTag(pad1);

        String tagSwap = (String)mShowPatternEditorButtons[pad1Number].getTag();
        String tagSecond = (String)mShowPatternEditorButtons[pad2Number].getTag();
        mShowPatternEditorButtons[pad1Number].setTag(tagSecond);
        mShowPatternEditorButtons[pad2Number].setTag(tagSwap);

        Button temp = mShowPatternEditorButtons[pad1Number];
        mShowPatternEditorButtons[pad1Number] = mShowPatternEditorButtons[pad2Number];
        mShowPatternEditorButtons[pad2Number] = temp;

        int tempPad = mShowPatternEditorButtonSceneNumbers[pad1Number];
        mShowPatternEditorButtonSceneNumbers[pad1Number] = mShowPatternEditorButtonSceneNumbers[pad2Number];
        mShowPatternEditorButtonSceneNumbers[pad2Number] = tempPad;
    }

    /**
     * curScene is 0-based and scene numbers are 1-based. For curScene 1, slots with scene number 2
     * show their button if the pad is in loop mode. Other buttons keep the visibility switchScenes
     * left.
     */
    @Override
    protected void restoreButtonStatesAfterTransition(int curScene) {
        for (int i = 0; i < mShowPatternEditorButtonSceneNumbers.length; i++) {
            if (mShowPatternEditorButtonSceneNumbers[i] == curScene + 1) {
                if (mPadButtons[i].isLoopMode()) {
                    mShowPatternEditorButtons[i].setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The flag is set after the base finishes, so highlighting and areScenesConfigured only see a
     * fully configured scene.
     */
    @Override
    protected void configureSceneA() {
        super.configureSceneA();
        mIsViewPatternSceneAConfigured = true;
    }

    @Override
    protected void configureSceneB() {
        super.configureSceneB();
        mIsViewPatternSceneBConfigured = true;
    }

    /**
     * Positions the slot's button over its pad, then attaches the long-press listener. Requires
     * the container set by initLayout.
     */
    @Override
    protected void configurePatternViewsForPad(int padIndex) {
        setLayoutBtnShowPatternEditor(padIndex);

        mShowPatternEditorButtons[padIndex].setOnTouchListener(onShowPatternEditorTouchListener);
    }

    /**
     * Maps the player's pad color 1–4 to a resource color. Any other value leaves 0, a fully
     * transparent color int, for the background and the done button.
     */
    private void showPatternEditorForPad(int padNumber) {
        Rect btnRect = mPadButtons[padNumber].getGlobalVisibleRect();

        int padColor = 0;
        switch (mSoundPoolPadsPlayer.getPadColor(padNumber)) {
            case 1: {
                padColor = getResources().getColor(R.color.ldp_color_blue);
                break;
            }
            case 2: {
                padColor = getResources().getColor(R.color.ldp_color_green);
                break;
            }
            case 3: {
                padColor = getResources().getColor(R.color.ldp_color_orange);
                break;
            }
            case 4: {
                padColor = getResources().getColor(R.color.ldp_color_purple);
                break;
            }
            default:
                break;
        }

        // The full-size frame starts exactly over the pad's on-screen rect, and the buttons
        // container is hidden while the editor is open.
        mViewPatternEditorInFullSize.setBackgroundColor(padColor);

        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams)mViewPatternEditorInFullSize.getLayoutParams();
        param = LayoutHelper.getFrameLayoutParamsBasedOnRect(param, btnRect, 0);
        mViewPatternEditorInFullSize.setLayoutParams(param);
        mViewPatternEditorInFullSize.setVisibility(View.VISIBLE);
        mShowPatternEditorButtonsContainer.setVisibility(View.INVISIBLE);

        // Captured so the animation can shrink the margins from their starting values. Example:
        // left margin 300 and display width 1080 at time 0.5 give margin 150, width 540 and alpha
        // 0.5. At time 1 the margin is 0 and the frame spans the display.
        final int origLeftMargin = param.leftMargin;
        final int origTopMargin = param.topMargin;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        final float newWidth = displaymetrics.widthPixels;
        final float newHeight = displaymetrics.heightPixels;

        // grow the editor from the pad's rect to full screen while fading it in
        Animation animatePepe = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mViewPatternEditorInFullSize.getLayoutParams();

                layoutParams.leftMargin = (int)(origLeftMargin * (1.0f - interpolatedTime));
                layoutParams.topMargin = (int)(origTopMargin * (1.0f - interpolatedTime));

                layoutParams.width = (int) (newWidth*interpolatedTime);
                layoutParams.height = (int) (newHeight*interpolatedTime);

                mViewPatternEditorInFullSize.setLayoutParams(layoutParams);
                mViewPatternEditorInFullSize.setAlpha(1.0f * interpolatedTime);
                mViewPatternEditorInFullSize.requestLayout();
            }
        };

        animatePepe.setDuration(200);

        // A new editor is built for each opening. The pad number is passed 1-based, and
        // closePatternEditor subtracts 1 to find the pad again.
        mPatternEditorView = new PatternEditorView(getContext());
        mPatternEditorView.setSoundPoolPadsPlayerInsatnce(mSoundPoolPadsPlayer);
        mPatternEditorView.initView(mActivity);
        Runnable onClickRunnable = new Runnable() {
            @Override
            public void run() {
                closePatternEditor();
            }
        };
        mPatternEditorView.setClosePatternEditonRunnable(onClickRunnable);
        mPatternEditorView.setRelatedPadNumber(padNumber + 1);
        mPatternEditorView.setPatterns(mPadButtons[padNumber].getPatterns());
        mPatternEditorView.setDoneButtonColor(padColor);
        mPatternEditorView.manualLayout();
        mPatternEditorView.setActivePattern(mPadButtons[padNumber].getActivePattern());
        // -1 is MATCH_PARENT for both dimensions, so the editor fills the animated frame.
        mViewPatternEditorInFullSize.addView(mPatternEditorView, new FrameLayout.LayoutParams(-1, -1));

        mViewPatternEditorInFullSize.startAnimation(animatePepe);
    }

    /**
     * Pads are updated only when the mode actually changes.
     */
    public void setPitchMode(boolean isPitchMode) {
        if (mIsPitchMode != isPitchMode) {
            mIsPitchMode = isPitchMode;
            for (int i = 0; i < 24; i++) {
                mPadButtons[i].setIsPitchMode(mIsPitchMode);
            }
        }
    }

    /**
     * Writes the edited patterns and the active pattern back to the related pad. It then fades the
     * frame out over 300 ms and only hides it and restores the buttons container when the fade
     * ends. The editor view itself is removed immediately.
     */
    private void closePatternEditor() {

        int relatedPadNumber = mPatternEditorView.getRelatedPadNumber() - 1;
        mPadButtons[relatedPadNumber].setPatterns(mPatternEditorView.getPatterns());
        mPadButtons[relatedPadNumber].setActivePattern(mPatternEditorView.getActivePattern(), relatedPadNumber, mSoundPoolPadsPlayer);

        mViewPatternEditorInFullSize.animate().alpha(0.0f).setDuration(300).setListener(
            new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mViewPatternEditorInFullSize.setVisibility(View.GONE);
                    mShowPatternEditorButtonsContainer.setVisibility(View.VISIBLE);
                }
            }
        );

        mViewPatternEditorInFullSize.removeView(mPatternEditorView);
    }

    // long press on the button scales it up, then opens the pattern editor for its pad
    private OnTouchListener onShowPatternEditorTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The tag holds the 1-based pad number as text: tag "5" gives pad index 4.
            int padNumber = Integer.parseInt(v.getTag().toString()) - 1;

            Animation translateZ
                    = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            translateZ.setDuration(
                    mActivity.getResources()
                            .getInteger(R.integer.ldp_pattern_long_click_show_pattern_editor_duration));
            mRunnableShowPatternEditor = new Runnable() {
                @Override
                public void run() {
                    showPatternEditorForPad(padNumber);
                }
            };
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    v.startAnimation(translateZ);
                    mHandlerShowPatternEditor.postDelayed(mRunnableShowPatternEditor, translateZ.getDuration());
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_CANCEL: {
                    // A new runnable is built for each event, so every pending callback on this
                    // handler is removed at once. Releasing before the duration ends therefore
                    // cancels the opening.
                    mHandlerShowPatternEditor.removeCallbacksAndMessages(null);
                    v.clearAnimation();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    break;
                }
                default: {
                    break;
                }
            }

            return false;
        }
    };

    /**
     * Looks the button up by the slot's res id. If it is missing, null is stored and nothing is
     * positioned.
     */
    private void setLayoutBtnShowPatternEditor(int padNumber) {
        Button btn =
                (Button)mShowPatternEditorButtonsContainer.findViewById(mBtnShowPatternEditorResIds[padNumber]);
        if (btn == null) {
            mShowPatternEditorButtons[padNumber] = btn;
            return;
        }

        Rect padRect = mPadButtons[padNumber].getGlobalVisibleRect();
        Rect pagerRect = new Rect();
        mViewSceneA.getGlobalVisibleRect(pagerRect);
        Rect patternEditorButtonRect = new Rect();
        btn.getGlobalVisibleRect(patternEditorButtonRect);


        int padAsPagerButtonsShiftY = getResources()
                .getDimensionPixelSize(R.dimen.ldp_show_patter_editor_button_shift_y);

        // place the button at the pad's top right corner, relative to scene A
        padRect.top = padRect.top - pagerRect.top + padAsPagerButtonsShiftY;
        padRect.bottom = padRect.top + patternEditorButtonRect.height();
        padRect.left += padRect.width() - (int)(patternEditorButtonRect.width() * 0.9);
        padRect.right = padRect.left + patternEditorButtonRect.width();

        int padAsPagerShiftY = 0;

        padRect.top -= padAsPagerShiftY;
        padRect.bottom -= padAsPagerShiftY;

        FrameLayout.LayoutParams btnLayoutParams =
                (FrameLayout.LayoutParams) btn.getLayoutParams();
        btn.setLayoutParams(
                LayoutHelper.getFrameLayoutParamsBasedOnRect(btnLayoutParams, padRect, 0));
        // The button starts hidden and becomes visible only when its pad enters loop mode.
        btn.setVisibility(View.GONE);

        mShowPatternEditorButtons[padNumber] = btn;
    }

    /**
     * Takes a 1-based pad number and toggles that pad. Turning loop mode off clears its sequence
     * and hides the button; turning it on shows the button. Afterwards the top menu loop state and
     * the view's loop flag are reset, so each arming toggles one pad.
     */
    private void switchLoopModeForPad(final int padNumber) {
        int visibility = View.VISIBLE;
        boolean isLoopMode = true;
        if (mPadButtons[padNumber - 1].isLoopMode()) {
            mSoundPoolPadsPlayer.getSequencerData().setEmptySequence(padNumber - 1);
            visibility = View.GONE;
            isLoopMode = false;
        }
        mPadButtons[padNumber - 1].setIsLoopMode(isLoopMode);
        mShowPatternEditorButtons[padNumber - 1].setVisibility(visibility);

        mTopMenuView.resetLoopMenuState();
        setIsLoopMode(false);
    }

    public void setIsLoopMode(boolean loopMode) {
        mIsLoopMode = loopMode;
    }

    public boolean getIsLoopMode() {
        return mIsLoopMode;
    }

    /**
     * The base passes a 0-based index, while switchLoopModeForPad expects 1-based.
     */
    @Override
    protected void switchLoopModeForPadOnActionUp(int padNumber) {
        switchLoopModeForPad(padNumber + 1);
    }

    /**
     * Only pads currently in loop mode get their sequence cleared and their button set to GONE.
     */
    public void setLoopModesOff() {
        for (int i = 0; i < mPadButtons.length; i++) {
            if (mPadButtons[i].isLoopMode()) {
                mSoundPoolPadsPlayer.getSequencerData().setEmptySequence(i);
                mPadButtons[i].setIsLoopMode(false);
                mShowPatternEditorButtons[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears sequences of looping pads, then marks every pad off. The final visibility of every
     * existing button is INVISIBLE.
     */
    @Override
    protected void loopModeTurnOff() {
        setLoopModesOff();
        resetLoopModes();
    }

    public void resetLoopModes() {
        for (int i = 0; i < mPadButtons.length; i++) {
            mPadButtons[i].setIsLoopMode(false);
            if (mShowPatternEditorButtons[i] != null) {
                mShowPatternEditorButtons[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * mIsRecycled is set before anything else, so the main-container layout listener returns early
     * from then on. Nulling mFlipperScenes makes the player-driven UI runnables skip their work.
     */
    @Override
    public void recycle() {

        mIsRecycled = true;
        MiscUtils.log("[ScenesPadsView] starting to recycle", false);
        super.recycle();

        if (mDragAndDropLayout != null) {
            mDragAndDropLayout.recycle();
            mDragAndDropLayout = null;
        }
        mFlipperScenes = null;
        mLayoutScenes = null;
        mBottomBannerContainer = null;
        mDragAndDropLayout = null;
        mScenesContainerLayout = null;
        mScenesAnimationListener = null;
        mViewPatternEditorInFullSize = null;
        if (mPatternEditorView != null) {
            mPatternEditorView.recycle();
        }
        mPatternEditorView = null;
        mShowPatternEditorButtonsContainer = null;
        mAdView = null;
        mActivity = null;
    }

    /**
     * True only after both configureSceneA and configureSceneB have run.
     */
    public boolean areScenesConfigured() {
        return mIsViewPatternSceneAConfigured && mIsViewPatternSceneBConfigured;
    }
}
