/*
 * Builds the main menu screen as a custom view. It shows a tabbed, pull-to-refresh list of presets
 * under a collapsing app bar with an image flipper, a drawer header with either a login prompt or
 * the user's name, coins and avatar, a bottom bar for the loaded preset, and overlays for search
 * and for creating or importing a preset. The constructor wires every view and builds the adapter
 * from the stored presets config plus custom preset folders read from disk, sorted newest first.
 * Tab changes go through selectPresetType, which stores the chosen tab in a static field and
 * reloads the adapter. Activity worker callbacks (list update, server task, login and logout)
 * refresh user info, the refresh spinner and the adapter data.
 */
package com.calrozo.sellebex24base.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.padsEditor.PadEditor;
import com.calrozo.sellebex24base.views.adapters.NewOpenPresetListAdapter;
import com.calrozo.sellebex24base.views.widgets.CustomLinearLayoutManager;
import com.calrozo.sellebex24base.views.widgets.MainMenuImageFlipper.MainMenuImageFlipperMaterial;
import com.calrozo.sellebex24base.views.widgets.PresetsSearch.PresetsSearchOverlayView;
import com.calrozo.sellebex24configs.ServerWorkerTaskResult;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSet;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSetProvider;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.myutillibrary.androidViews.TypefaceTabLayout;
import com.calrozo.myutillibrary.imageUtils.ImageProcessingUtils;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.yelp.android.webimageview.OnImageSetListener;
import com.yelp.android.webimageview.WebImageView;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

