/*
 * Builds a three-tab feed screen (featured, following, all) in which selecting a tab shows one
 * FeedLayout and hides the other two. One FeedUploadingView instance is shared by the three
 * layouts and a floating container above them, and it is moved between them as tabs change or the
 * inline row scrolls. The constructor inflates the layout, wires the search toolbar, initializes
 * each FeedLayout with the same uploading view and listeners, then restores the tab remembered in
 * the static mLastSelectedTabPosition. Each tab handler records the position, toggles visibility,
 * activates its layout and then reapplies the current search query, which reaches only visible
 * layouts. Lifecycle and event callbacks fan out to the layouts, and search typing is debounced
 * through a Handler.
 */
package com.calrozo.sellebex24base.fragments;

import android.content.Context;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.feed.FeedAdapter;
import com.calrozo.sellebex24base.feed.FeedLayout;
import com.calrozo.sellebex24base.feed.FeedUploadingView;
import com.calrozo.sellebex24base.fragments.userProfile.UserFollowersView;
import com.calrozo.sellebex24configs.ServerWorkerTaskResult;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

import java.util.ArrayList;

public class FeedFragment extends AbstractMenuFragment {

    /**
     * These indices are compared with tab.getPosition() and passed to getTabAt, so they must
     * follow the order of the tabs in feed_type_selector.
     */
    private static final int TAB_POSITION_FEED_FEATURED = 0;
    private static final int TAB_POSITION_FEED_FOLLOWING = 1;
    private static final int TAB_POSITION_FEED_ALL = 2;
    /**
     * Each text change cancels the pending search and schedules a new one. Typing "shoe" quickly
     * therefore applies the filter only once, 700 ms after the last key.
     */
    private static final int SEARCH_DELAY_MS = 700;

    private Toolbar mToolbar;
    private TabLayout mFeedSelector;
    private UserFollowersView mUserFollowersView;

    private FloatingActionButton mFloatingActionButton;
    private FeedLayout mFeedLayoutPublic;
    private FeedLayout mFeedLayoutFeatured;
    private FeedLayout mFeedLayoutFollowing;

    /**
     * Static, so the chosen tab outlives this view and a new FeedFragment reopens on it. It
     * defaults to 0 (featured), and onGoingToBeReplaced(true) sets it back to featured.
     */
    private static int mLastSelectedTabPosition;

    /**
     * Used only by the debounced search. That is why onQueryTextChange and onDestroy can clear all
     * of its callbacks with a null token.
     */
    private Handler handler = new Handler();

    private FrameLayout mFeedUploadingViewContainer;
    private FeedUploadingView mFeedUploadingView;

    private SearchView mSearchView;

    /**
     * Set by updateFollowingEmptyState when the following worker holds no posts and no request is
     * running. onFollowingFeedSelected then shows the suggestions above the following feed instead
     * of reloading it.
     */
    private boolean mShowFollowingNoPostsSuggestions = false;

    public FeedFragment(Context context) {
        super(context);

        inflate(context, R.layout.fragment_feed, this);

        // Set up the toolbar.
        mToolbar = (Toolbar) findViewById(R.id.feed_toolbar);
        // The menu must be inflated before setupSearchView, which looks up the search item in this
        // menu.
        mToolbar.inflateMenu(R.menu.toolbar_menu_search_feed);

        setupSearchView();

        setupTitleBarNavigationClickListener(mToolbar);

        mFeedLayoutPublic = (FeedLayout) findViewById(R.id.feed_main_layout);

        mFeedLayoutFeatured = (FeedLayout) findViewById(R.id.feed_featured_layout);

        mFeedLayoutFollowing = (FeedLayout) findViewById(R.id.feed_following_layout);
        mUserFollowersView = findViewById(R.id.feed_user_suggestions);
        mUserFollowersView.init("", false, getMainActivity(), true);

        mFeedSelector = (TabLayout) findViewById(R.id.feed_type_selector);

        mFeedSelector.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The floating container is emptied before the chosen layout claims the shared
                // uploading view. attachUploadingViewToContainer then puts it back only if no
                // layout took it.
                mFeedUploadingViewContainer.removeAllViews();

                switch (tab.getPosition()) {
                    case TAB_POSITION_FEED_FEATURED:
                        onFeaturedFeedSelected();
                        attachUploadingViewToContainer();
                        break;
                    case TAB_POSITION_FEED_FOLLOWING:
                        onFollowingFeedSelected();
                        attachUploadingViewToContainer();
                        break;
                    case TAB_POSITION_FEED_ALL:
                        onAllFeedSelected();
                        attachUploadingViewToContainer();
                        break;
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {    }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {    }
        });

