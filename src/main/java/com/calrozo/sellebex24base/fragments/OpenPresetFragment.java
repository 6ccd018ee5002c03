/*
 * Shows the stored presets in a pull-down-to-refresh list, with a user info panel, a login area
 * and a header that expands and collapses. onCreateView wires the PullDownRecyclerView to four
 * Runnable handlers. Releasing the pull asks the activity to update the presets list, and the
 * activity reports back through onPresetsListWorkerTaskCompleted and
 * onPresetsListWorkerTaskSuccess. mIsViewReady is set in onViewCreated and cleared in onDetach,
 * and every callback that touches views checks it first. The static mLastVisiblePosition carries
 * the scroll position from one instance to the next.
 */
package com.calrozo.sellebex24base.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.R;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.sellebex24base.views.adapters.OpenPresetListAdapter;
import com.calrozo.sellebex24base.views.animations.AnimationHelper;
import com.calrozo.sellebex24base.views.widgets.PullDownRecyclerView;
import com.calrozo.sellebex24baseapp.selleBexAppStructure.ServerWorkerTaskResult;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSet;
import com.calrozo.sellebex24baseapp.selleBexAppStructure.presetsEngine.PresetsDataSetProvider;
import com.calrozo.sellebex24constants.MiscUtils;

public class OpenPresetFragment extends AbstractLoginMenuFragment{

    private MainActivity mActivity;
    private TextView mTvUserCoins;
    private TextView mTvUserName;
    private LinearLayout mUserInfoBlock;
    private ImageButton mButtonHeader;
    private PullDownRecyclerView mRecyclerView;
    private OpenPresetListAdapter mPresetsAdapter;
    private LinearLayout mPullDownContainer;
    private LinearLayout mNetworkOperationText;
    private TextView mPullDownText;
    private TextView mLastUpdateText;
    private View mLoginViewContainer;
    /**
     * Becomes true only in onViewCreated for a fresh view and false again in onDetach.
     * updateUserInfo and the presets callbacks return early while it is false, so they never touch
     * view fields that are unset or already nulled.
     */
    private boolean mIsViewReady = false;
    /**
     * Starts collapsed; flipped by each header button click before the animation direction is
     * chosen.
     */
    private boolean mIsHeaderExpanded = false;
    private boolean mIsPoolingDown = false;
    private boolean mIsReadyToUpdate = false;
    private int mPoolDownStartY = 0;
    private boolean mIsAnimationPlaying = false;
    /**
     * Static, so it outlives this instance: onDetach stores the first visible item here and the
     * next onCreateView scrolls back to it. It is 0 until the first detach.
     */
    private static int mLastVisiblePosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // When restored from saved state, no view is built and the inherited mIsRecreated flag is
        // set. onDetach then skips the cleanup branch, which would otherwise dereference the
        // adapter that was never created.
        if (savedInstanceState != null) {
            mIsRecreated = true;
            return null;
        }

        View rootView = inflater.inflate(R.layout.fragment_open_preset, container, false);

        mLoginViewContainer = rootView.findViewById(R.id.open_preset_login_view_container);
        setLoginViewBlockContainer(mLoginViewContainer);

        TextView bar = (TextView) rootView.findViewById(R.id.menu_title_text);
        bar.setText(getResources().getText(R.string.presets_title));

        ImageButton backButton = (ImageButton) rootView.findViewById(R.id.menu_title_button_back);
        backButton.setOnClickListener(getDefaultOnClickBackListener());

        mTvUserName = (TextView) rootView.findViewById(R.id.user_info_panel_name);
        mTvUserCoins = (TextView) rootView.findViewById(R.id.user_info_panel_coins);
        mUserInfoBlock = (LinearLayout) rootView.findViewById(R.id.open_preset_fragment_user_info_block);

        mButtonHeader = (ImageButton) rootView.findViewById(R.id.button_header_preset_list);
        mButtonHeader.setOnClickListener(buttonHeaderClickHandler);

        mActivity = (MainActivity) getActivity();

        mPullDownContainer = (LinearLayout) rootView.findViewById(R.id.pull_down_expandable_container);
        mNetworkOperationText = (LinearLayout) rootView.findViewById(R.id.pull_down_network_operation);
        mPullDownText = (TextView) rootView.findViewById(R.id.pull_down_refresh_text);
        mLastUpdateText = (TextView) rootView.findViewById(R.id.pull_down_last_update);

