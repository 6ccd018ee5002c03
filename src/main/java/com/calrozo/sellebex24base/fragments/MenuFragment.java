/*
 * Builds the app's main menu screen. It wires each menu entry to a handler that asks the hosting
 * MainActivity to swap in another screen by a numeric id, and it fills three horizontal
 * RecyclerViews (presets, fresh apps, video feed) with adapters. Scroll positions live in static
 * fields: onDetach saves them and the next instance's onCreateView restores them. mIsViewReady
 * becomes true in onViewCreated and gates the worker callbacks, so adapters are only touched once
 * they exist. When the fragment is recreated from saved state, onCreateView builds no view and
 * onDetach skips all cleanup.
 */
package com.calrozo.sellebex24base.fragments;

import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.projectsEditor.ProjectsEditorUtils;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.sellebex24base.videoFeed.VideoFeedInfo;
import com.calrozo.sellebex24base.views.adapters.FreshAppsAdapter;
import com.calrozo.sellebex24base.views.adapters.MenuPresetAdapter;
import com.calrozo.sellebex24base.views.adapters.VideoFeedListAdapter;
import com.calrozo.sellebex24base.views.widgets.MainMenuImageFlipper.MainMenuImageFlipper;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSet;
import com.calrozo.sellebex24baseapp.selleBexAppStructure.presetsEngine.PresetsDataSetProvider;
import com.calrozo.sellebex24constants.MiscUtils;

import java.util.ArrayList;

/**
 * Main menu fragment; it must be hosted by MainActivity, because the activity is cast to that type
 * in onCreateView and in every click handler.
 */
public class MenuFragment extends AbstractMenuFragment {

    private RelativeLayout mBtnSettings;
    private RelativeLayout mBtnRecords;
    private ImageButton mBtnBack;
    private RelativeLayout mBtnMyPresets;
    private RelativeLayout mBtnProjects;
    private LinearLayout mBtnOpenPreset;
    private LinearLayout mBtnOpenVideoFeed;
    private RelativeLayout mBtnCommunity;
    private RelativeLayout mBtnBuyCoins;
    private LinearLayout mBtnFreshApps;

    private MainActivity mActivity;
    private MainMenuImageFlipper mFlipper;
    private RecyclerView mRecyclerViewPresets;
    private RecyclerView mRecyclerViewFreshApps;
    private RecyclerView mRecyclerViewVideoFeed;
    private MenuPresetAdapter mAdapterPresets;
    private FreshAppsAdapter mAdapterFreshApps;
    private VideoFeedListAdapter mAdapterVideoFeed;

    /**
     * Set to true only by onViewCreated on a fresh creation. Both worker callbacks return early
     * while it is false.
     */
    private boolean mIsViewReady = false;
    // scroll positions kept across fragment instances
    private static int mLastVisiblePositionTop = 0;
    /**
     * The values stored here are first-visible positions read in onDetach. Being static, they are
     * shared by every instance in the process. On the first creation they are 0, so each strip
     * starts at its first item.
     */
    private static int mLastVisiblePositionBottom = 0;
    private static int mLastVisiblePositionVideoFeed = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With saved state, no view or adapters are built at all. mIsRecreated tells onDetach to
        // skip the release code, which assumes these fields were assigned.
        if(savedInstanceState != null){
            mIsRecreated = true;
            return null;
        }

        View v = inflater.inflate(R.layout.fragment_menu, container, false);

        // Kept so onDetach can unregister the flipper from the activity's worker after the
        // fragment is detached.
        mActivity = (MainActivity)getActivity();