        // The first colour is used for unselected tabs and the second for the selected tab.
        mFeedSelector.setTabTextColors(getResources().getColor(R.color.ldp_font_color_secondary_black), getResources().getColor(R.color.ldp_font_color_primary_black));

        // A single uploading view is shared by all three layouts and the container. A View can
        // have only one parent, so it is detached from the others before being placed anywhere.
        mFeedUploadingView = new FeedUploadingView(getContext());
        mFeedUploadingViewContainer = findViewById(R.id.feed_uploading_view_container);

        // The number passed second is the same id later given to getFeedWorker. For example, 5
        // here matches getFeedWorker(5) in updateFollowingEmptyState.
        mFeedLayoutPublic.initLayout(
                getMainActivity(),
                1,
                getMainActivity().getCurrentlyLoggedInUserId(),
                getSeeNewPostsClickListener(),
                new ArrayList<>(),
                mFeedUploadingView,
                getOnUploadingViewStateListener());

        mFeedLayoutFeatured.initLayout(
                getMainActivity(),
                3,
                getMainActivity().getCurrentlyLoggedInUserId(),
                getSeeNewPostsClickListener(),
                new ArrayList<>(),
                mFeedUploadingView,
                getOnUploadingViewStateListener());

        mFeedLayoutFollowing.initLayout(
                getMainActivity(),
                5,
                getMainActivity().getCurrentlyLoggedInUserId(),
                getSeeNewPostsClickListener(),
                new ArrayList<>(),
                mFeedUploadingView,
                getOnUploadingViewStateListener());

        mFeedLayoutPublic.onResume();

        // Only featured, the default tab, loads posts during construction. The public and
        // following layouts load in their tab handlers.
        mFeedLayoutFeatured.initPostsData();
        mFeedLayoutFeatured.onResume();

        mFeedLayoutFollowing.onResume();

        // Leaves the featured layout as the only layout that may hold the shared uploading view.
        mFeedLayoutPublic.detachUploadingView();
        mFeedLayoutFollowing.detachUploadingView();

        mFloatingActionButton = (FloatingActionButton) findViewById(R.id.feed_float_action_button);
        mFloatingActionButton.setOnClickListener(FeedLayout.getFloatingActionButtonClickListener(getMainActivity(), false));

        // Featured needs no branch here, because it is selected by default and was already loaded
        // above.
        if (mLastSelectedTabPosition == TAB_POSITION_FEED_ALL) {
            TabLayout.Tab tab = mFeedSelector.getTabAt(TAB_POSITION_FEED_ALL);
            if (tab != null) {
                tab.select();
                onAllFeedSelected();
            }
        }

        if (mLastSelectedTabPosition == TAB_POSITION_FEED_FOLLOWING) {
            TabLayout.Tab tab = mFeedSelector.getTabAt(TAB_POSITION_FEED_FOLLOWING);
            if (tab != null) {
                tab.select();
                onFollowingFeedSelected();
            }
        }