        int touchRecognitionThreshold = getResources().getDimensionPixelSize(R.dimen.ldp_pull_down_threshold);
        // The pull-down offset is two row heights, e.g. a 48px row gives 96px.
        int pullDownOffset = getResources().getDimensionPixelSize(R.dimen.ldp_pull_down_row_height) * 2;
        mRecyclerView = (PullDownRecyclerView) rootView.findViewById(R.id.preset_list_recycler_view);
        // The handlers are passed in this order: start, ready, release, unready.
        mRecyclerView.initPullDownRecyclerView(mActivity, touchRecognitionThreshold, pullDownOffset, mPullDownContainer,
                mOnStartPullHandler, mOnReadyPullHandler, mOnReleasePullHandler, mOnUnreadyHandler);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(llm);

        // The list first shows presets read from the stored config; a network refresh replaces
        // them later through onPresetsListWorkerTaskSuccess.
        PresetsDataSet presetsDataSet = PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(getActivity());
        mPresetsAdapter = new OpenPresetListAdapter(presetsDataSet, mActivity);

        mRecyclerView.setAdapter(mPresetsAdapter);

        mRecyclerView.scrollToPosition(mLastVisiblePosition);

        View previewButtonCoins = rootView.findViewById(R.id.preset_preview_button_buy_coins);
        View previewButtonAccount = rootView.findViewById(R.id.preset_preview_button_account);