        mBtnSettings = (RelativeLayout) v.findViewById(R.id.button_menu_settings);
        mBtnBack = (ImageButton) v.findViewById(R.id.menu_title_button_back);
        mBtnRecords = (RelativeLayout) v.findViewById(R.id.button_menu_records);
        mBtnBuyCoins = (RelativeLayout) v.findViewById(R.id.button_menu_buy_coins);
        mBtnOpenPreset = (LinearLayout) v.findViewById(R.id.button_menu_open_preset_list);
        mBtnOpenVideoFeed = (LinearLayout) v.findViewById(R.id.button_menu_video_feed);
        mBtnCommunity = (RelativeLayout) v.findViewById(R.id.button_menu_community);
        mBtnFreshApps = (LinearLayout) v.findViewById(R.id.button_menu_fresh_apps);
        mBtnProjects = (RelativeLayout) v.findViewById(R.id.button_menu_projects);
        mBtnMyPresets = (RelativeLayout) v.findViewById(R.id.button_menu_mypresets);
        //set title
        TextView textTitle = (TextView) v.findViewById(R.id.menu_title_text);
        textTitle.setText(getResources().getText(R.string.menu_title));
        //init button listeners
        mBtnSettings.setOnClickListener(onClickSettingsHandler);
        mBtnBack.setOnClickListener(getDefaultOnClickBackListener());
        mBtnRecords.setOnClickListener(onClickRecordsHandler);
        mBtnBuyCoins.setOnClickListener(onClickBuyCoinsHandler);
        mBtnOpenPreset.setOnClickListener(onClickOpenPresetHandler);
        mBtnOpenVideoFeed.setOnClickListener(onClickVideoFeedHandler);
        mBtnCommunity.setOnClickListener(onClickCommunityHandler);
        mBtnFreshApps.setOnClickListener(onClickFreshAppsHandler);
        mBtnProjects.setOnClickListener(onClickProjectsHandler);
        mBtnMyPresets.setOnClickListener(onClickMyPresetsHandler);

        mRecyclerViewPresets = (RecyclerView)v.findViewById(R.id.recycler_view_top);
        mRecyclerViewFreshApps = (RecyclerView)v.findViewById(R.id.recycler_view_bottom);
        mRecyclerViewVideoFeed = (RecyclerView)v.findViewById(R.id.recycler_view_video_feed);
        // Fixed size is allowed here because each RecyclerView's height is set explicitly further
        // down and does not depend on adapter contents.
        mRecyclerViewPresets.setHasFixedSize(true);
        mRecyclerViewFreshApps.setHasFixedSize(true);
        mRecyclerViewVideoFeed.setHasFixedSize(true);
        // Each RecyclerView gets its own LinearLayoutManager, since one manager instance can serve
        // only one RecyclerView.
        LinearLayoutManager layoutManagerTop = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerViewPresets.setLayoutManager(layoutManagerTop);
        LinearLayoutManager layoutManagerFa = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerViewFreshApps.setLayoutManager(layoutManagerFa);
        LinearLayoutManager layoutManagerVf = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerViewVideoFeed.setLayoutManager(layoutManagerVf);

        mFlipper = (MainMenuImageFlipper) v.findViewById(R.id.main_menu_image_flipper);
        mFlipper.setActivity(mActivity);
        // Registration ties the activity's flipper worker to this view. onDetach undoes it with
        // unRegisterMainMenuImageFlipper.
        mActivity.getMainMenuImageFlipperWorker().registerMainMenuImageFlipper(mFlipper);

        // Height of one strip row, without the image. For example, a 20px subitem height plus an
        // 8px bottom margin gives 28px, and a 100px preset image then makes the presets strip
        // 128px tall.
        int sizeSingleItem1 = getResources().getDimensionPixelSize(R.dimen.ldp_menu_subitem_height) +
                getResources().getDimensionPixelSize(R.dimen.ldp_recycler_view_bottom_margin);
        int sizeSingleItem2 = getResources().getDimensionPixelSize(R.dimen.ldp_menu_preset_image_size);
        int sizeSingleItem3 = getResources().getDimensionPixelSize(R.dimen.ldp_menu_video_feed_height);
        // Unlike getDimensionPixelSize, which rounds, this casts the float size and so truncates.
        // A 7.6px value becomes 7 here but 8 in sizeSingleItem1, so the two can differ by a pixel.
        int sizeSingleItem3_bottom_margin = (int)mActivity.getResources().getDimension(R.dimen.ldp_recycler_view_bottom_margin);
        int sizeSingleItem3_text = getResources().getDimensionPixelSize(R.dimen.ldp_menu_video_feed_text_height);