import freshApps.FreshAppsAdapter;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NewMenuFragment
        extends AbstractLoginMenuFragment {


    /**
     * Static, so it outlives this view. onDestroy saves the first visible item here, and the next
     * instance's constructor scrolls back to it.
     */
    private static int mLastVisiblePosition;
    /**
     * selectPresetType stores the tab position here after its NO_PADS_EDITOR shift, not the raw
     * mode. showSearchView treats the value 1 as a search over custom presets.
     */
    private static int mLastSelectedPresetType; //0 means all presets type
    LinearLayout mMenuContainer;
    FrameLayout mMenuContainerOverlay;
    private MainMenuImageFlipperMaterial mFlipper;
    private boolean mIsSideMenuExpanded = false;
    private RecyclerView mPresetsRecyclerView;
    private NewOpenPresetListAdapter mPresetsAdapter;
    private boolean mShouldLoadCustomPresetsList = true;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set only by a user pull-to-refresh. updateNetworkOperationStatus shows the spinner only
     * while this is true and an update task is running.
     */
    private boolean mUserStartedUpdate = false;
    private Toolbar mToolbar;
    private TypefaceTabLayout mPresetTypeSelector;
    private WebImageView mAvatarOrLogo;
    private View mLoginViewContainer;
    private TextView mTvUserName;
    private TextView mTvUserCoins;
    private LinearLayout mUserInfoBlock;
    /**
     * Swipe-to-refresh is enabled only when both flags are true. This flag is true while the
     * list's first item is fully visible. mAllowSwipeRefreshFlipper is false while the flipper's
     * horizontal list is being dragged.
     */
    private boolean mAllowSwipeRefreshPresets = true;
    private boolean mAllowSwipeRefreshFlipper = true;
    private FrameLayout mRoot;
    /**
     * Set at the end of onDestroy. The avatar download callbacks check it before touching views.
     */
    private boolean mIsDestroyed = false;
    /**
     * Tab index whose view updatePurchasedTabVisibility shows or hides.
     */
    private static final int PURCHASED_PRESETS_TAB_POSITION = 4;

    FloatingActionButton mNewPresetButton;
    private AppBarLayout mAppBar;


    /**
     * True from showCreateOrImportMenu until hideCreateOrImportMenu. onBackPressed checks it to
     * close that overlay before anything else.
     */
    private boolean mIsCreateOrImportMenuShown = false;
    private CreateOrImportPresetView mCreateOrImportPresetView;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public FrameLayout getRoot() {
        return mRoot;
    }

    public static boolean isOpenedFromTopMenu;

    /**
     * Inflates the layout into this view, then wires the drawer header, bottom bar, preset list,
     * tabs, floating button and scroll and touch coordination. Tab restore is deferred to the
     * first global layout. Steps are timed against t0 through logTime.
     */
    public NewMenuFragment(Context context){
        super(context);
        long t0 = SystemClock.elapsedRealtime();
        View v = inflate(context, R.layout.fragment_menu_new, this);

        mRoot = (FrameLayout) findViewById(R.id.main_menu_root);
        mFlipper = new MainMenuImageFlipperMaterial(getContext());
        mFlipper.setActivity(getMainActivity());

        // The login container, the login button, the user info block and the avatar all open the
        // same fragment through replaceFragment(3, false). The container is also handed to the
        // base class.
        mLoginViewContainer = getNavHeaderView().findViewById(R.id.side_menu_login_view_container);
        setLoginViewBlockContainer(mLoginViewContainer);
        mLoginViewContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().replaceFragment(3, false);
            }
        });
        mLoginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().replaceFragment(3, false);
            }
        });
        mTvUserName = (TextView) getNavHeaderView().findViewById(R.id.user_info_panel_name);
        mTvUserCoins = (TextView) getNavHeaderView().findViewById(R.id.user_info_panel_coins);
        mUserInfoBlock = (LinearLayout) getNavHeaderView().findViewById(R.id.side_menu_user_info_block);
        mUserInfoBlock.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().replaceFragment(3, false);
            }
        });
        mBottomBar = findViewById(R.id.main_menu_bottom_bar);
        mBottomBarPresetName = (TextView) findViewById(R.id.main_menu_bottom_bar_preset_name);
        mBottomBarPresetCover = (WebImageView) findViewById(R.id.main_menu_bottom_bar_image);

        mPresetsRecyclerView = (RecyclerView) v.findViewById(R.id.preset_list_recycler_view);
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.preset_list_swipe_refresh_layout);
        // A pull marks the update as user-started so the spinner may stay visible. It starts a
        // presets update only when none is running, so repeated pulls never queue a second one. It
        // then syncs the spinner to the real task state.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeRefreshLayout.setRefreshing(true);
                mUserStartedUpdate = true;
                if (!getMainActivity().isPresetsUpdateTaskInProgress()) {
                    getMainActivity().updatePresetsList();
                }
                updateNetworkOperationStatus();
            }
        });
        final LinearLayoutManager layoutManager = new CustomLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        mPresetsRecyclerView.setLayoutManager(layoutManager);

        ArrayList<File> customPresets = loadCustomPresetsList(getMainActivity());
        PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(getMainActivity());
        // The adapter starts on the static last selected type, so a rebuilt menu shows the same
        // list as before. The custom preset folders were read from disk just above.
        mPresetsAdapter = new NewOpenPresetListAdapter(
                mLastSelectedPresetType,
                PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(getMainActivity()),
                customPresets,
                getMainActivity(),
                mFlipper,
                false);
        mPresetsRecyclerView.setAdapter(mPresetsAdapter);
        mPresetsRecyclerView.scrollToPosition(mLastVisiblePosition);
        mMenuContainer = (LinearLayout) v.findViewById(R.id.menu_main_container);
        mMenuContainerOverlay = (FrameLayout) v.findViewById(R.id.main_menu_container_overlay);


        mAvatarOrLogo = (WebImageView) getNavHeaderView ().findViewById(R.id.side_menu_avatar_or_logo);
        mAvatarOrLogo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // When BUILD_VERSION is 1, avatar clicks do nothing. Below, the account views and
                // two drawer items are hidden in that case too.
                if (VersionConfig.BUILD_VERSION == 1)
                    return;

                getMainActivity().replaceFragment(3, false);

            }
        });
        // The default logo is cropped to a circle and shown while a remote avatar is loading.
        Bitmap bitmapLDP = BitmapFactory.decodeResource(getResources(), R.drawable.sidemenu_logo);
        mAvatarOrLogo.setLoadingDrawable(new BitmapDrawable(ImageProcessingUtils.makeCircleBitmap(bitmapLDP)));
        if (VersionConfig.BUILD_VERSION == 1) {
            mUserInfoBlock.setVisibility(GONE);
            mLoginViewContainer.setVisibility(GONE);
            getNavMenu().findItem(R.id.navigation_view_get_coins).setVisible(false);
            getNavMenu().findItem(R.id.navigation_view_records).setVisible(false);
        }
        logTime(t0, "init views completed");

        mPresetTypeSelector = (TypefaceTabLayout) findViewById(R.id.preset_list_type_selector);
        mPresetTypeSelector.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int value = tab.getPosition();
                // setOnlyUiTabValue is true because the tab is already selected. Passing false
                // would make selectPresetType select it again from inside the listener.
                selectPresetType(value, false, false, true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Tab 1 is relabelled first. When NO_PADS_EDITOR is set, tab 1 is then removed, which
        // shifts every later tab left by one. selectPresetType and the layout listener undo that
        // shift with their minus-one mapping.
        if(VersionConfig.BUILD_VERSION != 1) {
            mPresetTypeSelector.getTabAt(1).setText(getResources().getString(R.string.preset_selector_type_my));
        }

        if(VersionConfig.NO_PADS_EDITOR){
            mPresetTypeSelector.removeTabAt(1);
        }

        mPresetTypeSelector.setTabTextColors(
                getResources().getColor(R.color.ldp_font_color_secondary_black),
                getResources().getColor(R.color.ldp_font_color_primary_black));

        mPresetTypeSelector.setTabGravity(TabLayout.GRAVITY_CENTER);
        mPresetTypeSelector.setTabMode(TabLayout.MODE_SCROLLABLE);

        logTime(t0, "init recycler view and preset type adapter");

        mNewPresetButton = (FloatingActionButton) findViewById(R.id.preset_list_float_action_button);
        mNewPresetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!getMainActivity().checkExternalStoragePermissions(
                        6,
                        null,
                        false)){
                    return;
                }
                showCreateOrImportMenu();
            }
        });
        // The ripple is white while the finger is down and transparent once the touch ends or is
        // cancelled. Returning false leaves the event unconsumed, so the click listener still
        // runs.
        mNewPresetButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if(action == MotionEvent.ACTION_CANCEL
                        || action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_OUTSIDE){
                    mNewPresetButton.setRippleColor(Color.TRANSPARENT);
                } else {
                    mNewPresetButton.setRippleColor(Color.WHITE);
                }
                return false;
            }
        });

        mAppBar = (AppBarLayout) findViewById(R.id.preset_list_appbar);

        MiscUtils.logMemoryInfo();

        initTopMenu();

        mPresetsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // At the top of the list, refresh is allowed only if the flipper isn't being
                // dragged, and the app bar is expanded with animation. Anywhere else, refresh is
                // turned off.
                if (((LinearLayoutManager)recyclerView.getLayoutManager())
                        .findFirstCompletelyVisibleItemPosition() == 0) {
                    mAllowSwipeRefreshPresets = true;
                    // if mAllowSwipeRefreshFlipper == false and mAllowSwipeRefreshPresets == true we shouldn't start swipe to refresh Flipper
                    mSwipeRefreshLayout.setEnabled(mAllowSwipeRefreshFlipper);
                    mAppBar.setExpanded(true, true);
                } else {
                    mSwipeRefreshLayout.setEnabled(false);
                    mAllowSwipeRefreshPresets = false;
                }

                // The scrollbar appears only once the first fully visible item is past index 3. At
                // position 4 it is shown; at position 3 it is hidden.
                mPresetsRecyclerView.setVerticalScrollBarEnabled(((LinearLayoutManager) recyclerView.getLayoutManager())
                        .findFirstCompletelyVisibleItemPosition() > 3);
            }


        });

        // When a finger lifts while the list sits at its top but the app bar is partly collapsed,
        // the bar is expanded. Returning false means the list never takes over the gesture.
        mPresetsRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!isAppbarFullyExpanded()) {
                        if (((LinearLayoutManager)layoutManager).findFirstCompletelyVisibleItemPosition() == 0)
                            mAppBar.setExpanded(true, true);
                    }

                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView view, MotionEvent event) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallow) {

            }
        });
        // During down and move, the parent is told not to intercept, so a vertical container can't
        // steal the horizontal drag, and refresh is disabled. On up, both are released, and
        // refresh returns only if the list is at its top. The event is forwarded to the view
        // itself and reported as consumed.
        mFlipper.setHorizontalRecyclerViewTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        mSwipeRefreshLayout.setEnabled(false);
                        mAllowSwipeRefreshFlipper = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        mSwipeRefreshLayout.setEnabled(false);
                        mAllowSwipeRefreshFlipper = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        mAllowSwipeRefreshFlipper = true;
                        mSwipeRefreshLayout.setEnabled(mAllowSwipeRefreshPresets);
                        break;
                }
                v.onTouchEvent(event);
                return true;
            }
        });

        // Waits for the first layout so the tabs exist, then selects the saved tab. That fires
        // onTabSelected and loads the matching list. The listener removes itself only once a tab
        // is selected, so a negative saved type keeps it registered.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(mLastSelectedPresetType >= 0) {
                    int visiblePosition = mLastSelectedPresetType;
                    if(visiblePosition >= 1 && VersionConfig.NO_PADS_EDITOR) {
                        visiblePosition--;
                    }
                    TabLayout.Tab selectedTab = mPresetTypeSelector.getTabAt(visiblePosition);
                    selectedTab.select();
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        logTime(t0, "completed");

        ((MainApplication)getMainActivity().getApplication()).getTutorialWorker().setEventActions(new Runnable() {
            @Override
            public void run() {
                getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        getMainActivity().lockDrawer();
                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                getMainActivity().unlockDrawer();
            }
        });
    }

    public void selectMyPresetsTab(){
        // Selects tab index 1 directly, without the NO_PADS_EDITOR shift that selectPresetType
        // applies.
        mPresetTypeSelector.getTabAt(1).select();
    }

    public void expandAppbarInMainMenu(boolean expand) {
        // Parsed as (atTop && expand) || !expand. A false argument always expands the bar, without
        // animation. A true argument expands it only when the first item is fully visible.
        if (((LinearLayoutManager)mPresetsRecyclerView.getLayoutManager())
                .findFirstCompletelyVisibleItemPosition() == 0 && expand || !expand) {
            mAppBar.setExpanded(true, false);
        }
    }

    public boolean isAppbarFullyExpanded() {
        // A zero difference means the bar's bottom equals its height, so it isn't offset upward.
        // Height 300 and bottom 300 gives true. After a 100 pixel scroll the bottom is 200, the
        // difference is 100, and the result is false.
        return mAppBar.getHeight() - mAppBar.getBottom() == 0;
    }

    private View getNavHeaderView() {
        return getMainActivity().getNavigationView().getHeaderView(0);
    }

    private Menu getNavMenu() {
        return getMainActivity().getNavigationView().getMenu();
    }

    /**
     * When BUILD_VERSION is 1, an external picker activity is started with request code 1, and
     * only once storage permission is already granted. Otherwise the pads editor opens with the
     * given name.
     */
    public void startPresetFromScratch(String name) {
        if (VersionConfig.BUILD_VERSION == 1) {
            if(getMainActivity().checkExternalStoragePermissions(5, null, false)){
                Intent intent = new Intent("com.alcatel.music5.MEDIA_PICKER");
                getMainActivity().startActivityForResult(intent, 1);
            }
        } else {
            PadEditor.showPadsEditor(getMainActivity(), true, name);
        }
    }

    /**
     * The navigation icon opens the drawer. The window's current soft input mode is saved here so
     * closeSearchOverlay can restore it after showSearchView overrides it.
     */
    private void initTopMenu() {
        mToolbar = (Toolbar) findViewById(R.id.preset_list_toolbar);
        mToolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().openDrawerMenu();
            }
        });
        mToolbar.inflateMenu(R.menu.toolbar_main_menu);
        mSoftInputMode = ((Activity)getContext()).getWindow().getAttributes().softInputMode;
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId() == R.id.toolbar_search_button) {
                    if(!showSearchView())
                        return false;
                    return true;
                } else if (item.getItemId() == R.id.toolbar_button_feed) {
                    getTutorialWorker().tryCloseTutorial();
                    getMainActivity().replaceFragment(19, false);
                    return true;
                }
                return false;
            }
        });
    }

    private PresetsSearchOverlayView mSearchOverlay = null;

    private int mSoftInputMode;
    private Handler mSoftInputModeChangeHandler = new Handler();

    /**
     * Returns false, without side effects, when an overlay is already shown, so at most one
     * exists. ADJUST_NOTHING keeps the keyboard from resizing the menu while searching. For a
     * custom search, custom presets are indexed before the overlay is given the custom search
     * worker.
     */
    private boolean showSearchView() {
        if (mSearchOverlay != null) return false;

        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);


        boolean isCustomSearch = mLastSelectedPresetType == 1;
        if (isCustomSearch)
            getMainActivity().indexCustomPresetsInCustomSearchWorker(mPresetsAdapter.getCustomPresetsDataSet());
        mSearchOverlay = new PresetsSearchOverlayView(getContext());
        addView(mSearchOverlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mSearchOverlay.setOnCloseListener(new PresetsSearchOverlayView.OnCloseListener() {
            @Override
            public void onClose() {
                closeSearchOverlay(true);
            }
        });
        mSearchOverlay.initFields(isCustomSearch ? getMainActivity().getSearchWorkerForCustomPresets() : getMainActivity().getSearchWorker(),
                mPresetsAdapter.getCurrentDataSet(), mPresetsAdapter.getCustomPresetsDataSet(), isCustomSearch);
        return true;
    }

    public void showSearchViewAndSearch(String filter) {
        // If an overlay was already open, showSearchView returns false but mSearchOverlay is still
        // set, so the filter is applied to the existing overlay.
        showSearchView();
        mSearchOverlay.commitSuggestion(filter, true);
    }


    private void logTime(long t0, String position) {
        long t1 = SystemClock.elapsedRealtime() - t0;
        MiscUtils.log("New menu fragment log time. Time: " + t1 + ", position: " + position, false);
    }

    // Refreshes the side menu items, the flipper registration and the user info.
    public void showMenu() {
        // The fresh apps drawer item stays visible only if at least one listed app isn't
        // installed. When the list is empty, or every app is installed, enableMenu stays false and
        // the item is hidden.
        mShouldLoadCustomPresetsList = true;

        boolean enableMenu = false;

        ArrayList<FreshAppsAdapter.FreshAppsListItemData> appsDataList = FreshAppsAdapter.loadJSONData(getMainActivity());

        for (int idx = 0; idx < appsDataList.size(); idx++) {
            boolean isAppInstalled = MiscUtils.isPackageInstalled(getMainActivity(), appsDataList.get(idx).androidAppId);
            if (!isAppInstalled) {
                enableMenu = true;
            }
        }

        if (!enableMenu) {
            getNavMenu().findItem(R.id.navigation_view_fresh_apps).setVisible(false);
        }

        // Any previously registered flipper is unregistered before this view's flipper is
        // registered.
        if(getMainActivity().getMainMenuImageFlipperWorker()!=null){
            getMainActivity().getMainMenuImageFlipperWorker().unRegisterMainMenuImageFlipper();
        }
        getMainActivity().getMainMenuImageFlipperWorker().registerMainMenuImageFlipper(mFlipper);

        updateUserInfo();
        // The bottom bar shows the loaded preset; there is no player while a preset reloads.
        if (getMainActivity().getSoundPoolPadsPlayer() != null) {
            updateCurrentLoadedPreset();
        }
        mPresetsAdapter.notifyDataSetChanged();
    }

    WebImageView mBottomBarPresetCover;
    TextView mBottomBarPresetName;
    View mBottomBar;

    public void updateCurrentLoadedPreset() {
        // Catalogue presets load their cover from a URL. Custom presets read presetCover.png from
        // a folder named after the preset inside the custom presets directory. Any URL is cleared
        // first, and a missing file gives a null bitmap from decodeFile.
        PresetConfigInfo currentPresetInfo = getMainActivity().getSoundPoolPadsPlayer().getPresetConfigInfo();

        if (!currentPresetInfo.isPresetCustom()) {
            mBottomBarPresetCover.setImageUrl(currentPresetInfo.getCoverImage());
        } else {
            mBottomBarPresetCover.setImageUrl(null);
            File presetDir = new File(getMainActivity().getCustomPresetsDir(), currentPresetInfo.getName());
            File presetCoverFile = new File(presetDir, "presetCover.png");
            Bitmap bitmap = BitmapFactory.decodeFile(presetCoverFile.getAbsolutePath());
            mBottomBarPresetCover.setImageBitmap(bitmap, true);
        }
        mBottomBarPresetName.setText(currentPresetInfo.getName());
        // The listener is replaced on each call. A tap opens fragment 0 with an animation flag in
        // the bundle, then notifies the tutorial worker.
        mBottomBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putBoolean("use_animation_from_main_menu", true);

                getMainActivity().replaceFragment(0, false, b);

                ((MainApplication)getMainActivity().getApplication()).getTutorialWorker().registerCurrentPackPressed();
                ((MainApplication)getMainActivity().getApplication()).getTutorialWorker().tryCloseTutorial();
            }
        });
    }

    @Override
    public void onDestroy() {
        mPresetsAdapter.onDestroy();
        if(mPresetsRecyclerView != null){
            mLastVisiblePosition = ((LinearLayoutManager)mPresetsRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }
        if(getMainActivity().getMainMenuImageFlipperWorker()!=null) {
            getMainActivity().getMainMenuImageFlipperWorker().unRegisterMainMenuImageFlipper();
        }
        if(mFlipper!=null){
            mFlipper.recycle();
        }

        mSoftInputModeChangeHandler.removeCallbacksAndMessages(null);
        hideCreateOrImportMenu();
        mIsDestroyed = true;
    }

    /**
     * Returns true only if an overlay was open and has now been removed. Earlier pending restores
     * are cancelled, and the saved soft input mode is reapplied 1 ms later on the handler, using
     * the activity captured at close time.
     */
    public boolean closeSearchOverlay(boolean isNeedToSendTutorialEvent) {
        if (mSearchOverlay != null) {
            removeView(mSearchOverlay);
            mSearchOverlay = null;
            final Activity activity = getMainActivity();
            mSoftInputModeChangeHandler.removeCallbacksAndMessages(null);
            mSoftInputModeChangeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.getWindow().setSoftInputMode(mSoftInputMode);
                }
            }, 1);
            MiscUtils.log("[NewMenuFragment] Search menu was closed", false);
            if(isNeedToSendTutorialEvent) {
                ((MainApplication)getMainActivity().getApplication()).getTutorialWorker().registerSearchMenuClosed(mRoot);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPressed(int clickSource) {
        if(closeSearchOverlay(true)){
            return true;
        }

        if(mIsCreateOrImportMenuShown){
            hideCreateOrImportMenu();
            return true;
        }

        if (!mIsSideMenuExpanded) {
            return super.onBackPressed(clickSource);
        } else {
            toggleSideMenu();
            return true;
        }
    }

    @Override
    public void onServerWorkerTaskCompleted(ServerWorkerTaskResult taskResult) {
        super.onServerWorkerTaskCompleted(taskResult);
        updateUserInfo();
    }

    @Override
    public void onUserLoggedOut() {
        updateUserInfo();
    }

    /**
     * When not soft-logged-out, the header shows the name and coins, with coins hidden below 150:
     * 149 is hidden, 150 is shown. The avatar comes from a non-empty URL, or falls back to the
     * circular logo. BUILD_VERSION 1 then hides both header blocks.
     */
    public void updateUserInfo() {
        MiscUtils.log("[MAIN MENU] updateUserInfo. Is soft logout?: " + getMainActivity().isSoftLogout(), false);

        boolean showPurchasedTab = false;

        if (!getMainActivity().isSoftLogout()) {
            mUserInfoBlock.setVisibility(VISIBLE);
            mLoginViewContainer.setVisibility(GONE);

            getMainActivity().getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
            int coins = LocalUserData.getCoins();
            String name = LocalUserData.getName();
            mTvUserName.setText(name);
            mTvUserCoins.setText(getContext().getResources().getString(R.string.text_coins, "" + coins));

            if(coins < 150) {
                mTvUserCoins.setVisibility(GONE);
            } else {
                mTvUserCoins.setVisibility(VISIBLE);
            }
            if (Settings.DEBUG)
                MiscUtils.log ("[MAIN MENU] user data updated. User name: " + name, false);

            String avatarImageUrl = LocalUserData.getAvatarUrl();

            // LocalUserData.getAvatarUrl() must not return null here, since equals is called on
            // it.
            if (!avatarImageUrl.equals("")) {
                // The image callback hops to the UI thread and skips the update once the activity
                // is finishing or this view is destroyed.
                mAvatarOrLogo.setImageUrl(avatarImageUrl, new OnImageSetListener() {
                    @Override
                    public void onImageSet(final Bitmap bitmap) {
                        getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!getMainActivity().isFinishing () && !mIsDestroyed) {
                                    // Update UI with bitmap
                                    onDownloadAvatarCompleted(bitmap);
                                }
                            }
                        });
                    }
                });
            }
            else if (avatarImageUrl.equals("")) {

                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sidemenu_logo);

                mAvatarOrLogo.setImageBitmap(ImageProcessingUtils.makeCircleBitmap(bitmap), true);
            }
        } else {
            mUserInfoBlock.setVisibility(GONE);
            mLoginViewContainer.setVisibility(VISIBLE);
        }

        if(VersionConfig.BUILD_VERSION == 1) {
            mLoginViewContainer.setVisibility(GONE);
            mUserInfoBlock.setVisibility(GONE);
        }

        updateNetworkOperationStatus ();
        // The purchased tab shows only for a logged-in user with at least one purchased preset.
        showPurchasedTab = (!getMainActivity().isSoftLogout() && !LocalUserData.getPurchasedPresets().isEmpty());
        updatePurchasedTabVisibility(showPurchasedTab);
    }

    private void updatePurchasedTabVisibility(boolean isVisible) {
        // Hides the tab's view instead of removing the tab, so every later tab keeps its index.
        mPresetTypeSelector.getTabAt(PURCHASED_PRESETS_TAB_POSITION).view.setVisibility(isVisible ? VISIBLE : GONE);
    }

    private void updateNetworkOperationStatus () {

        MiscUtils.log("Open updateNetworkOperationStatus", false);

        // Background updates that the user didn't start by pulling never show the spinner. Any
        // other state clears it.
        if (getMainActivity().isPresetsUpdateTaskInProgress() && mUserStartedUpdate) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
        else {
            mSwipeRefreshLayout.setRefreshing(false);
        }

        getMainActivity().getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
    }


    @Override
    public boolean onPresetsListWorkerTaskCompleted() {
        updateNetworkOperationStatus();
        return false;
    }

    @Override
    public boolean onPresetsListWorkerTaskSuccess(PresetsDataSet dataSet) {
        super.onPresetsListWorkerTaskSuccess(dataSet);
        mPresetsAdapter.updateFullDataSet(dataSet);
        mPresetsAdapter.setPresetType(mLastSelectedPresetType, dataSet, getMainActivity(), true);

        updateNetworkOperationStatus();
        mSwipeRefreshLayout.setRefreshing(false);
        return true;
    }

    public void toggleSideMenu() {
        // Only opens the drawer; nothing here closes it.
        getMainActivity().openDrawerMenu();
    }

    public boolean isSideMenuExpanded () {
        return mIsSideMenuExpanded;
    }


    @Override
    public void onUserLoginSuccess() {
        updateUserInfo();
        MiscUtils.log("Login success in side menu", false);
    }

    /**
     * A null bitmap is ignored. The destroyed and finishing checks run again inside the UI-thread
     * task, because they may change before it executes.
     */
    private void onDownloadAvatarCompleted(final Bitmap bitmap) {
        if(bitmap!=null){
            getMainActivity().runOnUiThread(()->{
                if(mIsDestroyed){return;}
                if(!getMainActivity().isFinishing()){
                    mAvatarOrLogo.setImageBitmap(ImageProcessingUtils.makeCircleBitmap(bitmap), true);
                    MiscUtils.log("Drawer menu user avatar downloaded", false);
                }
            });

        }
    }
    /**
     * Maps a mode to a tab position. Under NO_PADS_EDITOR, modes from 1 up shift down by one, so
     * mode 3 becomes tab 2 and mode 0 stays 0. The result is stored as the last type.
     * ignoreLoadAdapter stops before the adapter is reloaded from the stored presets config.
     */
    private void selectPresetType(int mode, boolean ignoreLoadAdapter, boolean isInitializing, boolean setOnlyUiTabValue) {
        mPresetsRecyclerView.setVisibility(VISIBLE);

        int uiTabPos = mode;
        if(uiTabPos >= 1 && VersionConfig.NO_PADS_EDITOR){
            uiTabPos--;
        }
        if(!setOnlyUiTabValue) {
            mPresetTypeSelector.getTabAt(uiTabPos).select();
        }

        // Analytics labels follow the tab position, not the mode. The "All" event is skipped while
        // initializing.
        switch (uiTabPos) {
            case 0:
                if(!isInitializing) {
                    GoogleAnalyticsUtil.trackSelectPresetsList(getContext(), "All");
                }
                break;
            case 1:
                GoogleAnalyticsUtil.trackSelectPresetsList(getContext(), "Custom");
                break;
            case 2:
                GoogleAnalyticsUtil.trackSelectPresetsList(getContext(), "Favourite");
                break;
            case 3:
                GoogleAnalyticsUtil.trackSelectPresetsList(getContext(), "Downloaded");
                break;
            case 4:
                GoogleAnalyticsUtil.trackSelectPresetsList(getContext(), "Purchased");
                break;
        }
        mLastSelectedPresetType = uiTabPos;
        if (ignoreLoadAdapter) return;

        mPresetsAdapter.setPresetType(uiTabPos, PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(getMainActivity()), getMainActivity(), true);
    }

    /**
     * Returns an empty list when storage permission isn't granted or the directory is unknown.
     * Non-directories and two reserved folder names are skipped, as are folders whose config fails
     * to load. Each kept folder is inserted by its yyyyMMdd_HHmmss modification date, newest
     * first, and dates holds the same order for lookups.
     */
    public static ArrayList<File> loadCustomPresetsList(MainActivity mainActivity) {
        if(!mainActivity.isExternalStoragePermissionAlreadyGranted()){
            return new ArrayList<>();
        }
        String customPresetsDirName = mainActivity.getCustomPresetsDir();
        if (customPresetsDirName == null) {
            MiscUtils.log("Error: customPresetsDir is null", true);
            return new ArrayList<>();
        }

        File customPresetsDir = new File(customPresetsDirName);

        File[] customPresetsList = customPresetsDir.listFiles();

        ArrayList<File> customPresetDirectories = new ArrayList<File>();

        ArrayList<Long> dates = new ArrayList<>();

        if (customPresetsList == null) {
            MiscUtils.log("Error while reading my presets records list. Dir object is null", true);
        } else {
            for (int idx = customPresetsList.length - 1; idx >= 0; idx--) {
                File currentFile = customPresetsList[idx];
                if (currentFile.isDirectory()) {
                    if (!currentFile.getName().equals("current_project")
                            && !currentFile.getName().equals("tempUnsavedPreset")){
                        PresetConfigInfo configInfo = new PresetConfigInfo(mainActivity, currentFile, true);
                        if (configInfo.isLoadedSuccessfully()) {
                            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd_HHmmss");
                            Date d = f.parse(configInfo.getModificationDateString(), new ParsePosition(0));

                            int index = findPositionForTime(dates, d.getTime());
                            // Both lists are inserted at the same index so each file stays paired
                            // with its date.
                            customPresetDirectories.add(index, currentFile);
                            dates.add(index, d.getTime());
                        }
                    }
                }

            }
        }

        return customPresetDirectories;

    }

    /**
     * Returns the first index whose time is older than the given one. With [300, 200, 100], 250
     * gives 1 and 50 gives 3, which appends. An equal time goes after its existing matches.
     */
    private static int findPositionForTime(ArrayList<Long> mDates, long time){
        if(mDates.size() == 0)
            return 0;
        for (int i = 0; i < mDates.size(); i++) {
            if(time > mDates.get(i)) {
                return i;
            }
        }

        return mDates.size();
    }

    /**
     * Rereads the custom folders from disk and hands them to the adapter. It then reselects the
     * last type with setOnlyUiTabValue false, which selects the tab and reloads the list.
     */
    public void updateCustomPresetsAdapter() {
        ArrayList<File> customPresets = loadCustomPresetsList(getMainActivity());
        mPresetsAdapter.updateCustomPresetsDataSet(customPresets);
        selectPresetType(mLastSelectedPresetType, false, false, false);
    }

    /**
     * A new view is created and attached on every call, shown full-size in the overlay container,
     * and the page view is tracked.
     */
    public void showCreateOrImportMenu() {
        mIsCreateOrImportMenuShown = true;

        mCreateOrImportPresetView = new CreateOrImportPresetView(getContext());
        mCreateOrImportPresetView.init(this);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mMenuContainerOverlay.addView(mCreateOrImportPresetView, layoutParams);
        mMenuContainerOverlay.setVisibility(VISIBLE);

        GoogleAnalyticsUtil.trackOpenPage(getMainActivity(), "Custom Preset Creation");
    }

    /**
     * Safe to call when nothing is shown, which onDestroy relies on. It recycles the view if one
     * was made, hides the keyboard from whichever view has focus, then empties and hides the
     * overlay container.
     */
    public void hideCreateOrImportMenu(){
        mIsCreateOrImportMenuShown = false;
        if(mCreateOrImportPresetView != null){
            mCreateOrImportPresetView.recycle();
        }
        View focusedView = getMainActivity().getCurrentFocus();
        if (focusedView != null ) {
            InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        mMenuContainerOverlay.removeAllViews();
        mMenuContainerOverlay.setVisibility(GONE);
    }

    @Override
    public void onPresetCoverImageProvidedByUser(Bitmap bitmap) {
        // The new cover goes to the adapter, and a list update starts only if none is running. The
        // spinner follows the rule in updateNetworkOperationStatus, so it shows only if a pull
        // started an update earlier.
        mPresetsAdapter.onPresetCoverChanged(bitmap);
        if (!getMainActivity().isPresetsUpdateTaskInProgress()) {
            getMainActivity().updatePresetsList();
        }
        updateNetworkOperationStatus();
    }
}