        previewButtonCoins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.replaceFragment(4, false);
            }
        });
        previewButtonAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.replaceFragment(3, false);
            }
        } );

        return rootView;
    }

    @Override
    public void onDetach() {
        if (mIsRecreated) {
            super.onDetach();
        } else {
            mTvUserCoins = null;
            mTvUserName = null;
            mUserInfoBlock = null;
            mLoginViewContainer = null;
            // The adapter is released before the reference is dropped. This branch expects
            // onCreateView to have run fully, since mPresetsAdapter is not null-checked.
            mPresetsAdapter.onDestroy();
            mPresetsAdapter = null;
            mButtonHeader = null;
            mPullDownContainer = null;
            mNetworkOperationText = null;
            mPullDownText = null;
            mLastUpdateText = null;
            if (mRecyclerView != null) {
                LinearLayoutManager  layoutManager = (LinearLayoutManager)mRecyclerView.getLayoutManager();
                // The position is read before the recycler is destroyed.
                // findFirstVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when no item
                // is visible.
                mLastVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                mRecyclerView.onDestroy();
                mRecyclerView = null;
            }
            mActivity = null;
            mIsViewReady = false;
            super.onDetach();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mIsRecreated = true;
        } else {
            // The flag must be set before updateUserInfo, which returns at once while it is false.
            mIsViewReady = true;
            updateUserInfo();
        }
    }

    @Override
    public void onServerWorkerTaskCompleted(ServerWorkerTaskResult taskResult) {
        super.onServerWorkerTaskCompleted(taskResult);
        // User info is refreshed after the base class has handled the result, so values such as
        // coins reflect what that task stored.
        updateUserInfo();
    }

    @Override
    public boolean onPresetsListWorkerTaskCompleted() {
        // This method always returns false; it only refreshes the progress header, and only once
        // the view is ready.
        boolean result = false;
        if (!mIsViewReady) {
            return result;
        }
        updateNetworkOperationStatus();
        return result;
    }

    @Override
    public boolean onPresetsListWorkerTaskSuccess(PresetsDataSet data) {
        // Returns true only when the view is ready and the new data was applied, and false when
        // the callback was ignored.
        boolean result = false;
        if (!mIsViewReady) {
            return result;
        }
        // The whole data set is swapped and the full list is redrawn, then the header is updated
        // and collapsed.
        mPresetsAdapter.changeDataSet(data);
        mPresetsAdapter.notifyDataSetChanged();
        updateNetworkOperationStatus();
        mRecyclerView.collapsePullDownHeader();
        result = true;
        return result;
    }

    /**
     * A logged-in user sees the info block and the login container is hidden. Email and coins come
     * from the activity's private preferences and default to "" and -1, so a missing coin count
     * shows as "-1" followed by the coins text. When logged out, only the info block is hidden and
     * the login container is left as it is.
     */
    public void updateUserInfo() {
        MiscUtils.log("Open updateUserInfo", false);
        if (!mIsViewReady) {
            return;
        }
        if (mActivity.haveUserBeenLoggedIn()) {
            mUserInfoBlock.setVisibility(View.VISIBLE);
            mLoginViewContainer.setVisibility(View.GONE);
            SharedPreferences sp = getActivity().getPreferences(Context.MODE_PRIVATE);

            int coins = sp.getInt("user_coins", -1);
            String email = sp.getString("user_email", "");
            mTvUserName.setText(email);
            mTvUserCoins.setText(coins + " " + getActivity().getResources().getString(R.string.text_coins));
        } else {
            mUserInfoBlock.setVisibility(View.GONE);
        }
        // When BUILD_VERSION equals 1, both blocks are hidden whatever the login state, overriding
        // the choice above.
        if (VersionConfig.BUILD_VERSION == 1) {
            mLoginViewContainer.setVisibility(View.GONE);
            mUserInfoBlock.setVisibility(View.GONE);
        }
        updateNetworkOperationStatus();
    }

    /**
     * While the activity reports a presets update in progress, the header is expanded with the
     * network text and the recycler is told a task is running. Otherwise it collapses and shows
     * the pull hint. The last-update label uses the stored timestamp, or the "never" string when
     * none is stored.
     */
    private void updateNetworkOperationStatus() {
        MiscUtils.log("Open updateNetworkOperationStatus", false);
        if (mActivity.isPresetsUpdateTaskInProgress()) {
            mNetworkOperationText.setVisibility(View.VISIBLE);
            mPullDownText.setVisibility(View.GONE);
            mRecyclerView.expandPullDownHeader();
            mRecyclerView.setUpdateTaskInProgress(true);
        }
        else {
            mNetworkOperationText.setVisibility(View.GONE);
            mPullDownText.setVisibility(View.VISIBLE);
            mRecyclerView.collapsePullDownHeader();
            mRecyclerView.setUpdateTaskInProgress(false);
        }
        SharedPreferences sp = mActivity.getPreferences(Context.MODE_PRIVATE);
        String lastUpdate = sp.getString("presets_config_last_update", getString(R.string.never));
        mLastUpdateText.setText(getString(R.string.last_update) + " " + lastUpdate);
    }

    /**
     * The start and unready handlers both reset the hint to "pull down to refresh". The ready
     * handler switches it to "release to refresh".
     */
    private Runnable mOnStartPullHandler = new Runnable() {
        @Override
        public void run() {
            mPullDownText.setText(mActivity.getString(R.string.pull_down_to_refresh));
        }
    };

    private Runnable mOnReleasePullHandler = new Runnable() {
        @Override
        public void run() {
            // The status is refreshed right after the request, so the header shows progress at
            // once if the activity reports the update task in progress.
            mActivity.updatePresetsList();
            updateNetworkOperationStatus();
        }
    };

    private Runnable mOnUnreadyHandler = new Runnable() {
        @Override
        public void run() {
            mPullDownText.setText(mActivity.getString(R.string.pull_down_to_refresh));
        }
    };

    private Runnable mOnReadyPullHandler = new Runnable() {
        @Override
        public void run() {
            mPullDownText.setText(mActivity.getString(R.string.release_to_refresh));
        }
    };

          /**
           * A header click flips mIsHeaderExpanded, swaps the arrow icon and animates the content
           * frame between the collapsed and expanded heights. It returns without any change when
           * the fragment has no view.
           */
          View.OnClickListener buttonHeaderClickHandler = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getView() == null) {
                        return;
                    } else {
                        mIsHeaderExpanded = !mIsHeaderExpanded;

                        final int HEADER_EXPANDED_DP = getResources().getDimensionPixelSize(R.dimen.ldp_menu_item_height);
                        final int HEADER_COLLAPSED_DP = getResources().getDimensionPixelSize(R.dimen.ldp_records_collapsed_item_height);

                        final FrameLayout contentFrame = (FrameLayout) getView().findViewById(R.id.presets_list_header_expandable_content);
                        if (mIsHeaderExpanded) {
                            mButtonHeader.setImageResource(R.drawable.btn_header_up);
                            AnimationHelper.expandOrCollapseView(contentFrame, HEADER_COLLAPSED_DP, HEADER_EXPANDED_DP, 1.0F, null);
                        } else {
                            mButtonHeader.setImageResource(R.drawable.btn_header_down);
                            AnimationHelper.expandOrCollapseView(contentFrame, HEADER_EXPANDED_DP, HEADER_COLLAPSED_DP, 1.0F, null);
                        }
                    }
                }
            };

}