        // margin and margin2 read the same dimension, so each strip gets equal left and right
        // insets.
        int margin = getResources().getDimensionPixelSize(R.dimen.ldp_menu_horizontal_margin);
        int margin2 = getResources().getDimensionPixelSize(R.dimen.ldp_menu_horizontal_margin);
        // These params replace whatever the layout file set for the strip, and they assume its
        // parent is a LinearLayout.
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, sizeSingleItem1 + sizeSingleItem2);
        layoutParams1.setMargins(margin, 0, margin2, 0);
        mRecyclerViewPresets.setLayoutParams(layoutParams1);

        // The fresh apps strip reuses the presets height (sizeSingleItem1 + sizeSingleItem2)
        // rather than a size of its own.
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, sizeSingleItem1 + sizeSingleItem2);
        layoutParams2.setMargins(margin, 0, margin2, 0);
        mRecyclerViewFreshApps.setLayoutParams(layoutParams2);

        // Video feed height is the item height plus its caption text height plus the truncated
        // bottom margin.
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, sizeSingleItem3 + sizeSingleItem3_text + sizeSingleItem3_bottom_margin);
        layoutParams3.setMargins(margin, 0, margin2, 0);
        mRecyclerViewVideoFeed.setLayoutParams(layoutParams3);

        // The initial presets come from the stored presets config. onPresetsListWorkerTaskSuccess
        // later swaps in newer data.
        mAdapterPresets = new MenuPresetAdapter(PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(mActivity), false, mActivity);
        mRecyclerViewPresets.setAdapter(mAdapterPresets);

        mAdapterFreshApps = new FreshAppsAdapter((MainActivity)getActivity(), true);
        mRecyclerViewFreshApps.setAdapter(mAdapterFreshApps);

        mAdapterVideoFeed = new VideoFeedListAdapter((MainActivity)getActivity(), true);
        mRecyclerViewVideoFeed.setAdapter(mAdapterVideoFeed);

        // Restores the positions saved by the previous instance's onDetach, so reopening the menu
        // shows the same first items.
        mRecyclerViewPresets.scrollToPosition(mLastVisiblePositionTop);
        mRecyclerViewFreshApps.scrollToPosition(mLastVisiblePositionBottom);
        mRecyclerViewVideoFeed.scrollToPosition(mLastVisiblePositionVideoFeed);


        // When BUILD_VERSION is 1, the records and buy coins entries are hidden together with
        // their divider lines.
        if(VersionConfig.BUILD_VERSION == 1) {
            mBtnRecords.setVisibility(View.GONE);
            v.findViewById(R.id.menu_records_divisor_line).setVisibility(View.GONE);

            mBtnBuyCoins.setVisibility(View.GONE);
            v.findViewById(R.id.menu_buy_coins_divisor_line).setVisibility(View.GONE);
        }


        // The projects entry and its divider are hidden in every build, whatever the config says.
        mBtnProjects.setVisibility(View.GONE);
        v.findViewById(R.id.menu_projects_divisor_line).setVisibility(View.GONE);

        // My presets is hidden, together with its divider, when NO_PROJECT_EDITOR is set.
        if(VersionConfig.NO_PROJECT_EDITOR){
            mBtnMyPresets.setVisibility(View.GONE);
            v.findViewById(R.id.menu_my_presets_divisor_line).setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onDetach() {
        // A recreated instance never assigned its views, adapters or activity, so it only calls
        // super. Running the cleanup would dereference the null mActivity.
        if(mIsRecreated){
            super.onDetach();
        }else{
            mBtnOpenPreset = null;
            mBtnOpenVideoFeed = null;
            mBtnSettings = null;
            mBtnBack = null;
            mBtnRecords = null;
            mBtnBuyCoins = null;
            mBtnCommunity = null;
            mBtnFreshApps = null;
            mBtnProjects = null;
            mBtnMyPresets = null;

            // Each adapter gets onDestroy before its reference is dropped, and the null checks let
            // this run safely even if a reference is already gone.
            if(mAdapterPresets != null){
                mAdapterPresets.onDestroy();
                mAdapterPresets = null;
            }

            if(mAdapterFreshApps != null){
                mAdapterFreshApps.onDestroy();
                mAdapterFreshApps = null;
            }

            if (mAdapterVideoFeed != null){
                mAdapterVideoFeed.onDestroy();
                mAdapterVideoFeed = null;
            }

            // The flipper is unregistered before mActivity is cleared, because clearing it first
            // would leave no way to reach the worker.
            if(mActivity.getMainMenuImageFlipperWorker() != null){
                mActivity.getMainMenuImageFlipperWorker().unRegisterMainMenuImageFlipper();
            }
            mActivity = null;

            if(mFlipper != null){
                mFlipper.recycle();
                mFlipper = null;
            }

            // The scroll position must be read before the reference is dropped. For example, if
            // item 3 is partly visible at the left edge, 3 is stored and the next instance scrolls
            // so item 3 comes first.
            if(mRecyclerViewPresets != null) {
                final LinearLayoutManager lm = (LinearLayoutManager) mRecyclerViewPresets.getLayoutManager();
                final int last_item = lm.findFirstVisibleItemPosition();
                mLastVisiblePositionTop = last_item;

                mRecyclerViewPresets = null;
            }
            if(mRecyclerViewFreshApps != null) {
                final LinearLayoutManager lm2 = (LinearLayoutManager) mRecyclerViewFreshApps.getLayoutManager();
                final int last_item2 = lm2.findFirstVisibleItemPosition();
                mLastVisiblePositionBottom = last_item2;

                mRecyclerViewFreshApps = null;
            }

            if(mRecyclerViewVideoFeed != null) {
                final LinearLayoutManager lm3 = (LinearLayoutManager) mRecyclerViewVideoFeed.getLayoutManager();
                final int last_item3 = lm3.findFirstVisibleItemPosition();
                mLastVisiblePositionVideoFeed = last_item3;

                mRecyclerViewVideoFeed = null;
            }

            super.onDetach();
        }
    }

    /**
     * Every handler re-casts getActivity() on each click instead of using mActivity, which
     * onDetach clears. Settings passes id 5 to replaceFragment.
     */
    private View.OnClickListener onClickSettingsHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity)getActivity()).replaceFragment(5, false);
        }
    };

    /**
     * Passes id 4 to replaceFragment; the entry is hidden when BUILD_VERSION is 1.
     */
    View.OnClickListener onClickBuyCoinsHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity)getActivity()).replaceFragment(4, false);
        }
    };


    /**
     * Passes id 2 to replaceFragment; the entry is hidden when BUILD_VERSION is 1.
     */
    private View.OnClickListener onClickRecordsHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity)getActivity()).replaceFragment(2, false);
        }
    };

    /**
     * Passes id 12 to replaceFragment; the entry is hidden when NO_PROJECT_EDITOR is set.
     */
    private View.OnClickListener onClickMyPresetsHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity)getActivity()).replaceFragment(12, false);
        }
    };
    private View.OnClickListener onClickProjectsHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity a = (MainActivity)getActivity();
            // The screen switches to id 11 only if preparing the current project directory returns
            // true. Otherwise the click does nothing.
            if(ProjectsEditorUtils.prepareCurrentProjectDirectory(a)){
                a.replaceFragment(11, false);
            }

        }
    };

    @Override
    public boolean onPresetsListWorkerTaskSuccess(PresetsDataSet dataSet) {
        if(!mIsViewReady){
            return false;
        }else{
            mAdapterPresets.changeDataSet(dataSet);
            mAdapterPresets.notifyDataSetChanged();
            return true;
        }
    }

    @Override
    public void onVideoFeedWorkerResourceUpdated(ArrayList<VideoFeedInfo> listNew, int updatedItemIndex)
    {
        // The flag also covers recreated instances, where mAdapterVideoFeed is never created and
        // would be null.
        if(!mIsViewReady){
            return;
        }

        // An index of -1 replaces the whole list and redraws every item. Otherwise the list is replaced
        // and only that one item is redrawn.
        if(updatedItemIndex != -1)
        {
            mAdapterVideoFeed.changeDataSet(listNew);
            mAdapterVideoFeed.notifyItemChanged(updatedItemIndex);
        }
        else
        {
            onDataSetChanged(listNew);
        }

    }
    /**
     * Full replacement: the new list is installed and every visible item is rebound through
     * notifyDataSetChanged.
     */
    private void onDataSetChanged(ArrayList<VideoFeedInfo> listNew)
    {
        mAdapterVideoFeed.changeDataSet(listNew);
        mAdapterVideoFeed.notifyDataSetChanged();
    }

    /**
     * Opening the preset list passes id 6 to replaceFragment.
     */
    private View.OnClickListener onClickOpenPresetHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity)getActivity()).replaceFragment(6, false);
        }
    };

    /**
     * Opening the video feed passes id 8 to replaceFragment.
     */
    private View.OnClickListener onClickVideoFeedHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity)getActivity()).replaceFragment(8, false);
        }
    };

    /**
     * Community passes id 9 to replaceFragment.
     */
    private View.OnClickListener onClickCommunityHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity)getActivity()).replaceFragment(9, false);
        }
    };
    /**
     * Fresh apps passes id 10 to replaceFragment.
     */
    private View.OnClickListener onClickFreshAppsHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity)getActivity()).replaceFragment(10, false);
        }
    };

    /**
     * Marks the view ready only on a fresh creation, after onCreateView has built the adapters. It
     * also logs memory info at that point.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        if(savedInstanceState != null){
            mIsRecreated = true;
        }else{
            mIsViewReady = true;
            MiscUtils.logMemoryInfo();
        }
    }

}
