/*
 * A scrolling, pull-to-refresh list of video feed entries whose data is pushed in by the main
 * activity. The constructor builds the views and restores the last scroll position. It asks the
 * activity for a playlist update only if no instance has done so since the class was loaded. A
 * full playlist arrives through onVideoFeedPlaylistUpdated and replaces the whole list, while
 * onVideoFeedWorkerResourceUpdated redraws one row. The refresh spinner stays on only while an
 * update task runs and the user has pulled to refresh on this instance.
 */
package com.calrozo.sellebex24base.fragments;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.videoFeed.VideoFeedInfo;
import com.calrozo.sellebex24base.views.adapters.VideoFeedListAdapter;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

import java.util.ArrayList;

public class VideoFeedFragment extends AbstractMenuFragment{

    /**
     * Set only by the pull gesture and not cleared in this class, so once set it lets every later
     * running update show the spinner.
     */
    private boolean mUserStartedUpdate = false;

    /**
     * Static, so the position outlives this view: it is saved on detach and used by the next
     * instance's constructor, and starts at 0 so the first instance opens at the top.
     */
    private static int mLastVisiblePosition;
    /**
     * Static, so the first instance built after the class loads triggers the automatic update and
     * later instances skip it.
     */
    private static boolean mIsPlaylistAutoUpdated;

    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private VideoFeedListAdapter mVideoFeedAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public VideoFeedFragment(Context context){
        super(context);

        final View fragmentView = inflate(context, R.layout.fragment_video_feed, this);

        mToolbar = (Toolbar) findViewById(R.id.video_feed_toolbar);

        setupTitleBarNavigationClickListener(mToolbar);

        mRecyclerView = (RecyclerView) fragmentView.findViewById(R.id.video_feed_recycler_view);

        mSwipeRefreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.video_feed_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is turned on at once, but the status check below turns it off again
                // if no update task is running after the request.
                mSwipeRefreshLayout.setRefreshing(true);
                mUserStartedUpdate = true;
                // Avoids starting a second playlist update while one is already running; the
                // spinner then tracks the one in progress.
                if(!getMainActivity().isVideoFeedUpdateTaskInProgress()) {
                    getMainActivity().updatePlaylist(false);
                }
                updateNetworkOperationStatus();
            }
        });

        final LinearLayoutManager layoutManagerTop = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManagerTop);

        //setup adapter
        mVideoFeedAdapter = new VideoFeedListAdapter(getMainActivity());
        mRecyclerView.setAdapter(mVideoFeedAdapter);

        mRecyclerView.scrollToPosition(mLastVisiblePosition); //scroll saved position

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Pull-to-refresh works only while the first row is fully visible, so pulling down
                // mid-list scrolls the list instead of starting a refresh.
                mSwipeRefreshLayout.setEnabled(layoutManagerTop.findFirstCompletelyVisibleItemPosition() == 0);
            }
        });

        if(!mIsPlaylistAutoUpdated) { //update playlist only once after app start
            getMainActivity().updatePlaylist(false);
            mIsPlaylistAutoUpdated = true;
        }
        updateNetworkOperationStatus();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The adapter is released before its position is read, which is safe because the position
        // comes from the layout manager, not the adapter.
        mVideoFeedAdapter.onDestroy();

        if(mRecyclerView != null) {
            // The cast holds because the constructor always installs a LinearLayoutManager; the
            // stored value is read by the next instance's scrollToPosition.
            mLastVisiblePosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            mRecyclerView = null;
        }
    }

    private void updateNetworkOperationStatus(){
        // Both conditions are needed, so an update started automatically by the constructor never
        // shows the spinner unless the user also pulled.
        if(getMainActivity().isVideoFeedUpdateTaskInProgress() && mUserStartedUpdate) {
            mSwipeRefreshLayout.setRefreshing(true);
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onVideoFeedPlaylistUpdated(ArrayList<VideoFeedInfo> videoFeedInfos) {
        MiscUtils.log("onVideoFeedPlaylistUpdated", false);
        updateNetworkOperationStatus();
        onDataSetChanged(videoFeedInfos);
    }

    @Override
    public void onVideoFeedWorkerResourceUpdated(ArrayList<VideoFeedInfo> videoFeedInfos, int position) {
        // A position of -1 means no single row to redraw, so the call is ignored.
        if(position == -1) {
            return;
        }
        MiscUtils.log("onVideoFeedWorkerResourceUpdated", false);
        onWorkerResourceUpdated(videoFeedInfos, position);
    }

    private void onDataSetChanged(ArrayList<VideoFeedInfo> videoFeedInfos){
        MiscUtils.log("onDataSetChanged", false);
        // The whole data set is swapped, so every visible row is rebound.
        mVideoFeedAdapter.changeDataSet(videoFeedInfos);
        mVideoFeedAdapter.notifyDataSetChanged();
    }

    private void onWorkerResourceUpdated(ArrayList<VideoFeedInfo> videoFeedInfos, int videoIndex){
        // The full list is swapped, but only the row at videoIndex is redrawn. Other rows show new
        // data only when they are next bound.
        mVideoFeedAdapter.changeDataSet(videoFeedInfos);
        mVideoFeedAdapter.notifyItemChanged(videoIndex);
    }
}
