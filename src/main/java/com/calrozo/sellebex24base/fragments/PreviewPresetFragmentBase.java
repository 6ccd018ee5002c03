/*
 * Abstract preview screen for one preset, built as a view that inflates its own layout and wires
 * the toolbar, the buy, login and open buttons, and the audio controls. Almost every handler reads
 * the shared state mDataSet plus mPresetIndex, so a valid index must be set through setPresetIndex
 * before those handlers run. Subclasses fill the screen through updatePresetInfo, which runs again
 * after server, download and preset-list callbacks. A scroll listener swaps the toolbar between a
 * transparent and a solid style, and a polling thread moves the audio position lines. Sharing goes
 * through one static link object that every instance shares.
 */
package com.calrozo.sellebex24base.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24configs.ServerWorkerTaskResult;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSet;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSetProvider;
import com.calrozo.sellebex24configs.youtubePlaylistEngine.YoutubeVideoView;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.yelp.android.webimageview.WebImageView;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.SharingHelper;
import io.branch.referral.util.LinkProperties;
import io.branch.referral.util.ShareSheetStyle;

/**
 * Subclasses must implement updatePresetInfo and preloadAudioPreviewAndPlay, and they must assign
 * the header views that the scroll listener measures.
 */
public abstract class PreviewPresetFragmentBase extends AbstractLoginMenuFragment{

    protected Toolbar mToolbar;