        getMainActivity().getFeedWorkerPool().consumeUserLeftByDownloadingPreset();
        // Places the uploading view in the floating container when none of the layouts ended up
        // hosting it.
        attachUploadingViewToContainer();
    }

    private void attachUploadingViewToContainer() {
        // The view moves only when no layout hosts it inline. Detaching it from all three first
        // ensures it has no parent before addView, which would otherwise fail. It is then shown
        // full width at its own height.
        if (!mFeedLayoutPublic.isUploadingContainerAttached() && !mFeedLayoutFeatured.isUploadingContainerAttached() && !mFeedLayoutFollowing.isUploadingContainerAttached()) {
            mFeedLayoutPublic.detachUploadingView();
            mFeedLayoutFeatured.detachUploadingView();
            mFeedLayoutFollowing.detachUploadingView();

            mFeedUploadingViewContainer.removeAllViews();
            mFeedUploadingViewContainer.addView(mFeedUploadingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            mFeedUploadingViewContainer.setVisibility(VISIBLE);
        }
    }

    private FeedAdapter.OnUploadingViewStateListener getOnUploadingViewStateListener() {
        // When a layout's inline uploading row scrolls off screen, the view moves into the
        // floating container. When the row scrolls back, the container is emptied and hidden so
        // the layout can show it inline again.
        return new FeedAdapter.OnUploadingViewStateListener() {
            @Override
            public void onUploadingViewScrolledOffScreenListener() {
                mFeedUploadingViewContainer.setVisibility(VISIBLE);
                mFeedUploadingViewContainer.addView(mFeedUploadingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            }

            @Override
            public void onUploadingViewScrolledOnScreenListener() {
                mFeedUploadingViewContainer.removeAllViews();
                mFeedUploadingViewContainer.setVisibility(GONE);
            }
        };
    }

    private View.OnClickListener getSeeNewPostsClickListener() {

        View.OnClickListener seeNewPostsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The public worker is reset and reloaded directly rather than relying on
                // tab.select(). If "all" is already selected, TabLayout reports a reselect, and
                // the empty onTabReselected does nothing.
                mFeedLayoutPublic.resetWorker();

                TabLayout.Tab tab = mFeedSelector.getTabAt(TAB_POSITION_FEED_ALL);
                mFeedLayoutPublic.initPostsData();

                if (tab != null) {
                    tab.select();
                }
            }
        };

        return seeNewPostsClickListener;
    }

    private void onFollowingFeedSelected() {
        mFeedLayoutFeatured.setVisibility(GONE);
        mFeedLayoutPublic.setVisibility(GONE);
        mFeedLayoutFeatured.detachUploadingView();
        mFeedLayoutPublic.detachUploadingView();

        // Stored before branching, so onResume and updateFollowingEmptyState act on the following
        // tab.
        mLastSelectedTabPosition = TAB_POSITION_FEED_FOLLOWING;

        // With zero followings, only the suggestions view is made visible. The following layout is
        // neither loaded nor activated.
        if (LocalUserData.getCountOfFollowings() == 0) {
            // У нашего пользователя нет подписок вообще, показываем ему таб для поиска новых юзеров
            mUserFollowersView.setVisibility(VISIBLE);
        } else if (mShowFollowingNoPostsSuggestions && mFeedLayoutFollowing.isInitialized()){

            mUserFollowersView.setVisibility(VISIBLE);
            mFeedLayoutFollowing.setVisibility(VISIBLE);
            mFeedLayoutFollowing.resetWorker();

        } else {
            // Подписки есть - показываем ленту подписок
            mUserFollowersView.setVisibility(GONE);
            mFeedLayoutFollowing.setVisibility(VISIBLE);
            mFeedLayoutFollowing.initPostsData();

            mFeedLayoutFollowing.setActive();
            mFeedLayoutFollowing.updateUploadingState(true);
        }

        // Must come after the visibility changes above, because updateSearchTerm(String) forwards
        // only to visible layouts.
        updateSearchTerm();
    }

    private void onAllFeedSelected() {
        mUserFollowersView.setVisibility(GONE);
        mFeedLayoutFeatured.setVisibility(GONE);
        mFeedLayoutFollowing.setVisibility(GONE);
        // The layout is made visible before initPostsData. setActive comes before
        // updateUploadingState(true), so the uploading state applies to the now-active layout; the
        // other two handlers use the same order.
        mFeedLayoutPublic.setVisibility(VISIBLE);

        mFeedLayoutPublic.initPostsData();

        mLastSelectedTabPosition = TAB_POSITION_FEED_ALL;

        mFeedLayoutFeatured.detachUploadingView();
        mFeedLayoutFollowing.detachUploadingView();

        mFeedLayoutPublic.setActive();
        mFeedLayoutPublic.updateUploadingState(true);

        updateSearchTerm();
    }

    private void onFeaturedFeedSelected() {
        mUserFollowersView.setVisibility(GONE);
        mFeedLayoutPublic.setVisibility(GONE);
        mFeedLayoutFollowing.setVisibility(GONE);
        mFeedLayoutFeatured.setVisibility(VISIBLE);

        mFeedLayoutFeatured.initPostsData();

        mLastSelectedTabPosition = TAB_POSITION_FEED_FEATURED;

        mFeedLayoutPublic.detachUploadingView();
        mFeedLayoutFollowing.detachUploadingView();

        mFeedLayoutFeatured.setActive();
        mFeedLayoutFeatured.updateUploadingState(true);

        updateSearchTerm();
    }

    /**
     * All three layouts and the suggestions view pause whatever tab is shown. onResume below
     * restarts only the current tab's layout, so hidden layouts stay paused until selected.
     */
    @Override
    public void onPause() {
        super.onPause();
        mFeedLayoutPublic.onPause();
        mFeedLayoutFeatured.onPause();
        mFeedLayoutFollowing.onPause();
        mUserFollowersView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        switch (mLastSelectedTabPosition) {
            case TAB_POSITION_FEED_ALL:
                mFeedLayoutPublic.onResume();
                break;
            case TAB_POSITION_FEED_FEATURED:
                mFeedLayoutFeatured.onResume();
                break;
            case TAB_POSITION_FEED_FOLLOWING:
                mFeedLayoutFollowing.onResume();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Pending search callbacks are dropped first, so a delayed updateSearchTerm cannot reach
        // layouts after they are recycled.
        handler.removeCallbacksAndMessages(null);
        mFeedLayoutPublic.recycle();
        mFeedLayoutFeatured.recycle();
        mFeedLayoutFollowing.recycle();
        mUserFollowersView.onDestroy();
    }

    @Override
    public Object onEventTriggered(int eventId, Object... params) {
        switch (eventId) {
            // Each layout saves its scroll state before recycle, so the state is captured before
            // the layout is torn down.
            case 20: {
                mFeedLayoutPublic.saveScrollState();
                mFeedLayoutPublic.recycle();

                mFeedLayoutFeatured.saveScrollState();
                mFeedLayoutFeatured.recycle();

                mFeedLayoutFollowing.saveScrollState();
                mFeedLayoutFollowing.recycle();

                break;
            }
            // All three layouts refresh their posts, and the following empty state is
            // re-evaluated. When the worker pool reports no further new posts, only the current
            // tab's layout gets updateUploadingState(false).
            case 21: {

                mFeedLayoutPublic.updatePosts();
                mFeedLayoutFeatured.updatePosts();
                mFeedLayoutFollowing.updatePosts();

                updateFollowingEmptyState();

                if (!getMainActivity().getFeedWorkerPool().hasNewPostsToUpdate()) {
                    switch (mLastSelectedTabPosition) {
                        case TAB_POSITION_FEED_ALL:
                            mFeedLayoutPublic.updateUploadingState(false);
                            break;
                        case TAB_POSITION_FEED_FEATURED:
                            mFeedLayoutFeatured.updateUploadingState(false);
                            break;
                        case TAB_POSITION_FEED_FOLLOWING:
                            mFeedLayoutFollowing.updateUploadingState(false);
                            break;
                    }
                }

                break;
            }
            default: {
                // Unhandled ids go to the parent class. Ids 20 and 21 return null.
                return super.onEventTriggered(eventId, params);
            }
        }

        return null;
    }

    private void updateFollowingEmptyState() {
        // An empty data set counts as empty only while no request is running, so a feed still
        // loading does not show suggestions. For example, size 0 with a request in progress falls
        // to the else branch and clears the flag.
        if (getMainActivity().getFeedWorker(5).getDataSet().size() == 0 &&
            !mFeedLayoutFollowing.isPostsRequestInProgress()) {
            mShowFollowingNoPostsSuggestions = true;
            // Suggestions visibility changes only while the following tab is current. On other
            // tabs, only the flag is updated for the next time following is selected.
            if (mLastSelectedTabPosition == TAB_POSITION_FEED_FOLLOWING) {
                mUserFollowersView.setVisibility(VISIBLE);
            }

        } else {
            mShowFollowingNoPostsSuggestions = false;
            if (mLastSelectedTabPosition == TAB_POSITION_FEED_FOLLOWING) {
                if (LocalUserData.getCountOfFollowings() == 0) {
                    // У нашего пользователя нет подписок вообще, показываем ему таб для поиска новых юзеров
                    mUserFollowersView.setVisibility(VISIBLE);
                } else {
                    mUserFollowersView.setVisibility(GONE);
                }
            }
        }
    }

    private void setupSearchView() {
        MenuItem searchItem = mToolbar.getMenu().findItem(R.id.search_button);
        // The search view is the action view of the menu item inflated in the constructor.
        mSearchView = (SearchView) searchItem.getActionView();

        mSearchView.setQueryHint(getResources().getString(R.string.toolbar_menu_title_search));
        // Closing the search clears the filter at once, without the delay. Returning false keeps
        // SearchView's default close behaviour.
        mSearchView.setOnCloseListener(() -> {
            updateSearchTerm("");
            return false;
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Submit does nothing extra, because the filter is already applied as the text
                // changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke cancels any queued search, so only the last text within 700 ms is
                // applied.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(() -> {
                    // A null query is mapped to an empty term, so layouts always receive a
                    // non-null string.
                    if (newText == null) {
                        updateSearchTerm("");
                    } else {
                        updateSearchTerm(newText);
                    }
                }, SEARCH_DELAY_MS);

                return false;
            }
        });
    }

    /**
     * Reapplies the text currently in the search box. The tab handlers call this so a newly shown
     * layout picks up a query typed on another tab.
     */
    private void updateSearchTerm() {
        if (mSearchView.getQuery() != null) {
            updateSearchTerm(mSearchView.getQuery().toString());
        }
    }

    /**
     * Hidden layouts keep their previous term until their tab is selected and updateSearchTerm()
     * runs again.
     */
    private void updateSearchTerm(final String searchTerm) {

        if (mFeedLayoutPublic.getVisibility() == VISIBLE) {
            mFeedLayoutPublic.updateSearchTerm(searchTerm);
        }

        if (mFeedLayoutFeatured.getVisibility() == VISIBLE) {
            mFeedLayoutFeatured.updateSearchTerm(searchTerm);
        }

        if (mFeedLayoutFollowing.getVisibility() == VISIBLE) {
            mFeedLayoutFollowing.updateSearchTerm(searchTerm);
        }

    }

    @Override
    public void onUserLoginSuccess() {
        // All three workers are reset after login, including those of the tabs not shown.
        mFeedLayoutPublic.resetWorker();
        mFeedLayoutFeatured.resetWorker();
        mFeedLayoutFollowing.resetWorker();
    }

    @Override
    public void onGoingToBeReplaced(boolean toFeed) {
        // Resets the workers with the same ids the layouts were initialized with. Featured becomes
        // the tab for the next instance, since the position is static.
        if (toFeed) {
            // Чистим рабочих фида.
            getMainActivity().getFeedWorker(1).reset();
            getMainActivity().getFeedWorker(3).reset();
            getMainActivity().getFeedWorker(5).reset();

            mLastSelectedTabPosition = TAB_POSITION_FEED_FEATURED;
        }
    }

    @Override
    public void onServerWorkerTaskCompleted(ServerWorkerTaskResult result) {
        // Server task events go only to the suggestions view; the feed layouts do not receive
        // them.
        mUserFollowersView.onServerWorkerTaskCompleted(result);
    }

    @Override
    public void onServerWorkerTaskStarted() {
        mUserFollowersView.onServerWorkerTaskStarted();
    }

}