    /**
     * Fields with initializers, such as the three click handler fields and mDataSet = null, are
     * set after super returns and before this body runs. So the listeners passed below are not
     * null, and the assignments made in this body are not overwritten.
     */
    public PreviewPresetFragmentBase(Context context) {
        super(context);

        View root = inflate(context, R.layout.fragment_preview_preset, this);
        mToolbar = findViewById(R.id.preview_preset_toolbar);
        mToolbar.inflateMenu(R.menu.toolbar_menu_preset_preview);

        mButtonDownload = root.findViewById(R.id.preset_preview_button_download);
        mButtonBuy = root.findViewById(R.id.preset_preview_button_buy);
        mButtonLoginToBuy = root.findViewById(R.id.preset_preview_button_login_to_buy);
        mButtonOpen = root.findViewById(R.id.preset_preview_button_open);
        mProgressBar = root.findViewById(R.id.preset_preview_progress_bar);
        mAudioPlayButton = root.findViewById(R.id.preset_preview_audio_play_button);
        mAudioPauseButton = root.findViewById(R.id.preset_preview_audio_pause_button);
        mAudioProgressBar = root.findViewById(R.id.preset_preview_audio_progress_bar);
        mAudioPreviewPositionLine = root.findViewById(R.id.preset_preview_audio_position_line);
        mAudioPreviewDuration = root.findViewById(R.id.preset_preview_audio_duration);
        mAudioRichPlayButton = root.findViewById(R.id.preset_rich_preview_audio_play_button_rich);
        mAudioRichPauseButton = root.findViewById(R.id.preset_rich_preview_audio_pause_button_rich);
        mAudioRichProgressBar = root.findViewById(R.id.preset_rich_preview_audio_progress_bar_rich);
        mAudioPreviewRichPositionLine = root.findViewById(R.id.preset_rich_preview_audio_position_line_rich);
        mYoutubeView = root.findViewById(R.id.preset_preview_video_view);

        // click handlers
        mButtonBuy.setOnClickListener(buyButtonClickHandler);
        mButtonOpen.setOnClickListener(openButtonClickHandler);
        mButtonLoginToBuy.setOnClickListener(loginToBuyButtonClickHandler);
        mToolbar.setNavigationOnClickListener(getDefaultOnClickBackListener());

        // Every menu click is consumed by returning true. The favourites branch reads the current
        // state from the activity and flips it: icon first, then the stored favourites, then the
        // analytics event.
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.toolbar_share_button) {
                    // The listener ignores its view argument, so null is passed.
                    onBranchShareClickListener.onClick(null);
                } else if (item.getItemId() == R.id.toolbar_favorites_button) {
                    String presetId = mDataSet. getPresetConfigInfo(mPresetIndex).getId();
                    if (getMainActivity().isPresetFavourite(presetId)) {
                        changeFavIcon(false);
                        getMainActivity().removePresetFromFavourites(presetId);
                        GoogleAnalyticsUtil.trackRemoveFromFavouritePreset(getContext(),
                                mDataSet.getPresetConfigInfo(mPresetIndex).getName());
                    } else {
                        changeFavIcon(true);
                        getMainActivity().addPresetToFavourites(presetId);
                        GoogleAnalyticsUtil.trackAddToFavouritePreset(getContext(),
                                mDataSet.getPresetConfigInfo(mPresetIndex).getName());
                    }
                }
                return true;
            }
        });

        // When BUILD_VERSION is 1 the share item is hidden, and initBranchUniversalObject builds
        // no link object for that build either.
        if (VersionConfig.BUILD_VERSION == 1) {
            Menu menu = mToolbar.getMenu();
            MenuItem item = menu.findItem(R.id.toolbar_share_button);
            item.setVisible(false);
        }

        // Load shared dataset
        mDataSet = PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(getMainActivity());

        // apply info if ready
        if (mPresetIndex != -1) {
            onPresetInfoReady();
        }

        mToolbar.setBackgroundColor(Color.TRANSPARENT);

        // Distinguish between collapsed and expanded toolbar
        mScrollView = root.findViewById(R.id.preview_preset_scroll_view);
        // The listener does nothing until a preset index is set. It reads mBackgroundImage,
        // mCoverImage and mPresetTitle, which this class never assigns, so those must be set
        // before a preset is shown and the user scrolls.
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (mPresetIndex == -1) {
                    return;
                }

                int scrollY = mScrollView.getScrollY();
                if (scrollY < 0) {
                    scrollY = 0;
                }

                float maxScroll;
                int toolbarHeight;
                // The distance the header can scroll before its lower edge reaches the top is the
                // background height minus the cover height (rich preview) or minus the title
                // height.
                if (mHasRichPreview) {
                    maxScroll =
                            mBackgroundImage.getHeight() -
                                    mCoverImage.getHeight();
                    toolbarHeight = getResources().getDimensionPixelSize(R.dimen.ldp_top_menu_height);
                } else {
                    maxScroll =
                            mBackgroundImage.getHeight() -
                                    mPresetTitle.getHeight();
                    toolbarHeight = getResources().getDimensionPixelSize(R.dimen.ldp_top_menu_height);
                }

                // The toolbar turns solid one and a half toolbar heights before that limit.
                // Example: background 900 px, cover 300 px, toolbar 56 px gives maxScroll 600, and
                // the threshold is (int)(600 - 84) = 516, so scrollY 520 switches to the solid
                // style.
                if (scrollY > (int)(maxScroll - toolbarHeight * 1.5f)) {
                    // mAreIconsBlack makes each branch run once per crossing of the threshold
                    // rather than on every scroll event.
                    if (!mAreIconsBlack) {
                        mAreIconsBlack = true;
                        // change toolbar background and icons
                        mToolbar.setBackgroundColor(getResources().getColor(R.color.ldp_dp24_color_main));
                        if (VersionConfig.BUILD_VERSION != 1) {
                            mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
                            // The flag is already updated, so the favourite icon picks the dark
                            // variant.
                            changeFavIcon();
                        } else {
                            // For BUILD_VERSION 1 the flag is reset to false, so this branch runs
                            // again on every scroll event past the threshold.
                            mAreIconsBlack = false;
                        }
                        setToolbarIcon(R.id.toolbar_share_button, R.drawable.ic_share_black_24dp);
                    }
                } else {
                    if (mAreIconsBlack) {
                        mAreIconsBlack = false;
                        mToolbar.setBackgroundColor(Color.TRANSPARENT);
                        if (VersionConfig.BUILD_VERSION != 1) {
                            mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
                            changeFavIcon();
                        }
                        setToolbarIcon(R.id.toolbar_share_button, R.drawable.ic_share_white_24dp);
                    }
                }
            }
        });

        mButtonArtistInfo = root.findViewById(R.id.preset_preview_artist_info_button);
    }

    /**
     * The menu item with menuId must be in the inflated toolbar menu; findItem returns null
     * otherwise and setIcon then fails.
     */
    protected void setToolbarIcon (int menuId, int iconId) {
        Menu menu = mToolbar.getMenu();
        MenuItem item = menu.findItem(menuId);
        item.setIcon(getResources().getDrawable(iconId));
    }

    protected Button mButtonDownload;
    protected Button mButtonBuy;
    protected Button mButtonLoginToBuy;
    protected Button mButtonOpen;
    protected ProgressBar mProgressBar;
    protected ImageButton mAudioPlayButton;
    protected ImageButton mAudioPauseButton;
    protected ProgressBar mAudioProgressBar;
    protected View mAudioPreviewPositionLine;
    protected TextView mAudioPreviewDuration;
    protected ImageButton mAudioRichPlayButton;
    protected ImageButton mAudioRichPauseButton;
    protected ProgressBar mAudioRichProgressBar;
    protected View mAudioPreviewRichPositionLine;
    protected YoutubeVideoView mYoutubeView;
    protected ScrollView mScrollView;
    protected TextView mButtonArtistInfo;

    /**
     * Holds the config list that mPresetIndex indexes into. It is replaced wholesale by
     * onPresetsListWorkerTaskSuccess.
     */
    protected PresetsDataSet mDataSet = null;
    /**
     * -1 means no preset is selected yet; the scroll listener, onDetachedFromWindow and
     * onRestoreInstanceState test for it.
     */
    protected int mPresetIndex = -1;
    protected String mPresetName;

    protected Bitmap mCoverImageBitmap = null;
    protected Bitmap mBackgroundBitmap = null;
    /**
     * Set once the view leaves the window, after the progress thread is stopped and the player is
     * released.
     */
    protected boolean mIsDetached = false;

    // rich prev views
    protected FrameLayout mHeaderContainer;
    protected WebImageView mCoverImage;
    protected WebImageView mBackgroundImage = null;
    protected TextView mPresetTitle;
    LinearLayout mAudioPreviewContainer = null;
    LinearLayout mPreviewHeaderContainer = null;
    protected FrameLayout mPresetPreviewHeaderContainer;

    /**
     * Polls the player and moves the position lines; stopped in onDetachedFromWindow.
     */
    protected UpdateProgressBarThread mUpdateProgressBarThread = null;
    protected MediaPlayer mAudioPlayer = null;
    protected String mLastAudioPreviewUrl = "";
    protected String mLastVideoId = "";
    protected String mLastPresetName = "";

    /**
     * Tracks whether the toolbar is in its solid style with dark icons. changeFavIcon reads it to
     * pick the icon colour.
     */
    private boolean mAreIconsBlack = false;

    protected boolean mHasRichPreview = false;

    protected int mMediaPlayerLoadingErrorCode = 1;

    protected boolean mMediaPlayerStartedByUser = false;


    /**
     * Starts an asynchronous load of the current preset into the player, then switches the
     * activity to fragment index 0 without waiting for the load.
     */
    View.OnClickListener openButtonClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MiscUtils.log("preset preview openButtonClickHandler", false);
            GoogleAnalyticsUtil.trackOpenPresetInPlayer(getContext(),
                    mDataSet.getPresetConfigInfo(mPresetIndex).getName());
            MiscUtils.log("Loading preset by rich preview open click.", false);
            getMainActivity().loadSoundPoolPlayerPresetAsync(mDataSet.getPresetConfigInfo(mPresetIndex), null, true, false);
            getMainActivity().replaceFragment(0, false);
        }
    };

    /**
     * A soft-logged-out user or one short of coins is sent to fragment index 4, with the preset
     * index in the bundle under "presetIndex". The shortfall is recomputed for the analytics
     * event. Only users with enough coins see the confirm dialog.
     */
    View.OnClickListener buyButtonClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MiscUtils.log("preset preview buyButtonClickHandler", false);

            PresetConfigInfo presetConfigInfo = mDataSet.getPresetConfigInfo(mPresetIndex);

            if (getMainActivity().isSoftLogout() || (getInsufficientCoinsAmount() != 0)) {
                Bundle bundle = new Bundle();
                bundle.putInt("presetIndex", mPresetIndex);
                getMainActivity().replaceFragment(4, false, bundle);
                GoogleAnalyticsUtil.trackNotEnoughCoinsToPurchasePreset(getContext(),
                        presetConfigInfo.getName(), getInsufficientCoinsAmount());
                return;
            }

            showConfirmDialog(presetConfigInfo);
        }
    };

    /**
     * Outside BUILD_VERSION 1 this opens fragment index 3 and logs the attempt; in that build it
     * only shows a toast.
     */
    View.OnClickListener loginToBuyButtonClickHandler = v -> {
        if (VersionConfig.BUILD_VERSION != 1) {
            MiscUtils.log("preset preview loginToBuyButtonClickHandler", false);
            getMainActivity().replaceFragment(3, false);
            PresetConfigInfo presetConfigInfo = mDataSet.getPresetConfigInfo(mPresetIndex);
            GoogleAnalyticsUtil.trackNotLoggedInToPurchasePreset(getContext(),
                    presetConfigInfo.getName());
        } else {
            ToastFactory.makeText(getContext(), "Login functionality will be added soon", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Stops the polling thread and releases the player so neither outlives the view. It closes the
     * preset view event that onPresetInfoReady opened, using the same uncollapsed desktop URL.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mIsDetached = true;
        if (mUpdateProgressBarThread != null) {
            mUpdateProgressBarThread.finish();
        }

        if (mAudioPlayer != null) {
            mAudioPlayer.release();
        }

        if (mPresetIndex != -1 && mDataSet != null) {
            PresetConfigInfo presetConfigInfo = mDataSet.getPresetConfigInfo(mPresetIndex);
            GoogleAnalyticsUtil.logFirebasePresetViewActionEnd(
                    presetConfigInfo.getName(),
                    getPresetDesktopUrl(presetConfigInfo));
        }
    }

    /**
     * Runs off the UI thread and posts one update to the UI thread about every 50 ms until finish
     * is called. It is created and started outside this class.
     */
    class UpdateProgressBarThread extends Thread {
        private float maxWidth, maxWidthRich;

        /**
         * volatile so the flag written by finish on the UI thread is seen by the polling loop
         * without locking.
         */
        volatile boolean isFinishing = false;

        public void finish() {
            isFinishing = true;
        }

        @Override
        public void run() {
            while (!isFinishing) {
                getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // An update may already be queued when finish is called, so each posted
                        // update checks the flag again before touching views or the player.
                        if (isFinishing) {
                            return;
                        }

                        // The container widths are measured again on every tick, so the lines
                        // follow layout changes; both containers must exist in the inflated
                        // layout.
                        LinearLayout parentLayout = PreviewPresetFragmentBase.this.findViewById(R.id.preset_audio_preview_container);
                        mPresetPreviewHeaderContainer = PreviewPresetFragmentBase.this.findViewById(R.id.preset_preview_header_container);
                        maxWidth = parentLayout.getMeasuredWidth();
                        maxWidthRich = mPresetPreviewHeaderContainer.getMeasuredWidth();

                        if (mAudioPlayer == null) {
                            mAudioPreviewPositionLine.setVisibility(View.GONE);
                            return;
                        }

                        float elapsed = mAudioPlayer.getCurrentPosition();
                        float fullDuration = mAudioPlayer.getDuration();
                        // Line width is the container width scaled by the played fraction.
                        // Example: a 400 px container at 15000 of 30000 ms gives a 200 px line.
                        int progress = (int) (maxWidth * elapsed / fullDuration);
                        int progressRich = (int) (maxWidthRich * elapsed / fullDuration);

                        mAudioPreviewPositionLine.getLayoutParams().width = progress;
                        mAudioPreviewPositionLine.requestLayout();

                        mAudioPreviewRichPositionLine.getLayoutParams().width = progressRich;
                        mAudioPreviewRichPositionLine.requestLayout();

                        // Despite its name, secElapsed holds the remaining time. The cast
                        // truncates the float difference before the integer division. Example:
                        // 65000 ms left gives 65 s, so 1 min and 5 s, shown as "1:05"; 15000 ms
                        // left shows "0:15".
                        int secElapsed = (int) (fullDuration - elapsed) / 1000;
                        int minElapsed = secElapsed / 60;
                        secElapsed = secElapsed % 60;

                        // Seconds below ten are padded with a zero so the text reads m:ss.
                        if (secElapsed < 10) {
                            mAudioPreviewDuration.setText(minElapsed + ":0" + secElapsed);
                        } else {
                            mAudioPreviewDuration.setText(minElapsed + ":" + secElapsed);
                        }
                    }
                });

                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                }
            }
        }
    }

    @Override
    public void onServerWorkerTaskCompleted(ServerWorkerTaskResult result) {
        super.onServerWorkerTaskCompleted(result);
        updatePresetInfo(0);
    }

    @Override
    public void onPresetDownloadCompleted() {
        updatePresetInfo(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
            // Pausing leaves the player prepared, so the play button can resume from the same
            // position.
            mAudioPlayer.pause();
            setAudioPlayButtonVisible();
        }
    }

    @Override
    public boolean onPresetsListWorkerTaskSuccess(PresetsDataSet dataSet) {
        super.onPresetsListWorkerTaskSuccess(dataSet);
        mDataSet = dataSet;
        updatePresetInfo(0);
        return true;
    }

    /**
     * Picks one of four star icons: filled or outline by favourite state, black or white by the
     * toolbar style.
     */
    protected void changeFavIcon(boolean toActive) {
        if (toActive) {
            if (mAreIconsBlack) {
                setToolbarIcon(R.id.toolbar_favorites_button, R.drawable.ic_star_black_24dp);
            } else {
                setToolbarIcon(R.id.toolbar_favorites_button, R.drawable.ic_star_white_24dp);
            }
        } else {
            if (mAreIconsBlack) {
                setToolbarIcon(R.id.toolbar_favorites_button, R.drawable.ic_star_border_black_24dp);
            } else {
                setToolbarIcon(R.id.toolbar_favorites_button, R.drawable.ic_star_border_white_24dp);
            }
        }
    }


    /**
     * Stores the index. The favourite icon, the view-start event, the share object and the screen
     * refresh run only if the dataset is loaded; otherwise onPresetsListWorkerTaskSuccess
     * refreshes the screen once it is.
     */
    public void setPresetIndex(int presetIndex) {
        mPresetIndex = presetIndex;
        if (mDataSet != null) {
            onPresetInfoReady();
            String presetId = mDataSet.getPresetConfigInfo(mPresetIndex).getId();
            initBranchUniversalObject(getContext(), mDataSet, presetId);
            updatePresetInfo(0);
        }
    }

     /**
      * Needs a loaded dataset and a valid index. It opens the view event that onDetachedFromWindow
      * closes.
      */
     private void onPresetInfoReady() {
         PresetConfigInfo presetConfigInfo = mDataSet.getPresetConfigInfo(mPresetIndex);
         changeFavIcon(getMainActivity().isPresetFavourite(presetConfigInfo.getId()));
         GoogleAnalyticsUtil.logFirebasePresetViewActionStart(
                 presetConfigInfo.getName(),
                 getPresetDesktopUrl(presetConfigInfo)
                 );
     }

    /**
     * Reads the favourite state from the activity each time, so the icon matches changes made
     * elsewhere.
     */
    private void changeFavIcon() {
        String presetId = mDataSet. getPresetConfigInfo(mPresetIndex).getId();
        changeFavIcon(getMainActivity().isPresetFavourite(presetId));
    }

    /**
     * Returns how many coins the user lacks, or 0 when the balance covers the price. Example:
     * price "50" with 30 coins returns 20; 60 coins returns 0. A price that is not an integer
     * string makes parseInt throw NumberFormatException.
     */
    protected int getInsufficientCoinsAmount() {
        String presetPriceStr = mDataSet.getPresetConfigInfo(mPresetIndex).getPrice();
        int coins = LocalUserData.getCoins();
        if (coins < Integer.parseInt(presetPriceStr)) {
            return Integer.parseInt(presetPriceStr) - coins;
        }
        return 0;
    }

    private void showConfirmDialog(PresetConfigInfo presetConfigInfo) {
        // The same listener serves both buttons and branches on which one was pressed.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which){
                // The purchase starts asynchronously. The buy button is swapped for the progress
                // bar until a later callback refreshes the screen.
                case DialogInterface.BUTTON_POSITIVE:
                    GoogleAnalyticsUtil.trackStartPurchasePreset(getContext(),
                            presetConfigInfo.getName(), Long.parseLong(presetConfigInfo.getPrice()));
                    getMainActivity().purchasePreset(
                            presetConfigInfo.getPrice(),
                            presetConfigInfo.getPaidPresetId(),
                            presetConfigInfo.getName());
                    mButtonBuy.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.VISIBLE);
                    dialog.dismiss();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        };

        String mBuyText = getResources().getString(R.string.preset_buy_confirm_main_text,
                presetConfigInfo.getName(),
                Integer.parseInt(presetConfigInfo.getPrice()));

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(mBuyText)
                .setPositiveButton(getResources().getString(R.string.preset_buy_yes), dialogClickListener)
                .setNegativeButton(getResources().getString(R.string.preset_buy_no), dialogClickListener)
                .setTitle(getResources().getString(R.string.preset_buy_confirm)).show();
    }

    /**
     * These three methods each leave exactly one of progress bar, pause button and play button
     * visible, in both the plain and the rich audio controls.
     */
    protected void setAudioPlayButtonVisible() {
        setAudioProgressBarVisibility(View.GONE);
        setAudioPauseButtonVisibility(View.GONE);
        setAudioPlayButtonVisibility(View.VISIBLE);
    }

    protected void setAudioPauseButtonVisible() {
        setAudioProgressBarVisibility(View.GONE);
        setAudioPauseButtonVisibility(View.VISIBLE);
        setAudioPlayButtonVisibility(View.GONE);
    }

    protected void setAudioProgressBarVisible() {
        setAudioProgressBarVisibility(View.VISIBLE);
        setAudioPauseButtonVisibility(View.GONE);
        setAudioPlayButtonVisibility(View.GONE);
    }

    /**
     * Each visibility setter drives the plain control and its rich copy together so the two stay
     * in step.
     */
    protected void setAudioProgressBarVisibility(int visibility) {
        mAudioProgressBar.setVisibility(visibility);
        mAudioRichProgressBar.setVisibility(visibility);
    }

    protected void setAudioPlayButtonVisibility(int visibility) {
        mAudioPlayButton.setVisibility(visibility);
        mAudioRichPlayButton.setVisibility(visibility);
    }

    protected void setAudioPauseButtonVisibility(int visibility) {
        mAudioPauseButton.setVisibility(visibility);
        mAudioRichPauseButton.setVisibility(visibility);
    }


    /**
     * Every call in this class passes 0 as configId.
     */
    protected abstract void updatePresetInfo(int configId);
    protected abstract void preloadAudioPreviewAndPlay(boolean previewAudio);


    private static final String SAVE_STATE_PRESET_INDEX = "PreviewPresetFragmentBase_saveStatePresetIndex";
    /**
     * Static, so it is shared by all instances: the last initBranchUniversalObject call wins, and
     * clenup clears it for all of them.
     */
    static BranchUniversalObject mBranchUniversalObject;

    /**
     * Lowercases the name and replaces each character outside a-z and 0-9 with a dash. Example:
     * "Deep House #2" becomes "deep-house--2" appended to the configured prefix.
     */
    public static String getPresetDesktopUrl(PresetConfigInfo presetInfo) {
        return Settings.LDP_BRANCH_SHARE_PRESET_DESKTOP_URL + presetInfo.getName().toLowerCase().replaceAll("[^a-z0-9]", "-");
    }

    /**
     * Needs initBranchUniversalObject to have run first, since it uses the static object. The
     * preset is looked up by id, not by index.
     */
    public static void branchShare(Activity activity, PresetsDataSet presetsDataSet, String presetId) {

        MiscUtils.log("preset preview onBranchShareClickListener", false);

        PresetConfigInfo presetInfo = presetsDataSet.getPresetConfigInfoById(presetId);

        String desktopUrl = getPresetDesktopUrl(presetInfo);
        //Replace all duplicate dashes with one dash (for beauty)
        desktopUrl = desktopUrl.replaceAll("(-)\\1+", "-");

        LinkProperties linkProperties = new LinkProperties()
                .setChannel(activity.getString(R.string.sharing_channel))
                .setFeature("preset_sharing")
                .addControlParameter("$desktop_url", desktopUrl);

        ShareSheetStyle shareSheetStyle = new ShareSheetStyle(activity, activity.getString(R.string.share_preset_title), activity.getString(R.string.share_preset_body))
                .setCopyUrlStyle(activity.getResources().getDrawable(android.R.drawable.ic_menu_save), activity.getString(R.string.share_copy), activity.getString(R.string.share_clipboard))
                .setMoreOptionStyle(activity.getResources().getDrawable(android.R.drawable.ic_menu_search), activity.getString(R.string.share_more_options))
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.FACEBOOK)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.EMAIL);

               // Only channel selection is acted on, as an analytics event; launch, dismissal and
               // the link response are ignored.
               mBranchUniversalObject.showShareSheet(activity, linkProperties, shareSheetStyle, new Branch.BranchLinkShareListener() {
                    @Override
                    public void onShareLinkDialogLaunched() {}

                    @Override
                    public void onShareLinkDialogDismissed() {}

                    @Override
                    public void onLinkShareResponse(String sharedLink, String sharedChannel, BranchError error) {}

                    @Override
                    public void onChannelSelected(String channelName) {
                        GoogleAnalyticsUtil.trackSharePreset(activity, presetInfo.getName(), channelName);
                        MiscUtils.log("onChannelSelected: " + channelName, false);
                    }
                });

    }

    /**
     * Does nothing when BUILD_VERSION is 1, which leaves the static object unchanged. Otherwise it
     * builds the object keyed "preset/" plus the id, with the cover image as content image and
     * public indexing, and registers a view on it.
     */
    public static void initBranchUniversalObject(Context context, PresetsDataSet presetsDataSet ,String presetId) {

        if (VersionConfig.BUILD_VERSION == 1) {
            return;
        }

        PresetConfigInfo presetInfo = presetsDataSet.getPresetConfigInfoById(presetId);

        mBranchUniversalObject = new BranchUniversalObject()
                .setCanonicalIdentifier("preset/" + presetInfo.getId())
                .setTitle(context.getString(R.string.share_preset_name, presetInfo.getName()))
                .setContentImageUrl(presetInfo.getCoverImage())
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .addContentMetadata("preset_id", presetInfo.getId());

        // The description is set only when a creator name is present; an empty createdBy leaves it
        // unset.
        if (!presetInfo.getCreatedBy().equals(""))
            mBranchUniversalObject.setContentDescription(context.getString(R.string.share_created_by) + " " + presetInfo.getCreatedBy());

        mBranchUniversalObject.registerView();
    }

    /**
     * Clears the static share object; branchShare cannot run again until the object is rebuilt.
     */
    public static void clenup() {
        mBranchUniversalObject = null;
    }

    private OnClickListener onBranchShareClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Resolves the id from the current index, and branchShare looks it up again by id.
            String presetId = mDataSet.getPresetConfigInfo(mPresetIndex).getId();
            PreviewPresetFragmentBase.branchShare(getMainActivity(), mDataSet, presetId);
        }
    };

    @Override
    public void onRestoreInstanceState(Bundle savedState){
        super.onRestoreInstanceState(savedState);

        MiscUtils.log("Preset preview onRestoreInstanceState called", false);

        // The -1 default covers both a missing key and a saved unset index, so only a real index
        // restores the preset.
        if (savedState.getInt(SAVE_STATE_PRESET_INDEX, -1 ) != -1) {
            MiscUtils.log("Preset preview  has saved state", false);
            setPresetIndex(savedState.getInt(SAVE_STATE_PRESET_INDEX, -1));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves -1 when no preset was selected, which onRestoreInstanceState then skips.
        savedInstanceState.putInt(SAVE_STATE_PRESET_INDEX, mPresetIndex);
    }

}
